/*
 * Handles two kinds of broadcasts: media button key events, which it turns into single, double and
 * triple press actions, and player metadata broadcasts, which it forwards to the watch and to
 * other receivers. Button press counts and the volume-mode flag live in default shared
 * preferences, so they carry over between broadcasts. Each press stores the new count and posts a
 * delayed runnable that rereads the count when it fires and acts only if the count still matches.
 * Metadata goes through songDataUpdate, which compares it with the cached song, stores the new
 * values and schedules staggered watch updates on a timer. Each broadcast first loads the
 * responding app from preferences and then looks up that app's saved settings.
 */
package ca.garbenia.musicboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instance fields are refilled at the start of every onReceive, while state that must survive
 * between broadcasts is kept in shared preferences or in static fields.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    private static final String TAG = "RemoteControlReceiver";
    /**
     * Replaced by a fresh Timer on every songDataUpdate call; each pending task runs on whichever
     * timer was current when it was scheduled.
     */
    private static Timer mTimer;

    Context context;
    SharedPreferences mSharedPreferences;
    Handler mHandler;

    int downPressCount;
    int upPressCount;

    /**
     * A previous/next timeout preference that parses to this value turns off press counting, so
     * each previous or next press acts at once.
     */
    private final Double USER_DISABLED_UPDOWN_DOUBLE = (double) 0;
    /**
     * A play/pause timeout preference that parses to this value turns off single/double/triple
     * detection, so each play/pause press acts at once.
     */
    private final Double USER_DISABLED_PLAYPAUSE_DOUBLE_TRIPLE = (double) 0;

    //Information about the app that is currently responding to keyboard events
    String respondingAppPackage = "";
    String respondingAppName = "";

    /**
     * Settings for the responding app; replaced in onReceive by getUserSelectedApp, which gives a
     * new PInfo when the app isn't in the saved list.
     */
    PInfo userSelectedApp = new PInfo();

    //Delay in ms before the current song play time is sent to the watch
    static Long MEDIA_PROGRESS_DELAY = 6000L;

    //Timers for delaying the watch display updates until new song info has been received
    private static TimerTask defaultPlayerUpdateTimerTask;
    /**
     * Static so a later songDataUpdate call, even from another receiver instance, can cancel a
     * task still pending from an earlier song.
     */
    private static TimerTask musicBossUpdateTimerTask;
    /**
     * Pending volume refresh after a song change, cancelled and rescheduled the same way as the
     * display tasks.
     */
    private static TimerTask delayedVolumeUpdateTask;

    /**
     * Static because the static songDataUpdate posts it; onReceive rebuilds it each time with that
     * call's context.
     */
    static Runnable currentTrackProgressRunnable;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored because enableVolumeMode, disableVolumeMode, getUserSelectedApp and
        // performCommonUpDownAction read this field rather than a parameter.
        this.context = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Must run before getUserSelectedApp, which matches saved apps against
        // respondingAppPackage.
        loadRespondingApp(context);

        userSelectedApp = getUserSelectedApp();

        // The value is in seconds. parseDouble ignores the leading space in the default, so an
        // unset preference gives 1.0 and a 1000 ms window, while a non-numeric value would throw
        // NumberFormatException out of onReceive.
        Double userUpDownDpTimeout = Double.parseDouble(mSharedPreferences.getString("double_press_timeout", " 1.0"));
        // Fractional seconds are truncated to whole milliseconds, e.g. 0.75 becomes 750.
        long longUserUpDownTimeout = (long) (userUpDownDpTimeout * 1000);

        // Same conversion for the play/pause window; an unset preference gives 1000 ms.
        Double userPlayPauseDpTimeout = Double.parseDouble(mSharedPreferences.getString("double_press_playpause_timeout", "1.0"));
        long longUserPlayPauseTimeout = (long) (userPlayPauseDpTimeout * 1000);


        // Posted MEDIA_PROGRESS_DELAY ms after song data arrives to report play progress; the -1,
        // the flag and the delay are passed through unchanged.
        currentTrackProgressRunnable = new Runnable() {
            @Override
            public void run() {
                PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(context, -1, true, MEDIA_PROGRESS_DELAY.intValue());
            }
        };

        // Repeat previous command, posted one second after the first for apps whose settings
        // require a double previous; a confirmed up double press removes it.
        final Runnable secondPreviousRunnable = new Runnable() {
            public void run() {
                MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
        };

        // Runs longUserUpDownTimeout ms after the first next press. Count 1 means no second press
        // came, so next (or fast forward) is sent. Count 2 means a double-press runnable is
        // pending and will do the reset. Any other count, including 0 after another action already
        // reset it, just clears the counts.
        final Runnable downSingleClickActionRunnable = new Runnable() {
            public void run() {
                if (mSharedPreferences.getInt("down_button_press_count", 0) == 1 && !userSelectedApp.getDisableNextPreviousCommands()) {
                    if (userSelectedApp.getReplaceNextPrevWFfwRwd()) {
                        MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                        Log.d(TAG, "Fast Forward");
                    } else {
                        MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_NEXT);
                    }
                    resetButtonPressCounts();
                } else if (mSharedPreferences.getInt("down_button_press_count", 0) == 2) {
                    //A double press is pending, leave the count for it
                } else {
                    resetButtonPressCounts();
                }
            }
        };

        // Same decision as the down single-press runnable, sending previous or rewind instead.
        final Runnable upSingleClickActionRunnable = new Runnable() {
            public void run() {

                //check to make sure there was only one button press else ignore it
                if (mSharedPreferences.getInt("up_button_press_count", 0) == 1 && !userSelectedApp.getDisableNextPreviousCommands()) {
                    //Perform the user defined default action
                    if (userSelectedApp.getReplaceNextPrevWFfwRwd()) {
                        MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_REWIND);
                        Log.d(TAG, "Rewind");
                    } else {
                        MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        // Only the plain previous path gets the delayed repeat, not rewind.
                        if (userSelectedApp.getRequiresDoublePrevious()) {
                            mHandler.postDelayed(secondPreviousRunnable, 1000);
                        }
                    }

                    resetButtonPressCounts();
                } else if (mSharedPreferences.getInt("up_button_press_count", 0) == 2) {
                    //A double press is pending, leave the count for it
                } else {
                    resetButtonPressCounts();
                }
            }
        };

        // A count of 1 when the timeout ends is a single play/pause press; in volume mode that
        // press leaves volume mode instead of toggling playback.
        final Runnable playPauseSingleClickActionRunnable = new Runnable() {
            public void run() {
                if (mSharedPreferences.getInt("play_pause_button_press_count", 0) == 1) {
                    if (mSharedPreferences.getBoolean("volume_mode_state", false)) { //When volume mode is enabled volume_mode_state=true
                        // disableVolumeMode resets the counts itself.
                        disableVolumeMode();
                    } else { //Volume mode is not already enabled perform the normal play pause function
                        playPause(context);
                        resetButtonPressCounts();
                    }
                } else if (mSharedPreferences.getInt("play_pause_button_press_count", 0) == 2) {
                    //A double press is pending, leave the count for it
                } else {
                    resetButtonPressCounts();
                }
            }
        };

        // Ends the app-selection window; posted ten seconds after the first play/pause double
        // press.
        final Runnable resetAppSelectionCounterRunnable = new Runnable() {
            public void run() {
                //Reset the counter for the preferred app selection
                mSharedPreferences.edit().putInt("preferred_app_select_counter", 0).commit();
            }
        };

        // Play/pause double press, posted 500 ms after the second press. The first double press
        // (counter 0) shows the current app and opens a ten-second window, and each further double
        // press in that window cycles the preferred app. Example: three double presses within ten
        // seconds show the app, then cycle twice, leaving the counter at 3 until the reset
        // runnable sets it back to 0.
        final Runnable playPauseDoubleClickRunnable = new Runnable() {
            public void run() {
                if (mSharedPreferences.getInt("play_pause_button_press_count", 0) == 2) {
                    if (mSharedPreferences.getInt("preferred_app_select_counter", 0) == 0) {
                        //We haven't started the process of selecting a preferred app
                        mHandler.removeCallbacks(resetAppSelectionCounterRunnable);
                        // Posted only while the counter is 0, so the window runs from the first
                        // double press and later double presses don't extend it.
                        mHandler.postDelayed(resetAppSelectionCounterRunnable, 10000); //reset the counter back to 0 after an another arbitrary timeout
                        PebbleDisplayManager.updatePebbleDisplay(context, "Current App", respondingAppName, "Change: 2x >||", mSharedPreferences);
                        int newCount = mSharedPreferences.getInt("preferred_app_select_counter", 0) + 1;
                        mSharedPreferences.edit().putInt("preferred_app_select_counter", newCount).commit();
                    } else {
                        //Cycle the default app
                        PreferredAppManager.cyclePreferredApp(context, mSharedPreferences);
                        //Cancel anything else that might have been triggered
                        mHandler.removeCallbacks(playPauseSingleClickActionRunnable);
                        int newCount = mSharedPreferences.getInt("preferred_app_select_counter", 0) + 1;
                        mSharedPreferences.edit().putInt("preferred_app_select_counter", newCount).commit();
                    }
                    resetButtonPressCounts();

                } else {
                    resetButtonPressCounts();
                }
            }
        };

        // Confirms an up double press if the count is still 2 when this fires 500 ms after the
        // second press; if a third press already ran the triple action, the count is 0 and this
        // only clears it.
        final Runnable upDoubleClickActionRunnable = new Runnable() {
            public void run() {
                if (mSharedPreferences.getInt("up_button_press_count", 0) == 2) {
                    mHandler.removeCallbacks(upSingleClickActionRunnable);
                    // Drops any pending repeat previous so the double action isn't followed by an
                    // extra previous command.
                    mHandler.removeCallbacks(secondPreviousRunnable);
                    performUpDoublePressAction(context);
                    resetButtonPressCounts();
                } else {
                    resetButtonPressCounts();
                }
            }
        };

        // Down-button counterpart of the up double-press runnable.
        final Runnable downDoubleClickActionRunnable = new Runnable() {
            public void run() {
                if (mSharedPreferences.getInt("down_button_press_count", 0) == 2) {
                    mHandler.removeCallbacks(downSingleClickActionRunnable);
                    performDownDoublePressAction(context);
                    resetButtonPressCounts();
                } else {
                    resetButtonPressCounts();
                }
            }
        };

        // The runnables read mHandler when they run, so it must be set before any is posted. A
        // Handler built without arguments runs them on the thread that calls onReceive.
        mHandler = new Handler();

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            //Collect usage metrics
            try {
                // Metric failures are swallowed so they don't stop button handling.
                MainActivity.collectUsageMetric(context,
                        MBConstants.media_control_category, //String eventCategory,
                        MBConstants.default_watch_app_button_pressed_action, //String eventAction,
                        String.valueOf(event.getKeyCode()) //String eventLabel
                );
            } catch (Exception e) {
                //drop the data
            }

            //Pebble music player control stuff
            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
                // With the play/pause timeout set to 0, the press acts immediately with no
                // counting.
                if (USER_DISABLED_PLAYPAUSE_DOUBLE_TRIPLE.equals(userPlayPauseDpTimeout)) {
                    if (mSharedPreferences.getBoolean("volume_mode_state", false)) { //When volume mode is enabled volume_mode_state=true
                        disableVolumeMode();
                    } else { //Volume mode is not already enabled perform the normal play pause function
                        playPause(context);
                        resetButtonPressCounts();
                    }
                } else {
                    // The count so far comes from preferences, so it spans separate broadcasts.
                    Integer currentPlayPauseCount = mSharedPreferences.getInt("play_pause_button_press_count", 0);

                    // First press: start the single-press wait; the count is stored as 1 below.
                    if (currentPlayPauseCount == 0) {
                        mHandler.removeCallbacks(playPauseSingleClickActionRunnable);
                        mHandler.postDelayed(playPauseSingleClickActionRunnable, longUserPlayPauseTimeout);
                    } else if (currentPlayPauseCount == 1) {
                        // Second press: drop the single action and wait 500 ms for a possible
                        // third press before treating this as a double.
                        mHandler.removeCallbacks(playPauseSingleClickActionRunnable);
                        mHandler.removeCallbacks(playPauseDoubleClickRunnable);

                        mHandler.postDelayed(playPauseDoubleClickRunnable, 500); //.5 seconds
                    }

                    Integer newPlayPauseCount = currentPlayPauseCount + 1;
                    // Example with a 1000 ms window: a press at 0 ms posts the single runnable and
                    // stores 1. A press at 300 ms posts the double runnable for 800 ms and stores
                    // 2. A press at 600 ms reaches 3 here and launches the app, resetting the
                    // counts, so the later runnables find 0 and only clear.
                    if (newPlayPauseCount == 3) {
                        //PlayPause Triple Press Action
                        if (mSharedPreferences.getString("current_responding_app_name", "Sample").equals(context.getResources().getString(R.string.dummy_app_text))) {
                            //This is the demo/dummy app do nothing
                        } else {
                            //Start the app
                            try {
                                // Package and name are read from preferences here rather than from
                                // the fields loaded at the start.
                                context.startActivity(context.getPackageManager().getLaunchIntentForPackage(mSharedPreferences.getString("current_responding_app_package", "ca.garbenia.musicboss")));
                            } catch (Exception exc) {
                                // Any exception from resolving or starting the launch intent ends
                                // here and is shown to the user as a short toast.
                                Log.d(TAG, "Could not launch app: " + exc.toString());
                                Toast.makeText(context, "This app doesn't seem to want to open from Music Boss, please open it using your launcher", Toast.LENGTH_SHORT).show();
                            }

                            PebbleDisplayManager.updatePebbleDisplay(context, "Current App", mSharedPreferences.getString("current_responding_app_name", "No App Selected"), "App Launched", mSharedPreferences);
                            resetButtonPressCounts();
                        }

                    } else {
                        // Counts 1 and 2 are stored; 3 is never written because the triple path
                        // either resets the counts or leaves them unchanged.
                        mSharedPreferences.edit().putInt("play_pause_button_press_count", newPlayPauseCount).commit();
                    }
                }
            } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
                // With the timeout set to 0, previous is sent at once, plus the delayed repeat for
                // apps that need it.
                if (USER_DISABLED_UPDOWN_DOUBLE.equals(userUpDownDpTimeout)) {
                    MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);

                    if (userSelectedApp.getRequiresDoublePrevious()) {
                        mHandler.postDelayed(secondPreviousRunnable, 1000);
                    }
                    resetButtonPressCounts();
                } else if (mSharedPreferences.getBoolean("volume_mode_state", false)) { //volume_mode_state=true
                    VolumeService.volumeUp(context);
                } else { //not volume mode and user has enabled double press
                    //Increment the upPressCount
                    Integer currentUpCount = mSharedPreferences.getInt("up_button_press_count", 0);

                    if (currentUpCount == 0) {
                        mHandler.removeCallbacks(upSingleClickActionRunnable);
                        // First press waits longUserUpDownTimeout ms for a second one.
                        mHandler.postDelayed(upSingleClickActionRunnable, longUserUpDownTimeout);
                    } else if (currentUpCount == 1) {
                        mHandler.removeCallbacks(upSingleClickActionRunnable);
                        mHandler.removeCallbacks(upDoubleClickActionRunnable);
                        // Second press: wait 500 ms for a third before confirming a double.
                        mHandler.postDelayed(upDoubleClickActionRunnable, 500); //.5 seconds
                    }

                    Integer newUpCount = currentUpCount + 1;

                    // For apps with next/previous disabled, each up press becomes an immediate
                    // volume up, and the wait just posted and the count are discarded.
                    if (userSelectedApp.getDisableNextPreviousCommands()) { //simply change volume
                        mHandler.removeCallbacks(upSingleClickActionRunnable);
                        VolumeService.volumeUp(context);
                        resetButtonPressCounts();
                    } else if ((newUpCount == 2) && (mSharedPreferences.getBoolean("double_press_activates_volume_mode", false))) { //Enable Volume Mode
                        mHandler.removeCallbacks(upSingleClickActionRunnable);
                        mHandler.removeCallbacks(upDoubleClickActionRunnable);
                        enableVolumeMode();
                    } else if (newUpCount == 3) {
                        mHandler.removeCallbacks(upDoubleClickActionRunnable);
                        performUpTriplePressAction(context);
                    } else {
                        mSharedPreferences.edit().putInt("up_button_press_count", newUpCount).commit();
                    }
                }
            } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
                // With the timeout set to 0, next is sent at once and no counting happens.
                if (USER_DISABLED_UPDOWN_DOUBLE.equals(userUpDownDpTimeout)) {
                    MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_NEXT);
                    resetButtonPressCounts();
                } else if (mSharedPreferences.getBoolean("volume_mode_state", false)) {
                    // In volume mode next only lowers volume.
                    VolumeService.volumeDown(context);
                } else {
                    //Increment the downPressCount
                    Integer currentDownCount = mSharedPreferences.getInt("down_button_press_count", 0);

                    if (currentDownCount == 0) {
                        mHandler.removeCallbacks(downSingleClickActionRunnable);
                        mHandler.postDelayed(downSingleClickActionRunnable, longUserUpDownTimeout);
                    } else if (currentDownCount == 1) {
                        mHandler.removeCallbacks(downSingleClickActionRunnable);
                        mHandler.removeCallbacks(downDoubleClickActionRunnable);
                        mHandler.postDelayed(downDoubleClickActionRunnable, 500); //.5 seconds
                    }

                    Integer newDownCount = currentDownCount + 1;

                    // Same volume fallback as the up button, here lowering volume.
                    if (userSelectedApp.getDisableNextPreviousCommands()) { //simply change volume
                        resetButtonPressCounts();
                        mHandler.removeCallbacks(downSingleClickActionRunnable);
                        VolumeService.volumeDown(context);
                    } else if ((newDownCount == 2) && (mSharedPreferences.getBoolean("double_press_activates_volume_mode", false))) { //Enable Volume Mode
                        mHandler.removeCallbacks(downSingleClickActionRunnable);
                        mHandler.removeCallbacks(downDoubleClickActionRunnable);
                        enableVolumeMode();
                    } else if (newDownCount == 3) {
                        mHandler.removeCallbacks(downDoubleClickActionRunnable);
                        performDownTriplePressAction(context);
                    } else {
                        mSharedPreferences.edit().putInt("down_button_press_count", newDownCount).commit();
                    }
                }
            } else if ((KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode()) || (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode())) {
                //Volume Changed
                //no op just change the volume on the watch
                Log.d(TAG, "Volume Changed");
                // Hardware volume keys only refresh the watch's volume display.
                VolumeService.watchAppVolumeUpdate(context, false, (byte) -1, false);
            }
        } else {
            // The default capture reads metadata from any non-media-button broadcast, trying
            // several extra-key spellings for each field.
            if (mSharedPreferences.getBoolean("alternate_meta_capture", true)) {
                Log.d(TAG, "Using Preferred Song Data Capture Method");

                try {
                    String artist = "";
                    String album = "";
                    String track = "";

                    // For each field the first key present wins, in the order lower-case,
                    // upper-case, then the com.amazon.mp3 prefixed key. A present key with a null
                    // value, or no key at all, leaves an empty string.
                    if (intent.hasExtra("artist")) {
                        artist = intent.getStringExtra("artist");
                        if (artist == null) {
                            artist = "";
                        }
                    } else if (intent.hasExtra("ARTIST_NAME")) {
                        artist = intent.getStringExtra("ARTIST_NAME");
                        if (artist == null) {
                            artist = "";
                        }
                    } else if (intent.hasExtra("com.amazon.mp3.artist")) {
                        artist = intent.getStringExtra("com.amazon.mp3.artist");
                        if (artist == null) {
                            artist = "";
                        }
                    }

                    if (intent.hasExtra("track")) {
                        track = intent.getStringExtra("track");
                        if (track == null) {
                            track = "";
                        }
                    } else if (intent.hasExtra("TRACK_NAME")) {
                        track = intent.getStringExtra("TRACK_NAME");
                        if (track == null) {
                            track = "";
                        }
                    } else if (intent.hasExtra("com.amazon.mp3.track")) {
                        track = intent.getStringExtra("com.amazon.mp3.track");
                        if (track == null) {
                            track = "";
                        }
                    }

                    if (intent.hasExtra("album")) {
                        album = intent.getStringExtra("album");
                        if (album == null) {
                            album = "";
                        }
                    } else if (intent.hasExtra("ALBUM_NAME")) {
                        album = intent.getStringExtra("ALBUM_NAME");
                        if (album == null) {
                            album = "";
                        }
                    } else if (intent.hasExtra("com.amazon.mp3.album")) {
                        album = intent.getStringExtra("com.amazon.mp3.album");
                        if (album == null) {
                            album = "";
                        }
                    }

                    // Only songDataUpdate runs on this path, so nothing reaches the watch unless
                    // the data differs from the cached song.
                    songDataUpdate(context, artist, album, track);
                } catch (Exception exc) {
                    // Any exception while reading extras is logged and the update is skipped, but
                    // the play/pause status is still sent below.
                    Log.d(TAG, "Caught an exception on alternate meta capture method: " + exc.toString());
                }
            } else {
                boolean isPlaystatechanged = false;
                boolean wantPlaystatechanged = mSharedPreferences.getBoolean("display_playstatechanged_info", true);

                // Any action containing playstatechanged counts as a play state change.
                if (intent.getAction().contains("playstatechanged")) {
                    isPlaystatechanged = true;
                }

                //Ignore play state changes if the user doesn't want them
                if (isPlaystatechanged && !wantPlaystatechanged) {
                    Log.d(TAG, "---THIS WAS A PLAY STATE CHANGE AND USER DOESN'T WANT THEM----");
                } else {
                    Log.d(TAG, "+++++METACHANGED OR WANTED PLAYSTATECHANGE+++++++++");

                    Log.d(TAG, "CURRENT MUSIC TRACK");

                    String action = intent.getAction();
                    String artist = intent.getStringExtra("artist");
                    String album = intent.getStringExtra("album");
                    String track = intent.getStringExtra("track");

                    Log.d(TAG, "INTENT DATA: ACTION: " + action + "\n" + artist + "//" + album + "//" + track);

                    //Only update the watch if the intent carries song data
                    if ((artist != null) || (album != null) || (track != null)) {
                        Handler mHandler = new Handler();
                        // Progress is reported MEDIA_PROGRESS_DELAY ms later even when the song is
                        // unchanged.
                        mHandler.postDelayed(currentTrackProgressRunnable, MEDIA_PROGRESS_DELAY);

                        if (artist == null) artist = "";
                        if (album == null) album = "";
                        if (track == null) track = "";

                        // Strips the artist and then the album text out of the track title.
                        // Example: artist "Band", album "Live" and track "Band - Song (Live)" give
                        // " - Song ()". An empty artist or album leaves the track as is, since
                        // replacing an empty string with an empty string changes nothing.
                        if ((track != null) && (track.contains(artist))) {
                            track = track.replace(artist, "");
                        }

                        if ((track != null) && (track.contains(album))) {
                            track = track.replace(album, "");
                        }

                        // The cleaned values go to musicOnlyUpdate first, then through the change
                        // check in songDataUpdate.
                        PebbleDisplayManager.musicOnlyUpdate(context, mSharedPreferences, artist, track, album);
                        songDataUpdate(context, artist, album, track);
                    }
                }
            }

            // Sent after every non-media-button broadcast, whichever capture path ran and even if
            // it failed.
            PebbleDisplayManager.sendPlayPauseStatusToWatchApp(context, false, -1);
        }
    }

    private void loadRespondingApp(Context context) {
        // Without saved values these fallback strings are used.
        respondingAppName = mSharedPreferences.getString("current_responding_app_name", "NoNameFound");
        respondingAppPackage = mSharedPreferences.getString("current_responding_app_package", "NoNPackageNameFound");
    }

    private void playPause(Context context) {
        // With this option on, play/pause doesn't reach the player; the watch shows a launch
        // prompt and the watch app is started instead.
        if (MyPreferenceFragment.getLaunchFromMusicApp(context)) {
            //Show a launch prompt on the watch and start the watch app instead of sending play/pause
            PebbleDisplayManager.improvedMethodDefaultMusicPlayerUpdate(context, mSharedPreferences, "**********", "LAUNCH MUSIC BOSS", "*************");
            PebbleDisplayManager.startWatchApp(context);
        } else {
            MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
    }

    /**
     * Clears all three counts, so finishing an action on one button also discards partial presses
     * on the others. Each commit writes synchronously.
     */
    private void resetButtonPressCounts() {
        mSharedPreferences.edit().putInt("down_button_press_count", 0).commit();
        mSharedPreferences.edit().putInt("up_button_press_count", 0).commit();
        mSharedPreferences.edit().putInt("play_pause_button_press_count", 0).commit();
    }

    public void triggerToastMessage(String m, Context context) {
        Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the first saved app whose package equals respondingAppPackage, or a new PInfo when
     * the list is empty or nothing matches.
     */
    private PInfo getUserSelectedApp() {
        //Load up the saved user app list and compare packagenames
        ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context, "RemoteControlReceiver getUserSelectedApp");

        if ((userApps.size() != 0) && (userApps != null)) {
            Integer index = null;
            for (int i = 0; i < userApps.size(); i++) {
                if (userApps.get(i).getPackageName().equals(respondingAppPackage)) {
                    index = i;
                    break;
                }
            }

            if (index == null) {
                return new PInfo();
            } else {
                return userApps.get(index);
            }
        } else {
            return new PInfo();
        }
    }


    /**
     * Resets the counts first so the presses that led here aren't counted again. While the flag is
     * true, previous and next change volume and a single play/pause turns it off.
     */
    private void enableVolumeMode() {
        resetButtonPressCounts();
        mSharedPreferences.edit().putBoolean("volume_mode_state", true).commit();

        if (mSharedPreferences.getBoolean("volume_mode_state_display", true)) {
            PebbleDisplayManager.updatePebbleDisplay(context, "Volume Mode", "Enabled", ">|| to Disable VM", mSharedPreferences);
        }

        Log.d(TAG, "Volume Mode ENABLED");
    }

    /**
     * Counterpart of enableVolumeMode; the watch message tells the user how to enable it again.
     */
    private void disableVolumeMode() {
        resetButtonPressCounts();
        mSharedPreferences.edit().putBoolean("volume_mode_state", false).commit();

        if (mSharedPreferences.getBoolean("volume_mode_state_display", true)) {
            PebbleDisplayManager.updatePebbleDisplay(context, "Volume Mode", "Disabled", "3x <</>> Enable", mSharedPreferences);
        }

        Log.d(TAG, "Volume Mode DISABLED");
    }


    /**
     * Static so it can run without a receiver instance. It acts only when the song differs from
     * the cached one and isn't entirely empty. A change updates the cache, broadcasts the track,
     * asks for the song rating and schedules three watch updates: the default player display at
     * 300 ms, the watch app info at 500 ms and, if enabled, a volume refresh at 2000 ms.
     */
    public static void songDataUpdate(Context context, String artist, String album, String track) {
        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mTimer = new Timer();

        final String cachedArtist = MyPreferenceFragment.getCachedArtist(context);
        final String cachedTrack = MyPreferenceFragment.getCachedTrack(context);
        final String cachedAlbum = MyPreferenceFragment.getCachedAlbum(context);

        Log.i(TAG, String.format("artist=%s, album=%s, track=%s, cachedArtist=%s, cachedAlbum=%s, cachedTrack=%s",
                String.valueOf(artist),
                String.valueOf(album),
                String.valueOf(track),
                String.valueOf(cachedArtist),
                String.valueOf(cachedAlbum),
                String.valueOf(cachedTrack)
        ));

        // Any one field differing counts as a new song; a repeat of the cached song does nothing.
        if (!artist.equals(cachedArtist) || !album.equals(cachedAlbum) || !track.equals(cachedTrack)) {
            // All-empty data is skipped and not cached, so the earlier song stays cached.
            if (!((artist.equals("")) && (track.equals("")) && (album.equals("")))) {
                Handler mHandler = new Handler();
                // Uses the static runnable set by the latest onReceive.
                mHandler.postDelayed(currentTrackProgressRunnable, MEDIA_PROGRESS_DELAY);

                Log.i("TAG", "sendCurrentSongRating RemoteControlReceiver");
                MainService.sendCurrentSongRating(context, true);

                // The cache is updated before the delayed sends, so a repeat broadcast during the
                // delays is treated as unchanged.
                MyPreferenceFragment.setCachedArtist(context, artist);
                MyPreferenceFragment.setCachedAlbum(context, album);
                MyPreferenceFragment.setCachedTrack(context, track);

                broadcastCurrentTrackToTheWorld(context, artist, track, album);

                //Delay updating the pebble only display
                if (defaultPlayerUpdateTimerTask != null) {
                    defaultPlayerUpdateTimerTask.cancel();
                }

                defaultPlayerUpdateTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's background thread, not the thread that called
                        // songDataUpdate.
                        PebbleDisplayManager.improvedMethodDefaultMusicPlayerUpdate(context, mSharedPreferences, artist, track, album);
                    }
                };

                int pollMilli = 300;
                mTimer.schedule(defaultPlayerUpdateTimerTask, pollMilli);

                //Send the song data to the watch app
                if (musicBossUpdateTimerTask != null) {
                    musicBossUpdateTimerTask.cancel();
                }
                musicBossUpdateTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        PebbleDisplayManager.sendMediaInfoToWatchApp(context, false, artist, track, album);
                        Log.i(TAG, "((((((Using new media info send method, watch app meets min version code)))))");

                    }
                };
                // 500 ms, so the watch app send follows the 300 ms player display update.
                mTimer.schedule(musicBossUpdateTimerTask, 500);

                //Refresh the watch volume after a song change if the user wants it
                if (mSharedPreferences.getBoolean("use_music_boss_watch_app_display", true)) {
                    if (MyPreferenceFragment.getRefreshVolumeOnSongChange(context)) {
                        if (delayedVolumeUpdateTask != null) {
                            delayedVolumeUpdateTask.cancel();
                        }
                        delayedVolumeUpdateTask = new TimerTask() {
                            @Override
                            public void run() {
                                VolumeService.watchAppVolumeUpdate(context, false, (byte) -1, false);
                            }
                        };
                        mTimer.schedule(delayedVolumeUpdateTask, 2000);
                    }
                }
            }
        }
    }

    /**
     * Rebroadcasts the track under this package's MEDIA_DATA action with plain artist, track and
     * album extras.
     */
    private static void broadcastCurrentTrackToTheWorld(Context context, String artist, String track, String album) {
        Intent i = new Intent("ca.garbenia.musicboss.MEDIA_DATA");
        i.putExtra("artist", artist);
        i.putExtra("track", track);
        i.putExtra("album", album);

        context.sendBroadcast(i);
    }

    private void performUpDoublePressAction(Context context) {
        // Option 0 raises volume; any other option goes to performCommonUpDownAction.
        int option = MyPreferenceFragment.getDefaultUpDoublePressAction(context);

        switch (option) {
            case 0:
                VolumeService.volumeUp(context);
                break;
            default:
                performCommonUpDownAction(context, option);
                break;
        }
    }

    private void performDownDoublePressAction(Context context) {
        // Option 0 lowers volume; any other option goes to performCommonUpDownAction.
        int option = MyPreferenceFragment.getDefaultDownDoublePressAction(context);

        switch (option) {
            case 0:
                VolumeService.volumeDown(context);
                break;
            default:
                performCommonUpDownAction(context, option);
                break;
        }
    }

    private void performUpTriplePressAction(Context context) {
        // For triple presses option 0 enters volume mode instead of changing volume.
        int option = MyPreferenceFragment.getDefaultUpTriplePressAction(context);

        switch (option) {
            case 0:
                enableVolumeMode();
                break;
            default:
                performCommonUpDownAction(context, option);
                break;
        }
    }

    private void performDownTriplePressAction(Context context) {
        // Same mapping as the up triple press: 0 enters volume mode, anything else goes to
        // performCommonUpDownAction.
        int option = MyPreferenceFragment.getDefaultDownTriplePressAction(context);

        switch (option) {
            case 0:
                enableVolumeMode();
                break;
            default:
                performCommonUpDownAction(context, option);
                break;
        }
    }

    /**
     * Options 1 to 5 each start a watch app by its UUID constant; other values only reset the
     * counts. It uses the stored context field, not the callerContext argument.
     */
    private void performCommonUpDownAction(Context callerContext, int option) {
        resetButtonPressCounts();
        switch (option) {
            case 1:
                PebbleKit.startAppOnPebble(context, MBConstants.GLANCE_UUID);
                break;
            case 2:
                PebbleKit.startAppOnPebble(context, MBConstants.PEBBLE_TASKER_UUID);
                break;
            case 3:
                PebbleKit.startAppOnPebble(context, MBConstants.CANVAS_UUID);
                break;
            case 4:
                PebbleKit.startAppOnPebble(context, MBConstants.FOURSQUARE_UUID);
                break;
            case 5:
                PebbleKit.startAppOnPebble(context, MBConstants.PANDORA_UUID);
                break;
            default:
                break;
        }
    }
}
