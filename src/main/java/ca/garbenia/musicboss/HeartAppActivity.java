/*
 * A screen with no layout that records a usage metric, opens the watch app's store page through a
 * VIEW intent, cancels its notification and finishes at once.
 */
package ca.garbenia.musicboss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class HeartAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
	    try  {
	    	// The metric call shares this try with startActivity, so a failure in either shows the
	    	// store toast.
	    	MainActivity.collectUsageMetric(this, 
	    			"HEART_APP_CATEGORY", 
	    			"HEART_APP_SELECTED",
	    			"");

			Intent j = new Intent(Intent.ACTION_VIEW);
		    j.setData(Uri.parse("pebble://appstore/52c6c88dccc92142e6000050/"));
		    startActivity(j);
	    } catch (Exception e){
	    	Toast.makeText(this, "Cannot open the Pebble App Store. Is it installed?", Toast.LENGTH_SHORT).show();
	    }
	    
	    try	{
	    	 NotificationPost.cancelNotificationForHeart(getApplicationContext());
	    }
	    catch (Exception e){
	    }
	    finish();
	}



}
