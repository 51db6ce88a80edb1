/*
 * Sends one media key command to the app stored as the current responder, then refreshes the
 * watch. A play/pause toggle may first become an explicit play or pause key. One route is then
 * chosen in a fixed order: a remote controller path, an explicit broadcast to the player's media
 * button receiver, Netflix-specific actions, or a default pair of down and up ACTION_MEDIA_BUTTON
 * broadcasts limited to the player's package. The static fields hold the last values read or sent,
 * and each call overwrites them. saveCurrentSongMetaData separately stores artist, track and album
 * in preferences, with placeholder text for nulls.
 */
package ca.garbenia.musicboss;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Iterator;

public class MediaCommandManager {

    private static final String TAG = "MediaCommandManager";
    /**
     * Uptime in milliseconds, taken only in the default broadcast route and used as both down time
     * and event time for the down and the up KeyEvent.
     */
    static long lastKeyEventTime;
    /**
     * Milliseconds to wait before the progress runnable runs after a command; on Android 4.3 the
     * same value is also passed into the progress update itself.
     */
    static Long PROGRESS_DELAY = 4000L;


    /**
     * Package name and alt-media flag, read from preferences at the start of each command; they
     * keep the last values read.
     */
    static String currentAppPkg;
    static Boolean useAltMediaMethod;

    protected static void mediaCommand(final Context context, int sentKeyEventCode) {

        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        MyPreferenceFragment.setMusicIsPlaying(context,am.isMusicActive());

        final int keyEventCode;
        // On JELLY_BEAN_MR2 and later, when the current app wants separate play and pause, the
        // toggle becomes an explicit key: play state PLAYING gives KEYCODE_MEDIA_PAUSE, and any
        // other state gives KEYCODE_MEDIA_PLAY. sentKeyEventCode keeps the original code for the
        // watch update at the end.
        if(FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) && sentKeyEventCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && MyPreferenceFragment.getCurrentAppSeparatePlayPause(context)){
            int playstate = PebbleDisplayManager.getCurrentPlayState(context, true);
            if (playstate == MBConstants.PLAYSTATE_1_PLAYING)
                keyEventCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
            else
                keyEventCode = KeyEvent.KEYCODE_MEDIA_PLAY;
        }else { keyEventCode = sentKeyEventCode; }

        // Handler() binds to the calling thread's Looper, so this method must run on a thread that
        // has one; each call gets its own Handler and runnable.
        final Handler mHandler = new Handler();

