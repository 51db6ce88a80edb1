// Stand-in for the support library's MediaRouter (android.support.v7.media, mediarouter-v7),
// which no registry serves: a plain stand-in. Routes: the phone's default route, selected at
// first, and, once a callback asks for discovery with the Cast category, the stand-in Chromecast
// (standin.ChromecastStandIn). As in a media router, a callback hears the events of the routes
// that match its selector: onRouteAdded when discovery finds one (a callback added later with
// discovery is told of a route already found), and onRouteUnselected / onRouteSelected when
// selectRoute changes the selected route, posted to the main looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.ChromecastStandIn;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<CallbackRecord> records = new ArrayList<CallbackRecord>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter() {
        defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", null, new Bundle(), null);
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    /**
     * The context is ignored here, while the library throws IllegalArgumentException on a null
     * context.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * Unlike the library, this stub makes no main-thread check, does not reject a null callback,
     * and finds the Cast route at once, calling onRouteAdded on the caller's thread rather than
     * after provider discovery.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        CallbackRecord record = null;
        for (CallbackRecord r : records) {
            if (r.callback == callback) {
                record = r;
            }
        }
        boolean isNew = record == null;
        if (isNew) {
            record = new CallbackRecord(callback);
            records.add(record);
        }
        record.selector = selector;
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) == 0 || !selector.hasControlCategory(CATEGORY_CAST)) {
            return;
        }
        RouteInfo cast = findRoute(ChromecastStandIn.DEVICE_ID);
        if (cast == null) {
            Bundle extras = new Bundle();
            ChromecastStandIn.device().putInBundle(extras);
            cast = new RouteInfo(this, ChromecastStandIn.DEVICE_ID, ChromecastStandIn.FRIENDLY_NAME,
                    ChromecastStandIn.DESCRIPTION, extras, CATEGORY_CAST);
            routes.add(cast);
            for (CallbackRecord r : new ArrayList<CallbackRecord>(records)) {
                if (cast.matchesSelector(r.selector)) {
                    r.callback.onRouteAdded(this, cast);
                }
            }
        } else if (isNew) {
            callback.onRouteAdded(this, cast);
        }
    }

    public void removeCallback(Callback callback) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).callback == callback) {
                records.remove(i);
                return;
            }
        }
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    /**
     * The library throws IllegalArgumentException on a null route and IllegalStateException off
     * the main thread; this stub checks for neither.
     */
    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        final RouteInfo old = selectedRoute;
        final RouteInfo selected = route;
        selectedRoute = route;
        // As in a media router, the callbacks hear of the change later, on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (CallbackRecord r : new ArrayList<CallbackRecord>(records)) {
                    if (old.matchesSelector(r.selector)) {
                        r.callback.onRouteUnselected(MediaRouter.this, old);
                    }
                }
                for (CallbackRecord r : new ArrayList<CallbackRecord>(records)) {
                    if (selected.matchesSelector(r.selector)) {
                        r.callback.onRouteSelected(MediaRouter.this, selected);
                    }
                }
            }
        });
    }

    private RouteInfo findRoute(String id) {
        for (RouteInfo route : routes) {
            if (route.getId().equals(id)) {
                return route;
            }
        }
        return null;
    }

    private static final class CallbackRecord {
        final Callback callback;
        MediaRouteSelector selector;

        CallbackRecord(Callback callback) {
            this.callback = callback;
        }
    }

    public static class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final String description;
        private final Bundle extras;
        private final String controlCategory;

        RouteInfo(MediaRouter router, String id, String name, String description, Bundle extras, String controlCategory) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.description = description;
            this.extras = extras;
            this.controlCategory = controlCategory;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean isSelected() {
            return router.selectedRoute == this;
        }

        /**
         * A null selector gives false here, where the library throws IllegalArgumentException.
         */
        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector != null && controlCategory != null && selector.hasControlCategory(controlCategory);
        }

        public void select() {
            router.selectRoute(this);
        }

        @Override
        public String toString() {
            return "RouteInfo{ id=" + id + ", name=" + name + ", description=" + description + " }";
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
