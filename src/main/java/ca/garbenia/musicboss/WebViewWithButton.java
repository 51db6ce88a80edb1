/*
 * Shows a help page in a WebView, picked by the action of the starting intent, with a button that
 * opens the customization addon screen. onCreate maps the action to a URL and title, shows load
 * progress in the window title, sends outside http and https links to another app, and loads the
 * page. The Up button returns to the addon activity.
 */
package ca.garbenia.musicboss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewWithButton extends BaseActivity {
    private WebView mWebview;
    Context context;
    private String url = "";
    private String title = "";


    @SuppressLint( "SetJavaScriptEnabled" )
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature( Window.FEATURE_PROGRESS );
        setSupportProgressBarVisibility( true );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.web_view_with_button );

        context = this;
        mWebview = ( WebView ) findViewById( R.id.web_view_top );
        findViewById( R.id.b_open_customization ).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                openCustomizationActivity();
            }
        } );

        Intent i = getIntent();
        if ( i != null ) {
            String action = i.getAction();
            // A missing or unknown action leaves url and title at their initial values, and
            // loadUrl at the end gets that url.
            if ( action != null ) {

                if ( action.equals( MBConstants.actionCustExpDetails ) ) {
                    url = MBConstants.customization_expansion_pack_url;
                    title = "Optional Addon Details";
                } else if ( action.equals( MBConstants.actionWhyNotIncluded ) ) {
                    url = MBConstants.why_not_included_url;
                    title = "Why isn't this included?";
                }
            }
        }

        mWebview.getSettings().setJavaScriptEnabled( true );

        final Activity activity = this;
        mWebview.setWebChromeClient( new WebChromeClient() {
            @Override
            public void onProgressChanged( WebView view, int progress ) {
                activity.setTitle( "Loading..." );
                // WebView reports 0 to 100 while the window progress bar runs 0 to 10000, so 45
                // becomes 4500; the real title replaces "Loading..." only at 100.
                activity.setProgress( progress * 100 );
                if ( progress == 100 )
                    activity.setTitle( title );
            }
        } );

        mWebview.setWebViewClient( new WebViewClient() {
            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                // Every load error is shown as being offline, whatever the error code.
                Toast.makeText( activity, "You are offline, please connect to view this page", Toast.LENGTH_SHORT ).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // Returning true stops the WebView from loading the URL itself; false lets it load
                // in place.
                boolean result = false;
                //Links outside the app's own site open in an external browser
                if ( null != url &&
                        ( !url.contains( "vendor-site.example" ) && ( url.startsWith( "http://" ) || url.startsWith( "https://" ) ) ) ) {
                    // An https link to another host opens through ACTION_VIEW, while links to the
                    // app's own site or with non-http schemes stay in the WebView.
                    view.getContext().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
                    result = true;
                }
                return result;
            }
        } );

        mWebview.loadUrl( url );
    }


    protected void openCustomizationActivity() {
        Class ourClass = null;
        try {
            // Looked up by name; if the class cannot be found the stack trace is printed and no
            // screen opens.
            ourClass = Class.forName( "ca.garbenia.musicboss.CustomizationAddonActivity" );
            Intent ourIntent = new Intent( this, ourClass );
            startActivity( ourIntent );
        } catch ( ClassNotFoundException e ) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                //Up button returns to the addon activity
                Intent intent = new Intent( this, CustomizationAddonActivity.class );
                // CLEAR_TOP finishes the activities above an addon activity already in the task
                // instead of stacking another one above this page.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( intent );
                return true;
        }
        // Other items fall through to the base class.
        return super.onOptionsItemSelected( item );
    }

}