        final Runnable currentTrackProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // On KitKat and later the update is sent with a delay of 0; below that,
                // PROGRESS_DELAY is passed on as an int, for example 4000.
                if(FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT)){
                    PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(context,
                            PebbleDisplayManager.getCurrentPlayState(context, false),
                            false, 0);
                } else {
                    Log.d(TAG,"Android 4.3: Adding media progress refresh delay");
                    PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(context,
                            PebbleDisplayManager.getCurrentPlayState(context, false), false, PROGRESS_DELAY.intValue());
                }
            }
        };

        // start processing

        currentAppPkg = mSharedPreferences.getString("current_responding_app_package","No package");
        useAltMediaMethod = mSharedPreferences.getBoolean("current_responding_app_alt_media",false);
        Log.d(TAG, "Sending command sent to: " + currentAppPkg);

        MainActivity.collectUsageMetric(context, MBConstants.media_command_category, MBConstants.command_sent_action, currentAppPkg);


        // Only the first route whose condition holds is used: remote controller, then alt media
        // method, then Netflix controls, then the default broadcasts.
        if(MyPreferenceFragment.getCurrentAppRequiresUseRemoteController(context)){

            if(FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT)) {

                try {
                    // Without notification access the command is not sent and a Toast explains
                    // why; any exception on this route is only logged.
                    if (NLService.isNotificationAccessActive(context)) {
                        NLService.sendMediaKeyEvent(context, keyEventCode);
                    } else {
                        //p.s.this will not work if there is no notification access!
                        Toast.makeText(context, context.getResources().getString(R.string.this_feature_requires_notification_access), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e){
                    Log.e(TAG, "Error sending media command with Remote Controller.");
                }
            }else if(FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                try {
                    RemoteControllerEighteen.sendRemoteControlCommand(context, keyEventCode);
                } catch (Exception e){
                    Log.e(TAG, "Error sending command with Remote Controller Eighteen");
                }
            } else {
                try {
                    RemoteControllerPreEighteen.sendRemoteControlCommand(context, keyEventCode);
                } catch (Exception e){
                    Log.e(TAG, "Error sending command with Remote Controller Pre Eighteen");
                }
            }
         } else if (useAltMediaMethod) {

            Iterator<ResolveInfo> iterator = PreferredAppManager.getMediaReceivers(context.getPackageManager(), false, context.getApplicationContext()).iterator();

            // falls back to the last receiver in the list when no package matches
            ResolveInfo foundResolveInfo = null;
            // Example: with receivers [A, B, C] and currentAppPkg B, the loop stops at B; with an
            // unknown package it ends on C. foundResolveInfo stays null only when the list is
            // empty, and then nothing is sent.
            while (iterator.hasNext()) {
                foundResolveInfo = iterator.next();
                if(foundResolveInfo.activityInfo.packageName.equals(currentAppPkg)) {
                    break;
                }
            }

            // The found message is logged for the fallback receiver too, so it does not prove that
            // the package matched.
            if (foundResolveInfo != null) {
                Log.d(TAG, "Alt Media Method Found music Player: " + currentAppPkg);
            } else {
                Log.d(TAG, "Couldn't find music player: " + currentAppPkg);
            }

            final ResolveInfo cachedTarget = foundResolveInfo;

            if (cachedTarget != null) {
                // An explicit component delivers the key events straight to that receiver class
                // rather than to every matching receiver.
                forwardKeyCodeToComponent(context, new ComponentName(cachedTarget.activityInfo.packageName,
                        cachedTarget.activityInfo.name), keyEventCode, null);
            }

        } else if (MyPreferenceFragment.getCurrentRespondingAppPackage(context).equals("com.netflix.mediaclient") &&
                MyPreferenceFragment.getNetflixSpecialControls(context)) {

            // Play/pause and previous return at once, which skips the watch update and the
            // progress scheduling below; next does not return and falls through to them. Any other
            // code, including a PLAY or PAUSE produced above, sends nothing here.
            if (keyEventCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
                Log.i("NETFLIX CONTROL", "Sending Netflix Play Pause");
                NLService.sendNetflixPlayPause(context);
                return;
            }
            if (keyEventCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                Log.i("NETFLIX CONTROL", "Sending Netflix Rewind");
                NLService.activateAndroidAction(context, "Rewind");
                return;
            }
            if (keyEventCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                Log.i("NETFLIX CONTROL", "Sending Netflix Stop");
                NLService.activateAndroidAction(context, "Stop");
            }
        } else {

            // In the default route both KeyEvents share this one timestamp, and the down broadcast
            // goes out before the up so the player sees a complete press.
            lastKeyEventTime = SystemClock.uptimeMillis();

            Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            // The package is read again from the same preference key as currentAppPkg; setPackage
            // limits delivery to receivers in that package.
            keyIntent.setPackage(mSharedPreferences.getString("current_responding_app_package","No package"));
            KeyEvent key = new KeyEvent(lastKeyEventTime, lastKeyEventTime,
                    KeyEvent.ACTION_DOWN, keyEventCode, 0);
            keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, key);
            context.sendOrderedBroadcast(keyIntent, null);

            keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            keyIntent.setPackage(mSharedPreferences.getString("current_responding_app_package","No package"));
            key = new KeyEvent(lastKeyEventTime, lastKeyEventTime,
                    KeyEvent.ACTION_UP, keyEventCode, 0);
            keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, key);
            context.sendOrderedBroadcast(keyIntent, null);
        }

        //update watch state after sending command
        if(sentKeyEventCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            PebbleDisplayManager.sendPlayPauseStatusToWatchApp(context, false, -1);

        // removeCallbacks can only match this call's own runnable, so updates posted by earlier
        // commands still run; this one runs PROGRESS_DELAY ms later, 4000 by default.
        mHandler.removeCallbacks(currentTrackProgressRunnable);
        mHandler.postDelayed(currentTrackProgressRunnable, PROGRESS_DELAY);

    }


    /**
     * Each value is written with its own commit, so one call makes three synchronous preference
     * writes. A null argument stores a fixed placeholder: a null album gives current_album = No
     * Album info.
     */
    protected static void saveCurrentSongMetaData(String current_artist, String current_track, String current_album, SharedPreferences mSharedPreferences){


        if(null != current_artist)
            mSharedPreferences.edit().putString("current_artist", current_artist).commit();
        else
            mSharedPreferences.edit().putString("current_artist", "No Artist info").commit();

        if(null != current_track)
            mSharedPreferences.edit().putString("current_track", current_track).commit();
        else
            mSharedPreferences.edit().putString("current_track", "No Track info").commit();

        if(null != current_album)
            mSharedPreferences.edit().putString("current_album", current_album).commit();
        else
            mSharedPreferences.edit().putString("current_album", "No Album info").commit();

    }


	// Forward a key code event via a media button intent to a specific
	// component
	private static void forwardKeyCodeToComponent(Context mContext, ComponentName name, int mediaKeyCode,
			BroadcastReceiver onFinished) {
		// Down keypress
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// Each KeyEvent reads the uptime on its own, so the up event's times can be a few
		// milliseconds later than the down event's.
		KeyEvent ke = new KeyEvent(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, mediaKeyCode,
				0);
		i.putExtra(Intent.EXTRA_KEY_EVENT, ke);
		Intent i2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent ke2 = new KeyEvent(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, mediaKeyCode,
				0);
		i2.putExtra(Intent.EXTRA_KEY_EVENT, ke2);
		// Set the component of the intent to the given componentName
		i.setComponent(name);
		// Both intents target the same component; onFinished, which the only caller here passes as
		// null, is handed to both ordered broadcasts along with a -1 initial code.
		i2.setComponent(name);
		// Send the key event to the given component
		mContext.sendOrderedBroadcast(i, null, onFinished, null, -1, null,
				null);
		// Up keypress
		mContext.sendOrderedBroadcast(i2, null, onFinished, null, -1, null,
				null);
	}
}
