// Stand-in for the support library's MediaRouteButton (android.support.v7.app, mediarouter-v7),
// which no registry serves: a plain stand-in. A button with the word Cast; a click lists the routes
// that match its selector and selects the one picked.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's button is a View with a cast icon; this stub is a TextView labelled Cast that
 * opens a plain AlertDialog.
 */
public class MediaRouteButton extends TextView {
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setText("Cast");
        setTextColor(0xffffffff);
        setGravity(Gravity.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouteChooser();
            }
        });
    }

    /**
     * A null selector is accepted here, matching no route; the library throws
     * IllegalArgumentException.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    private void showRouteChooser() {
        final MediaRouter router = MediaRouter.getInstance(getContext());
        final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(selector)) {
                routes.add(route);
            }
        }
        String[] names = new String[routes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = routes.get(i).getName();
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Cast to")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        router.selectRoute(routes.get(which));
                    }
                })
                .show();
    }
}
