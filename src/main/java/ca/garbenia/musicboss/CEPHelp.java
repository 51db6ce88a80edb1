/*
 * Shows the addon help page in a full-screen WebView with JavaScript enabled, driving the window
 * progress bar and title from the page's load progress. Links on the help site stay inside the
 * WebView, while other web links open in an external viewer. A load error shows an offline toast,
 * and the Up button returns to CustomizationAddonActivity.
 */
package ca.garbenia.musicboss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/********************************************************************************
 * 
 * Help page for the optional addon, shown in a WebView
 * 
 ********************************************************************************/

public class CEPHelp extends BaseActivity {

	 Context context;
	 private WebView mWebview ;

	 @SuppressLint("SetJavaScriptEnabled")
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	    	context = this;

	    	final Activity help = this;
	    	
	        // Window features must be requested before any content is added, so this runs ahead of
	        // super.onCreate and setContentView.
	        getWindow().requestFeature(Window.FEATURE_PROGRESS);
	        
	        /** Shows the page loading progress bar. */
	        setSupportProgressBarVisibility(true);
	        
	        super.onCreate(savedInstanceState);
	        
	        mWebview  = new WebView (this);
	        setContentView(mWebview);
	        mWebview.getSettings().setJavaScriptEnabled(true);

	
        //Makes Progress bar Visible 
        mWebview.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int progress) {

                //show Loading... in the title and update the progress bar
                help.setTitle("Loading...");
                // WebView reports 0 to 100 but the window progress bar runs 0 to 10000, so 45
                // percent becomes 4500.
                help.setProgress( progress * 100);

                // Set the page title once loading finishes
                if(progress == 100)
                	help.setTitle("Help with Optional Addon");
               }
         });

         mWebview .setWebViewClient(new WebViewClient() {
               @Override
               public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                   //Make a toast to inform the user 
                   Toast.makeText(help, "You are offline, please connect to view the help page", Toast.LENGTH_SHORT).show();
               }

               // Links outside the help site open in the browser
               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String url)
               {
                   // Returning false lets the WebView load the URL itself; a null URL or one on
                   // the help site takes that path.
                   if (url == null || url.contains("addonhelp.example")){
                       return false;
                   } else if( url.startsWith("http://") || url.startsWith("https://") ) {
                       // Any other http or https link is handed to an ACTION_VIEW intent, and
                       // returning true stops the WebView from loading it; other schemes fall
                       // through to the final false.
                       view.getContext().startActivity(
                               new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                       return true;
                   }
                   return false;
               }
              
         });


         mWebview.loadUrl("http://www.addonhelp.example/n/help-with-optional-addon/");

	}
	
	 /** Handles item selections */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean consumed = false;
		    switch (item.getItemId()) {
		        case android.R.id.home:
		            Intent intent = new Intent(this, CustomizationAddonActivity.class);
		            // With CLEAR_TOP, if CustomizationAddonActivity is already on the back stack,
		            // the activities above it, including this one, are cleared rather than left
		            // underneath a new copy.
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
		            consumed = true;
		            break;
		        default:        
		            consumed = super.onOptionsItemSelected(item);
		            break;
		    }
		    return consumed;
		}
}
