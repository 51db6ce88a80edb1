/*
 * Loads MBConstants.tasker_instructions_url into a full-screen WebView with JavaScript enabled.
 * While the page loads, the window's progress bar and title show how far it has got. Any load
 * error raises a short offline toast.
 */
package ca.garbenia.musicboss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows the Tasker instructions page in a WebView, as CEPHelp shows its help page.
 */
public class TaskerInstructions extends BaseActivity {

    @SuppressLint( "SetJavaScriptEnabled" )
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Window features must be requested before any content is added.
        getWindow().requestFeature( Window.FEATURE_PROGRESS );
        // Like the feature request above, this runs before super.onCreate, which works because
        // BaseActivity sets no content view.
        setSupportProgressBarVisibility( true );
        super.onCreate( savedInstanceState );

        WebView webView = new WebView( this );
        setContentView( webView );
        webView.getSettings().setJavaScriptEnabled( true );

        final Activity activity = this;
        webView.setWebChromeClient( new WebChromeClient() {
            @Override
            public void onProgressChanged( WebView view, int progress ) {
                // The title is set to Loading... on every progress report and is replaced only at
                // 100, so a later load shows Loading... again.
                activity.setTitle( "Loading..." );
                // setProgress expects 0 to 10000, so percent is scaled by 100.
                activity.setProgress( progress * 100 );
                if ( progress == 100 )
                    activity.setTitle( "Tasker Instructions" );
            }
        } );

        webView.setWebViewClient( new WebViewClient() {
            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                // This message is shown for every load error, whatever errorCode and description
                // say.
                Toast.makeText( activity, "You are offline, please connect to view this page", Toast.LENGTH_SHORT ).show();
            }
        } );

        webView.loadUrl( MBConstants.tasker_instructions_url );
    }
}
