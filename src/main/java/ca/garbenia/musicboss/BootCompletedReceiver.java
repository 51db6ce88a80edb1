/*
 * On device boot, starts MainService and, on the first boot only, posts a notification, recording
 * in default shared preferences that it was posted.
 */
package ca.garbenia.musicboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Broadcast receiver for system boot completed
 *
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = "BootCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Boot complete: starting Music Boss Service");

        // Start Music Boss Service
        Intent serviceIntent = new Intent("ca.garbenia.musicboss.MainService");
        serviceIntent.setClass(context, MainService.class);
        context.startService(serviceIntent);

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Post the heart notification only once
        if (!mSharedPreferences.getBoolean("heart_app", false)) {

            NotificationPost.postNotificationForHeart(context);

            mSharedPreferences.edit().putBoolean("heart_app", true).commit();
        }
    }
}
