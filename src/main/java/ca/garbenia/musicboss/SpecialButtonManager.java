/*
 * Handles a special button press by logging it and broadcasting a fixed new-bookmark action to
 * whatever receivers listen for it.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Manages special control button presses.
 *
 */
public class SpecialButtonManager {

	private static final String TAG = "Special Button Manager";

	public static void specialSelectButton(Context context, SharedPreferences mSharedPreferences){
		Log.d(TAG, "Special UP");
		
		Intent i = new Intent("com.audible.application.app.ACTION_NEW_BOOKMARK");
		context.sendBroadcast(i);
		
	}
	
}
