/*
 * Pushes now-playing metadata, play state, track progress, volume, customization flags, the app
 * menu and an album-art colour from the phone to a Pebble watch. It does this either through the
 * stock NOW_PLAYING broadcast or through AppMessage dictionaries for a dedicated watch app. Every
 * method is static and the class holds only constants, so shared state lives in SharedPreferences
 * (read directly or through MyPreferenceFragment) and in services such as MainService and
 * NLService. Most dictionary sends go through MainService.sendCheckedDataToPebbleWithTransactionId
 * tagged with an AppMessage type, while a few call PebbleKit directly. Paths that create a Handler
 * must run on a thread with a Looper, and the follow-up message they schedule arrives after the
 * first one.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nothing here needs an instance, because all behaviour is in static methods that share no fields
 * beyond the constants below.
 */
public class PebbleDisplayManager {
    private static final String TAG = "PebbleDisplayManager";
    /**
     * Character limits for the single-dictionary song update in xwatchAppSongDataUpdate and
     * improvedMethodMusicBossWatchAppUpdate. A string over its limit keeps limit minus one
     * characters, so a 26-character track becomes 24.
     */
    private static final int ARTIST_CHARS = 20;
    private static final int TRACK_CHARS = 25;
    private static final int ALBUM_CHARS = 20;
    private static final int APP_CHARS = 18;

    /**
     * Limits that sendMediaInfoToWatchApp uses when everything is packed into one pipe-joined
     * MEDIA_INFO string. A value of at least the limit is cut to limit minus two, so a
     * 28-character artist becomes 26 while a 27-character one passes unchanged.
     */
    private static final int V33_ARTIST_CHARS = 28;
    private static final int V33_TRACK_CHARS = 40;
    private static final int V33_ALBUM_CHARS = 28;
    private static final int V33_APP_CHARS = 20;

    /**
     * Larger limits that sendMediaInfoToWatchApp uses when the track travels in its own
     * dictionary. A 114-character track is cut to 112, while 113 characters pass unchanged.
     */
    private static final int V35_ARTIST_CHARS = 38;
    private static final int V35_TRACK_CHARS = 114;
    private static final int V35_ALBUM_CHARS = 38;
    private static final int V35_APP_CHARS = 38;

    /**
     * Byte budget that sendAppListToWatchApp keeps the joined app-name string within.
     * APP_NAME_SIZE is both the per-name cut threshold and the headroom checked before each new
     * name is added.
     */
    private static final int MAX_APP_MESSAGE_SIZE = 124;
    private static final int APP_NAME_SIZE = 15;


    /**
     * Builds and sends the intent to the original Pebble walkman firmware watch app
     *
     * @param context   Application context
     * @param sArtist   Artist
     * @param sTrack    Track
     * @param sAlbum    Album
     * @param mSharedPreferences
     */
    public static void updatePebbleDisplay(Context context, final String sArtist, final String sTrack, final String sAlbum, final SharedPreferences mSharedPreferences) {
        Log.d(TAG, "Update Pebble Display: " + sArtist + "/" + sTrack + "/" + sAlbum);
        // Nothing is broadcast or scheduled when use_existing_watch_app is off, and that
        // preference defaults to on.
        if (mSharedPreferences.getBoolean("use_existing_watch_app", true)) {
            // new Handler() binds to the calling thread's Looper, so this method must be called
            // from a thread that has one, and the delayed restore later runs on that same thread.
            Handler mHandler = new Handler();
            // After the timeout this rebroadcasts the stored current_* values. That replaces
            // whatever sArtist/sTrack/sAlbum showed, as long as restore_song_data is on.
            Runnable restoreSongMetaDataRunnable = new Runnable() {
                public void run() {
                    // Fallback strings are used for any current_* key that has not been stored
                    // yet.
                    Intent s = new Intent("com.getpebble.action.NOW_PLAYING");
                    s.putExtra("artist", mSharedPreferences.getString("current_artist", "No Artist info"));
                    s.putExtra("album", mSharedPreferences.getString("current_album", "No Album info"));
                    s.putExtra("track", mSharedPreferences.getString("current_track", "No Track info"));
                    context.sendBroadcast(s);
                }
            };
            // Use the native walkman interface
            Intent p = new Intent("com.getpebble.action.NOW_PLAYING");
            p.putExtra("artist", sArtist);
            p.putExtra("album", sAlbum);
            p.putExtra("track", sTrack);
            context.sendBroadcast(p);

            //Restore the cached song data after a timeout
            mHandler.removeCallbacks(restoreSongMetaDataRunnable);
            if (mSharedPreferences.getBoolean("restore_song_data", true)) {
                // The timeout preference is stored as a string of seconds, so the default "7"
                // gives 7 * 1000 = 7000 ms. A non-integer value makes Integer.parseInt throw
                // NumberFormatException, which reaches the caller after the first broadcast has
                // already gone out.
                mHandler.postDelayed(restoreSongMetaDataRunnable, Integer.parseInt(mSharedPreferences.getString("song_data_restore_timeout", "7")) * 1000);
            }
        }
    }

    /**
     * When music updates are the only thing a user wants. Updates the Pebble only if the Song has changed.
     *
     * @param context
     * @param mSharedPreferences
     * @param sArtist
     * @param sTrack
     * @param sAlbum
     */
    public static void musicOnlyUpdate(Context context, SharedPreferences mSharedPreferences, String sArtist, String sTrack, String sAlbum) {
        // Compares against the stored current_track, or the literal default "banana" when none is
        // stored. Only the track title is compared, so a new artist or album with the same title
        // sends nothing. sTrack must be non-null.
        if (!sTrack.equals(mSharedPreferences.getString("current_track", "banana"))) {
            // Even for a changed track nothing is sent unless use_existing_watch_app is on, and
            // this method writes no preferences.
            if (mSharedPreferences.getBoolean("use_existing_watch_app", true)) {
                Intent s = new Intent("com.getpebble.action.NOW_PLAYING");
                s.putExtra("artist", sArtist);
                s.putExtra("album", sAlbum);
                s.putExtra("track", sTrack);
                context.sendBroadcast(s);
            }
        } else {
            Log.d(TAG, "Default Music Watch App: Track was the same no need to update");
        }
    }

    /**
     * Sends the saved song data, then sends the volume data after 1600 ms
     *
     * @param context
     * @param mSharedPreferences
     */
    protected static void watchAppFullScreenUpdate(Context context, SharedPreferences mSharedPreferences) {
        // The Handler uses the calling thread's Looper, so the volume follow-up needs a thread
        // that has one.
        Handler mHandler = new Handler();
        // The whole refresh, both song data and volume, is skipped when
        // use_music_boss_watch_app_display is off.
        if (mSharedPreferences.getBoolean("use_music_boss_watch_app_display", true)) {
            Runnable restoreVolumeDisplayRunnable = new Runnable() {
                public void run() {
                    // Passes false, (byte) -1 and a final false, whereas the song-change refresh
                    // in xwatchAppSongDataUpdate passes true as the last argument.
                    VolumeService.watchAppVolumeUpdate(context, false, (byte) -1, false);

                }
            };
            //Send song data update, followed by volume
            watchAppSavedSongDataUpdate(context, mSharedPreferences);
            // The volume message is queued 1600 ms after the song data send is issued, so the two
            // never go out back to back.
            mHandler.postDelayed(restoreVolumeDisplayRunnable, 1600);
            Log.d(TAG, "Watch App Full Display Update");
        }
    }

    public static void sendChromeCastConnectionStatus(Context context) {
        PebbleDictionary data;
        data = new PebbleDictionary();
        byte connected;
        try {
            // Any exception while checking the connection, for example from MainActivity's static
            // accessors, is treated as not connected and sends 0.
            if (chromecastDeviceConnected() != true) {
                connected = 0x00;
            } else {
                connected = 0x01;
            }
        } catch (Exception e) {
            Log.d(TAG, "+++++Failed to get getApiClient from MainActivity+++++");
            connected = 0x00;
        }
        // The status is a single int8: 1 when a device is selected and its API client is
        // connected, and 0 otherwise.
        data.addInt8(PebbleWatchappReceiver.CHROMECAST, connected);
        try {
            // A send failure is only logged, and the caller gets no signal of it.
            MainService.sendCheckedDataToPebbleWithTransactionId(
                    context, data,
                    AppMessage.TYPE_CHROMECAST_STATUS);
        } catch (Exception e) {
            Log.e(TAG, "Error sending app message via AppMessage Service");
        }
    }

    public static boolean chromecastDeviceConnected() {
        // Short-circuit evaluation means getApiClient() is dereferenced only after both null
        // checks pass. getApiClient() is called twice here, and the isConnected check uses the
        // second call.
        return (MainActivity.getSelectedChromecastDevice() != null
                && MainActivity.getApiClient() != null
                && MainActivity.getApiClient().isConnected());
    }

    /**
     * Uses the MB watch app protocol to send the info about the current song to the Pebble
     *
     * @param context
     * @param sArtist
     * @param sTrack
     * @param sAlbum
     */
    public static void xwatchAppSongDataUpdate(final Context context, final String sArtist, final String sTrack, final String sAlbum) {
        // Reads the default SharedPreferences itself rather than taking them from the caller, as
        // the broadcast helpers above do.
        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (mSharedPreferences.getBoolean("use_music_boss_watch_app_display", true)) {
            // Skips entirely when sTrack equals the stored current_track (default "banana"). This
            // method never writes current_track, so repeated calls with the same new track all
            // send.
            if (!sTrack.equals(mSharedPreferences.getString("current_track", "banana"))) {
                PebbleDictionary data = new PebbleDictionary();
                String artist = sArtist;
                // A string over its limit keeps limit minus one characters, so a 23-character
                // artist becomes 19. sArtist, sTrack and sAlbum must be non-null, or length()
                // throws before anything is sent.
                if (artist.length() > ARTIST_CHARS)
                    artist = artist.substring(0, ARTIST_CHARS - 1);
                data.addString(PebbleWatchappReceiver.ARTIST_KEY, artist);
                String track = sTrack;
                if (track.length() > TRACK_CHARS)
                    track = track.substring(0, TRACK_CHARS - 1);
                data.addString(PebbleWatchappReceiver.TRACK_KEY, track);
                String album = sAlbum;
                if (album.length() > ALBUM_CHARS)
                    album = album.substring(0, ALBUM_CHARS - 1);
                data.addString(PebbleWatchappReceiver.ALBUM_KEY, album);
                // The app name comes from preferences rather than the caller, falls back to "No
                // App Info", and is cut to APP_CHARS - 1 = 17 characters when longer than 18.
                String app = mSharedPreferences.getString("current_responding_app_name", "No App Info");
                if (app.length() > APP_CHARS)
                    app = app.substring(0, APP_CHARS - 1);
                data.addString(PebbleWatchappReceiver.CURRENT_APP_KEY, app);
                // A failed send is only logged and the method carries on, so the delayed volume
                // refresh below can still be scheduled.
                try {
                    MainService.sendCheckedDataToPebbleWithTransactionId(context, data, AppMessage.TYPE_MEDIA_DATA_UPDATE);
                } catch (Exception e) {
                    Log.e(TAG, "Error sending app message via AppMessage Service");
                }
                String sentString = artist + "/" + track + "/" + album + "/" + app;
                Log.d(TAG, "Data Dictionary Size: " + String.valueOf(data.size()));
                Log.d(TAG, "Song Data Update to MB watch app: " + sentString);
                // After a changed track, a volume refresh follows 2000 ms later when the
                // preference is on. It runs on the calling thread's Looper, so this path also
                // needs a thread with one.
                if (MyPreferenceFragment.getRefreshVolumeOnSongChange(context)) {
                    Runnable delayedVolumeUpdateRunnable = new Runnable() {
                        public void run() {
                            VolumeService.watchAppVolumeUpdate(context, false, (byte) -1, true);
                        }
                    };
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(delayedVolumeUpdateRunnable, 2000);
                }
            } else {
                Log.d(TAG, "Watch App: Track was the same no need to update");
            }
        }
    }

    /**
     * Starts Music Boss watch app on Pebble
     *
     * @param cont
     */
    public static void startWatchApp(Context cont) {
        // Launches whatever watch app UUID the preferences currently name, not a fixed UUID.
        PebbleKit.startAppOnPebble(cont, MyPreferenceFragment.getUUIDOfCurrentApp(cont));
    }

    public static void watchAppSavedSongDataUpdate(final Context context, final SharedPreferences mSharedPreferences) {
        if (mSharedPreferences.getBoolean("use_music_boss_watch_app_display", true)) {
            // The empty strings are never read, because useCachedMediaInfo = true makes
            // sendMediaInfoToWatchApp load the cached artist, track and album instead.
            sendMediaInfoToWatchApp(context, true, "", "", "");
        }
    }

    /**
     * Sends the info to the established receiver
     *
     * @param context
     * @param mSharedPreferences
     * @param sArtist
     * @param sTrack
     * @param sAlbum
     */
    public static void improvedMethodDefaultMusicPlayerUpdate(final Context context, final SharedPreferences mSharedPreferences, String sArtist, String sTrack, String sAlbum) {
        // Same NOW_PLAYING broadcast as musicOnlyUpdate, but with no track comparison, so every
        // call sends while the preference is on.
        if (mSharedPreferences.getBoolean("use_existing_watch_app", true)) {
            Intent s = new Intent("com.getpebble.action.NOW_PLAYING");
            s.putExtra("artist", sArtist);
            s.putExtra("album", sAlbum);
            s.putExtra("track", sTrack);
            context.sendBroadcast(s);
        }
    }

    /**
     * Sends the current song info to the MB watch app without checking whether the track changed
     *
     * @param context
     * @param sArtist
     * @param sTrack
     * @param sAlbum
     */
    public static void improvedMethodMusicBossWatchAppUpdate(final Context context, String sArtist, String sTrack, String sAlbum) {
        // Builds the same dictionary with the same truncation as xwatchAppSongDataUpdate, but
        // without the unchanged-track check and without the delayed volume refresh.
        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (mSharedPreferences.getBoolean("use_music_boss_watch_app_display", true)) {
            PebbleDictionary data = new PebbleDictionary();
            String artist = sArtist;
            if (artist.length() > ARTIST_CHARS)
                artist = artist.substring(0, ARTIST_CHARS - 1);
            data.addString(PebbleWatchappReceiver.ARTIST_KEY, artist);
            String track = sTrack;
            if (track.length() > TRACK_CHARS)
                track = track.substring(0, TRACK_CHARS - 1);
            data.addString(PebbleWatchappReceiver.TRACK_KEY, track);
            String album = sAlbum;
            if (album.length() > ALBUM_CHARS)
                album = album.substring(0, ALBUM_CHARS - 1);
            data.addString(PebbleWatchappReceiver.ALBUM_KEY, album);
            String app = mSharedPreferences.getString("current_responding_app_name", "No App Info");
            if (app.length() > APP_CHARS)
                app = app.substring(0, APP_CHARS - 1);
            data.addString(PebbleWatchappReceiver.CURRENT_APP_KEY, app);
            try {
                MainService.sendCheckedDataToPebbleWithTransactionId(context, data, AppMessage.TYPE_MEDIA_DATA_UPDATE);
            } catch (Exception e) {
                Log.e(TAG, "Error sending app message via AppMessage Service");
            }
            Log.d(TAG, "Data Dictionary Size: " + String.valueOf(data.size()));
            String sentString = artist + "/" + track + "/" + album + "/" + app;
            Log.d(TAG, "Song Data Update to MB watch app: " + sentString);
        }
    }

    /**
     * Uses the MB watch app protocol to customize the watch app
     */
    protected static void customizeWatchApp(final Context context, final Customization c) {
        // Each boolean becomes an int8 of 0 or 1 through getByteFromBoolean, under its own
        // receiver key.
        PebbleDictionary data = new PebbleDictionary();
        data.addInt8(PebbleWatchappReceiver.CUST_SCREEN_COLOUR, getByteFromBoolean(c.getUseDarkTheme()));
        data.addInt8(PebbleWatchappReceiver.CUST_REV_UP_DOWN, getByteFromBoolean(c.getRevVolSkip()));
        data.addInt8(PebbleWatchappReceiver.CUST_HIDE_ARTIST, getByteFromBoolean(c.getHideArtist()));
        data.addInt8(PebbleWatchappReceiver.CUST_HIDE_TRACK, getByteFromBoolean(c.getHideTrack()));
        data.addInt8(PebbleWatchappReceiver.CUST_HIDE_ALBUM, getByteFromBoolean(c.getHideAlbum()));
        data.addInt8(PebbleWatchappReceiver.CUST_HIDE_CURRENT_APP, getByteFromBoolean(c.getHideCurrentApp()));
        data.addInt8(PebbleWatchappReceiver.CUST_HIDE_VOLUME_BAR, getByteFromBoolean(c.getHideVolumeBar()));
        // Axis actions are narrowed to their low byte with byteValue(), so values outside
        // -128..127 wrap, and 300 would be sent as 44.
        data.addInt8(PebbleWatchappReceiver.CUST_X_AXIS_ACTION, Integer.valueOf(c.getxAxisAction()).byteValue());
        data.addInt8(PebbleWatchappReceiver.CUST_Y_AXIS_ACTION, Integer.valueOf(c.getyAxisAction()).byteValue());
        data.addInt8(PebbleWatchappReceiver.CUST_Z_AXIS_ACTION, Integer.valueOf(c.getzAxisAction()).byteValue());
        // The long-press vibration flag comes from app preferences, not from the Customization
        // object passed in.
        data.addInt8(PebbleWatchappReceiver.CUST_VIBE_LONG_PRESS, getByteFromBoolean(MyPreferenceFragment.getVibeLongPress(context)));

        //User Pack Purchased info
        data.addInt8(72, getByteFromBoolean(MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)));

        try {
            // A send failure is only logged, so callers cannot tell whether the customization
            // reached the watch.
            MainService.sendCheckedDataToPebbleWithTransactionId(
                    context, data,
                    AppMessage.TYPE_APP_CUSTOMIZATION);
        } catch (Exception e) {
            Log.e(TAG, "Error sending app message via AppMessage Service");
        }
    }

    /**
     * Sends the customization configuration to the running watch app
     *
     * @param context
     */
    public static void initializeWatchScreenCustomization(final Context context) {
        // Without the purchased pack, the default customization is sent and any saved per-app
        // choice is ignored.
        if (MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)) {
            final PInfo userSelectedApp = PreferredAppManager.getUserSelectedApp(context);
            Boolean attemptToLoadWatchApp;
            // If userSelectedApp is null or the call throws, the flag becomes false. The app's own
            // customization is then attempted, which throws again on null and ends in the default
            // below.
            try {
                 attemptToLoadWatchApp = userSelectedApp.useUserSelectedCustomization();
            } catch (Exception e) {
                attemptToLoadWatchApp = false;
            }

            Customization c = null;
            try {
                // true takes the globally selected customization from PreferredAppManager, and
                // false takes the one stored on the selected app.
                if (attemptToLoadWatchApp) {
                    c = PreferredAppManager.getCurrentSelectedCustomization(context);
                } else {
                    c = userSelectedApp.getWatchAppCustomization();
                }
            } catch (Exception e) {
                c = null;
            }
            // A null result from either source, or an exception while reading it, falls back to a
            // default built from the reverse-skip and flash-watch preferences.
            if (c != null) {
                customizeWatchApp(context, c);
            } else {
                Customization cd = new Customization("Default", false,
                        MyPreferenceFragment.reverseVolSkipButton(context), 0, 0,
                        MyPreferenceFragment.getUseFlashWatch(context), false, false,
                        false, false, false);
                customizeWatchApp(context, cd);
            }
        } else {
            Customization c = new Customization("Default", false,
                    MyPreferenceFragment.reverseVolSkipButton(context), 0, 0,
                    MyPreferenceFragment.getUseFlashWatch(context), false, false,
                    false, false, false);
            customizeWatchApp(context, c);
        }
    }

    public static void setCustomizationById(final Context context, final Integer Id) {

        // Scans the customizations saved on file in order and sends the first whose id matches.
        // When nothing matches, including an empty list, the default customization is sent
        // instead, so one message goes out either way.
        final ArrayList<Customization> customizations = FileIOService.loadUserCustomizationsFromFile(context);
        for (int i = 0; i < customizations.size(); i++) {
            // Integer.equals compares values, so boxed ids outside the Integer cache range still
            // match, and a null Id never matches a non-null id.
            if (customizations.get(i).getId().equals(Id)) {
                PebbleDisplayManager.customizeWatchApp(context, customizations.get(i));
                return;
            }
        }
        Customization c = new Customization("Default", false,
                MyPreferenceFragment.reverseVolSkipButton(context), 0, 0,
                MyPreferenceFragment.getUseFlashWatch(context), false, false,
                false, false, false);
        PebbleDisplayManager.customizeWatchApp(context, c);
    }

    /**
     * Sends the current watch app version code to the supposed watch app to probe its version
     */
    public static void probeForWatchAppVersion(final Context context) {
        PebbleDictionary data = new PebbleDictionary();
        // Goes straight through PebbleKit.sendDataToPebble to the preference-selected UUID rather
        // than through the checked transaction path, and the version code is narrowed to one byte.
        data.addInt8(PebbleWatchappReceiver.VERSION_CODE_KEY, MBConstants.CURRENT_WATCH_APP_VERSION_CODE.byteValue());
        PebbleKit.sendDataToPebble(context, MyPreferenceFragment.getUUIDOfCurrentApp(context), data);

    }

    /**
     * Sends the play state to the watch app. A forced state is sent right away, otherwise
     * it delays for 3s and only sends the play state if it is different since the last set.
     *
     * @param context
     * @param useSentState
     * @param sentState
     */
    public static void sendPlayPauseStatusToWatchApp(final Context context, final boolean useSentState, final int sentState) {
        // The runnable captures this single dictionary and fills it only when it runs, not when it
        // is scheduled.
        final PebbleDictionary data = new PebbleDictionary();
        Handler mHandler = new Handler();
        Runnable playPauseStateRunnable = new Runnable() {
            public void run() {
                // Both states are read when the runnable runs, so a delayed run compares the state
                // 3 s after the call rather than at the call.
                int lastPlayState = MyPreferenceFragment.getLastIsMediaPlayingState(context);
                int currentState = PebbleDisplayManager.getCurrentPlayState(context, false);
                Log.i(TAG, "LAST Play State: " + String.valueOf(lastPlayState) + " CURRENT Play State: " + String.valueOf(currentState));
                // Forced path: sentState is sent whatever the stored state is. The freshly read
                // currentState, not sentState, is then recorded as the last state, and sentState
                // is reported to MainService. Values above 1 are logged but still sent after the
                // byte cast.
                if (useSentState) {
                    if (sentState > 1) {
                        Log.e(TAG, "STATE IS AN INVALID VALUE, LOOK AT FUNCTION CALLS");
                    }
                    Log.i(TAG, "####Sending Force Sent Play state: " + String.valueOf(sentState));
                    data.addInt8(PebbleWatchappReceiver.PLAY_PAUSE, (byte) sentState);
                    try {
                        MainService.sendCheckedDataToPebbleWithTransactionId(
                                context, data,
                                AppMessage.TYPE_PLAY_STATE);
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending app message via AppMessage Service");
                    }
                    MyPreferenceFragment.setLastIsMediaPlayingState(context, currentState);
                    MainService.sendUpdatedPlayState(context, sentState);

                } else if (!useSentState && currentState != lastPlayState) {
                    data.addInt8(PebbleWatchappReceiver.PLAY_PAUSE, (byte) currentState);
                    Log.i(TAG, ":) :) :) sendPlayPauseStatusToWatch sending: " + String.valueOf((byte) currentState));
                    try {
                        MainService.sendCheckedDataToPebbleWithTransactionId(
                                context, data,
                                AppMessage.TYPE_PLAY_STATE);
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending app message via AppMessage Service");
                    }
                    MyPreferenceFragment.setLastIsMediaPlayingState(context, currentState);
                    MainService.sendUpdatedPlayState(context, currentState);

                } else {
                    Log.i(TAG, "Old play state same as current, not updating");
                }
            }
        };
        try {
            // Nothing is scheduled unless both the watch-app display and dynamic play/pause
            // preferences are on. An exception while reading them is logged and nothing is sent.
            if (MyPreferenceFragment.getUseMusicBossWatchAppDisplay(context) && MyPreferenceFragment.getUseDynamicPlayPause(context)) { //Only send if the watch app is being used
                // The runnable was created in this call, so this cannot cancel one posted by an
                // earlier call. Several unforced calls within 3 s each run their own comparison,
                // and the first to find a change updates the stored state for the rest.
                mHandler.removeCallbacks(playPauseStateRunnable);
                if (useSentState) { //Forced state is sent immediately
                    mHandler.post(playPauseStateRunnable);
                } else {
                    mHandler.postDelayed(playPauseStateRunnable, 3000);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't get Music Playing status");
        }
    }


    public static int getCurrentPlayState(final Context context, final Boolean forceGetPlayStateFromControllers) {
        int playState;
        // Controller sources are consulted only when the current app needs the remote controller
        // or the caller forces it. Otherwise the result is AudioManager's isMusicActive as 0 or 1.
        if (MyPreferenceFragment.getCurrentAppRequiresUseRemoteController(context) || forceGetPlayStateFromControllers) {
            // KitKat and later read from NLService and Jelly Bean MR2 reads from MainService. An
            // exception from either, or an older SDK, falls back to isMusicActive. Controller
            // values are returned unchanged, without being mapped to 0 or 1.
            if (FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT)) {
                try {
                    playState = NLService.getCurrentPlayState();
                } catch (Exception e) {
                    Log.e(TAG, "Error getting Kit Kat Play State, is RCS on?");
                    playState = getByteFromBoolean(isMediaPlaying(context));
                }
            } else if (FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                try {
                    playState = MainService.getCurrentPlayState();

                } catch (Exception e) {
                    Log.e(TAG, "Error getting JB MR2 Play State, is External Action Service on?");
                    playState = getByteFromBoolean(isMediaPlaying(context));
                }
            } else {
                playState = getByteFromBoolean(isMediaPlaying(context));
            }
        } else {
            playState = getByteFromBoolean(isMediaPlaying(context));
        }
        Log.e(TAG, "+++++getCurrentPlayState returning: " + String.valueOf(playState));
        return playState;
    }

    //Converts a boolean to the byte value sent to the Pebble
    public static byte getByteFromBoolean(final Boolean b) {
        // A null Boolean throws NullPointerException, because it is unboxed before the test.
        return (byte) (b ? 1 : 0);
    }

    public static void sendAppListToWatchApp(final Context context) {
        ArrayList<PInfo> apps = FileIOService.loadUserAppListFromFile(context, "sendAppListToWatchApp");
        PebbleDictionary data = new PebbleDictionary();
        StringBuilder appNameMenuString = new StringBuilder();
        String appName;
        // byteCounter starts at 8 (1 for the terminator plus 7 reserved for pipes), and a name is
        // added only while byteCounter + 15 <= 124. With 14-character names the counter runs 8,
        // 22, 36, 50, 64, 78, 92, 106, 120, so eight names and seven pipes are sent.
        int byteCounter = 0;
        byteCounter++; // approx \0 chars
        byteCounter += 7; // approx pipes
        int i = 0;
        while (i < apps.size() && byteCounter + APP_NAME_SIZE <= MAX_APP_MESSAGE_SIZE) {
            if (i != 0 && i < apps.size()) {
                // Pipes go between names only, so the watch receives a string such as "A|B|C" with
                // no trailing separator.
                appNameMenuString.append("|");
            }
            appName = apps.get(i).getAppName();
            // Two long store-app names are replaced with fixed short forms before the length cut.
            if (appName.equals("Google Play Music")) {
                appName = "Play Music";
            } else if (appName.equals("Google Play Movies & TV") || appName.equals("Play Movies & TV")) {
                appName = "Play Movies/TV";
            }
            // Any other name over 15 characters keeps its first 14. The two short forms are
            // exempt, but at 10 and 14 characters they are under the limit anyway.
            if ((!appName.equals("Play Music") && (!appName.equals("Play Movies/TV")) && appName.length() > APP_NAME_SIZE)) {
                    appName = appName.substring(0, APP_NAME_SIZE - 1);
            }
            appNameMenuString.append(appName);
            // Only the name length is counted here, because the pipes are covered by the 7 bytes
            // reserved up front.
            byteCounter += appName.length();
            i++;
        }
        // An empty app list still sends an empty string under the menu key.
        data.addString(PebbleWatchappReceiver.APP_MENU_STRING_KEY, appNameMenuString.toString());
        Log.d(TAG, "Sending App Menu List: " + appNameMenuString.toString());
        try {
            MainService.sendCheckedDataToPebbleWithTransactionId(
                    context, data,
                    AppMessage.TYPE_APP_LIST);
        } catch (Exception e) {
            Log.e(TAG, "Error sending app message via AppMessage Service");
        }
    }

    /**
     * Gets the list of Apps and sends the index of the currently selected app to the Pebble Watch.
     *
     * @param context
     */
    public static void sendCurrentAppIndexToWatch(final Context context) {
        // Nothing is sent when the list is empty or no app is marked preferred. Otherwise only the
        // first preferred app's index goes out, as an int32 under the same TYPE_APP_LIST type as
        // the menu string.
        final ArrayList<PInfo> apps = FileIOService.loadUserAppListFromFile(context, "sendCurrentAppIndexToWatch");
        if (apps.size() >= 1) {
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).getIsPreferedApp()) {
                    PebbleDictionary data = new PebbleDictionary();
                    data.addInt32(PebbleWatchappReceiver.CURRENT_APP_INDEX, i);
                    Log.i(TAG, "Sending app index: " + String.valueOf(i));
                    try {
                        MainService.sendCheckedDataToPebbleWithTransactionId(
                                context, data,
                                AppMessage.TYPE_APP_LIST);
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending app message via AppMessage Service");
                    }
                    return;
                }
            }
        }
    }

    public static void sendMediaInfoToWatchApp(final Context context, final Boolean useCachedMediaInfo, final String sArtist, final String sTrack, final String sAlbum) {
        // sendSeperateTrackInfo is false only when the saved watch-app version is below
        // MIN_VERSION_FOR_SEPERATE_MEDIA_INFO and the current UUID is neither the art-only nor the
        // sport app. Either of those two UUIDs forces the separate format whatever the version.
        final boolean sendSeperateTrackInfo = (MyPreferenceFragment.getSavedWatchAppVersionCode(context) < MBConstants.MIN_VERSION_FOR_SEPERATE_MEDIA_INFO && !MyPreferenceFragment.getUUIDOfCurrentApp(context).equals(PebbleWatchappReceiver.ART_ONLY_APP_UUID) && !MyPreferenceFragment.getUUIDOfCurrentApp(context).equals(PebbleWatchappReceiver.MUSIC_BOSS_SPORT_UUID)) ? false : true;
        // The app name always comes from preferences, even when the caller supplies artist, track
        // and album.
        String app = MyPreferenceFragment.getCurrentRespondingAppName(context);

        // All four limits switch together: the V35 set for the separate format and the V33 set for
        // the single string.
        int track_chars;
        if (sendSeperateTrackInfo) {
            track_chars = V35_TRACK_CHARS;
        } else {
            track_chars = V33_TRACK_CHARS;
        }

        int album_chars;
        if (sendSeperateTrackInfo) {
            album_chars = V35_ALBUM_CHARS;
        } else {
            album_chars = V33_ALBUM_CHARS;
        }

        int artist_chars;
        if (sendSeperateTrackInfo) {
            artist_chars = V35_ARTIST_CHARS;
        } else {
            artist_chars = V33_ARTIST_CHARS;
        }

        int app_name_chars;
        if (sendSeperateTrackInfo) {
            app_name_chars = V35_APP_CHARS;
        } else {
            app_name_chars = V33_APP_CHARS;
        }

        String artist, track, album;
        // With cached info the caller's strings are ignored. Whichever source is used, all three
        // values must be non-null for the length checks below.
        if (useCachedMediaInfo) {
            artist = MyPreferenceFragment.getCachedArtist(context);
            track = MyPreferenceFragment.getCachedTrack(context);
            album = MyPreferenceFragment.getCachedAlbum(context);
        } else {
            artist = sArtist;
            track = sTrack;
            album = sAlbum;
        }

        // A value of at least the limit is cut to limit minus two. With the V33 artist limit of
        // 28, a 28-character artist becomes 26, while 27 characters pass unchanged.
        if (artist.length() > artist_chars - 1)
            artist = artist.substring(0, (artist_chars - 2));

        if (track.length() > track_chars - 1)
            track = track.substring(0, track_chars - 2);

        if (album.length() > album_chars - 1)
            album = album.substring(0, album_chars - 2);

        if (app.length() > app_name_chars - 1)
            app = app.substring(0, app_name_chars - 2);

        StringBuilder s = new StringBuilder();
        if (sendSeperateTrackInfo) {
            // Separate format: artist|album|app travel in one dictionary and the track alone in a
            // second one.
            s.append(artist).append("|");
            s.append(album).append("|");
            s.append(app);

            PebbleDictionary artistAlbumAppDict = new PebbleDictionary();
            artistAlbumAppDict.addString(PebbleWatchappReceiver.ARTIST_ALBUM_APP, s.toString());

            final PebbleDictionary trackDict = new PebbleDictionary();
            trackDict.addString(PebbleWatchappReceiver.TRACK, track);

            try {
                Log.i(TAG, "Sending media info: " + track + " " + s.toString());
                // If this first send throws, the catch also skips the Timer, so the track is not
                // sent either.
                MainService.sendCheckedDataToPebbleWithTransactionId(context, artistAlbumAppDict, AppMessage.TYPE_MEDIA_DATA_UPDATE);
                // A new Timer is created on each call, and its background thread runs the track
                // send 200 ms later. That send therefore always follows the first dictionary and
                // runs outside this try/catch.
                Timer timer = new Timer();
                TimerTask sendTrackInfo = new TimerTask() {
                    @Override
                    public void run() {
                        MainService.sendCheckedDataToPebbleWithTransactionId(context, trackDict, AppMessage.TYPE_MEDIA_DATA_UPDATE);
                    }
                };
                timer.schedule(sendTrackInfo,200);
            } catch (Exception e) {
                Log.e(TAG, "Error sending app message via AppMessage Service");
            }

        } else {
            // Single format: all four values are joined as artist|track|album|app under MEDIA_INFO
            // in one message.
            s.append(artist).append("|");
            s.append(track).append("|");
            s.append(album).append("|");
            s.append(app);
            PebbleDictionary mediaInfo = new PebbleDictionary();
            mediaInfo.addString(PebbleWatchappReceiver.MEDIA_INFO, s.toString());
            try {
                MainService.sendCheckedDataToPebbleWithTransactionId(context, mediaInfo, AppMessage.TYPE_MEDIA_DATA_UPDATE);
            } catch (Exception e) {
                Log.e(TAG, "Error sending app message via AppMessage Service");
            }
        }
    }

    public static void sendAlertToPebble(final Context c, final String t, final String b) {
            Log.d(TAG, "Sending alert to Pebble\n"+t+"\n"+b);// Two lines will show up as bold title follow by lower regular text.
            String title = t;
            String body = b;
        // notificationData is a JSON array holding one object with title and body keys, built from
        // the HashMap below.
        Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

        HashMap<String,String> data = new HashMap<String,String>();
        data.put("title", title);
        data.put("body", body);
        JSONObject jsonData = new JSONObject(data);
        String notificationData = new JSONArray().put(jsonData).toString();

        i.putExtra("messageType", "PEBBLE_ALERT");
        i.putExtra("sender", "Music Boss");
        i.putExtra("notificationData", notificationData);

            // An ordered broadcast with a null permission, so no receiver permission is required
            // to get it.
            c.sendOrderedBroadcast(i, null);
    }

    public static void flashNavMe(final Context c) {
        Log.d(TAG, "Sending  (onReceive) - com.batescorp.pebble.nav.FLASH_NAVME ");
            // setClassName makes the intent explicit, so it is delivered only to that one receiver
            // class. The UUID and the FLASH_TIME of 7 travel as extras.
            Intent i = new Intent("com.batescorp.pebble.nav.FLASH_NAVME");
            i.setClassName("com.batescorp.pebble.nav", "com.batescorp.pebble.nav.listener.NavMeControlListener"); //Cannonical Name for BroadcastReceiver
        i.putExtra("UUID", "e4168f6c-b485-4b6f-99c4-94aa957e86d5");
        i.putExtra("FLASH_TIME", 7);
            c.sendBroadcast(i);
    }

    public static void chromeCastVolumeChanged(final Context context, GoogleApiClient mApiClient) {
        // A null client sends nothing, and any exception from the Cast call is only logged.
        if (mApiClient != null) {
            try {
                // Cast volume is a 0.0 to 1.0 fraction, scaled to a whole percentage by
                // truncation, so 0.456 becomes 45. The same percentage goes to both VolumeService
                // paths, the second narrowed to a byte, where 0 to 100 fits.
                double currentVolume = Cast.CastApi.getVolume(mApiClient);
                VolumeService.sendVolumeUpdateToPebble(context, true, (int) (currentVolume * 100));
                VolumeService.watchAppVolumeUpdate(context, true, (byte) (int) (currentVolume * 100), false);
            } catch (Exception e) {
                Log.e(TAG, "Error getting volume update from Chromecast device");
            }

        }
    }

    public static Boolean isMediaPlaying(Context context) {
        AudioManager AM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // isMusicActive reports whether any music stream on the device is active, not only the
        // current app's.
        return AM.isMusicActive();
    }

    public static void sendCurrentTrackProgressUpdateToWatch(Context context, int sentPlayState, Boolean force, int delayFor43) {
        // Requires the current app to display progress and at least Jelly Bean MR2, otherwise
        // nothing is read or sent.
        if (MyPreferenceFragment.getCurrentAppDisplayMediaProgress(context) && FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) { // Only send if the app supports ellapsed time data
            PebbleDictionary data = new PebbleDictionary();
            // Get Duration
            int durationSec = 0;
            // Both values start at 0, and a read that throws leaves any value it did not reach at
            // 0.
            int positionSec = 0;
            if (FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT)) {
                try {
                    durationSec = NLService.getTrackDurationSeconds();
                    positionSec = NLService.getCurrentPositionSeconds();
                    Log.i(TAG, "Got track progress for 4.4+");
                } catch (Exception e) {
                    Log.e(TAG, "Error getting kit kat track progress");
                }
            } else {//Get the current track progress from the advanced api for < KK users, delay the current position calc
                try {
                    durationSec = MainService.getTrackDurationSeconds();
                    // Below KitKat the position is advanced by delayFor43 milliseconds using
                    // integer division, so 2500 adds 2 seconds and 999 adds none.
                    positionSec = MainService.getCurrentPositionSec() + ((delayFor43 / 1000));
                    Log.i(TAG, "Got track progress for 4.3");
                } catch (Exception e) {
                    Log.e(TAG, "Error getting 4.3 track progress");
                }
            }
            Log.i(TAG, "____++++||||PLAY STATE: " + String.valueOf(sentPlayState));
            // Sends only while playing or when forced, so a paused state without force sends
            // nothing.
            if (sentPlayState == MBConstants.PLAYSTATE_1_PLAYING || force) {
                Log.i(TAG, "____++++||||PLAY STATE GOT THROUGH: " + String.valueOf(sentPlayState) + " force: " + force);
                data.addInt32(PebbleWatchappReceiver.CURRENT_DURATION, durationSec);
                // Apps flagged to simulate position get MainService's fake position instead. If
                // reading it throws, the dictionary carries only the duration.
                if (!MyPreferenceFragment.getCurrentAppSimulatePosition(context)) {
                    data.addInt32(PebbleWatchappReceiver.CURRENT_POSITION, positionSec);
                    Log.i(TAG, "sendCheckedDataToPebbleWithTransactionId(\n" +
                            "                                        context, data,\n" +
                            "                                        AppMessage.TYPE_MEDIA_PROGRESS);: " + String.valueOf(positionSec) + " / " + String.valueOf(durationSec));
                } else {
                    try {
                        data.addInt32(PebbleWatchappReceiver.CURRENT_POSITION, MainService.getFakeCurrentPositionSeconds());
                        Log.i(TAG, "@@@App requires fake current position of: " + String.valueOf(MainService.getFakeCurrentPositionSeconds()) + " / " + String.valueOf(durationSec));
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting fake current position");
                    }
                }
                try {
                    // The 0/0 test uses the real values read above, even when a fake position was
                    // put in the dictionary.
                    if (durationSec != 0 || positionSec != 0) {
                        MainService.sendCheckedDataToPebbleWithTransactionId(context, data, AppMessage.TYPE_MEDIA_PROGRESS);
                    } else {
                        //Don't send an empty 0/0 progress
                        Log.e(TAG, "ERROR: Not sending 0/0 progress");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error sending app message via AppMessage Service");
                }
            } else {
                Log.e(TAG, "NOT SENDING MEDIA PROGRESS, MEDIA IS NOT PLAYING");
            }


        }
    }

    public static void sendCurrentDominantColour(Context context, Integer forceColor) {
        PebbleDictionary data = new PebbleDictionary();
        int dominantColour = 16777215;
        // With no forced colour the colour comes from album art on file, and when no art loads the
        // method returns without sending anything.
        if (forceColor == null) {
            Bitmap aArt = null;
            try {
                aArt = FileIOService.getArtFromDataFolder(context);
            }catch (Exception e){
                e.printStackTrace();
            }

            if (aArt == null) {
                return;
            }
            // A recycled bitmap skips the colour work, so the initial dominantColour value is
            // sent.
            if (aArt != null && !aArt.isRecycled()) {
                // The result of generateDominantColor is mapped through
                // FileIOService.getPebbleColor and then compared with the app's Black and White
                // resources. Each Palette fallback below uses Black as its own default.
                dominantColour = FileIOService.getPebbleColor(generateDominantColor(context, aArt));
                //Make sure it's not either black or white
                if (dominantColour == (context.getResources().getColor(R.color.Black))) {
                    dominantColour = FileIOService.getPebbleColor(Palette.generate(aArt).getDarkVibrantColor(context.getResources().getColor(R.color.Black)));
                } else if (dominantColour == (context.getResources().getColor(R.color.White))) {
                    dominantColour = FileIOService.getPebbleColor(Palette.generate(aArt).getLightVibrantColor(context.getResources().getColor(R.color.Black)));
                }
                //Make sure it's not either black or white
                if (dominantColour == (context.getResources().getColor(R.color.White))) {
                    dominantColour = FileIOService.getPebbleColor(Palette.generate(aArt).getLightMutedColor(context.getResources().getColor(R.color.Black)));
                }
                //Make sure it's not either black or white
                if (dominantColour == (context.getResources().getColor(R.color.White))) {
                    dominantColour = FileIOService.getPebbleColor(Palette.generate(aArt).getDarkVibrantColor(context.getResources().getColor(R.color.Black)));
                }
                //Make sure it's not either black or white
                if (dominantColour == (context.getResources().getColor(R.color.White))) {
                    dominantColour = FileIOService.getPebbleColor(Palette.generate(aArt).getDarkMutedColor(context.getResources().getColor(R.color.Black)));
                }
                //Make sure it's not either black or white
                if (dominantColour == (context.getResources().getColor(R.color.White))) {
                    Palette.Swatch s = Palette.generate(aArt).getLightVibrantSwatch();
                    if (s != null) {
                        dominantColour = FileIOService.getPebbleColor(s.getTitleTextColor());
                    }
                }
            }
        }else {
            dominantColour = forceColor;
            // A forced colour is sent as given, without Pebble mapping, and adds PRE_JB_MR2_COLOR
            // = 1. Art-derived colours leave that key out.
            data.addUint8(PebbleWatchappReceiver.PRE_JB_MR2_COLOR,(byte)1);
        }
        Log.i("IMAGESEND", "Sending Dominant Colour: " + String.valueOf(dominantColour));
        data.addInt32(PebbleWatchappReceiver.DOMINANT_COLOUR_KEY, dominantColour);
        // Unlike most sends in this class this one is not wrapped in try/catch, so a failure
        // reaches the caller.
        MainService.sendCheckedDataToPebbleWithTransactionId(context, data, AppMessage.TYPE_ALBUM_ART_DOMINANT_COLOUR);
    }

    public static int generateDominantColor(Context context, Bitmap bitmap) {
        int dominantColor;
        // A null bitmap, or any exception while sampling, yields the app's Black colour resource.
        if (bitmap == null) {
            Log.e(TAG, "Bitmap is null returning white dominant colour");
            dominantColor = context.getResources().getColor(R.color.Black);
        } else {
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int size = width * height;
                int[] pixels = new int[size];
                // The ARGB_4444 copy keeps four bits per channel, so each channel histogram holds
                // at most 16 distinct values and close shades are counted together.
                Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_4444, false);
                bitmap2.getPixels(pixels, 0, width, 0, 0, width, height);
                // colorMap[0] = R, colorMap[1] = G, colorMap[2] = B
                List<HashMap<Integer, Integer>> colorMap = new ArrayList<>();

                colorMap.add(0, new HashMap<Integer, Integer>());
                colorMap.add(1, new HashMap<Integer, Integer>());
                colorMap.add(2, new HashMap<Integer, Integer>());

                // Each channel is counted independently, so the result combines the most common
                // red, green and blue levels and need not be a colour that appears in the image.
                for (int i = 0; i < pixels.length; i++) {
                    int color = pixels[i];

                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    // +1 to current color count

                    Integer redCount = colorMap.get(0).get(r);
                    if (redCount == null) {
                        redCount = 0;
                    }
                    colorMap.get(0).put(r, ++redCount);
                    // +1 to current color count
                    Integer greenCount = colorMap.get(1).get(g);
                    if (greenCount == null) {
                        greenCount = 0;
                    }
                    colorMap.get(1).put(g, ++greenCount);
                    // +1 to current color count
                    Integer blueCount = colorMap.get(2).get(b);
                    if (blueCount == null) {
                        blueCount = 0;
                    }
                    colorMap.get(2).put(b, ++blueCount);
                }
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    int max = 0;
                    int val = 0;
                    for (Map.Entry<Integer, Integer> entry : colorMap.get(i).entrySet()) {
                        // Strict > keeps the first entry reached among equal counts, and HashMap
                        // iteration order is unspecified, so ties resolve arbitrarily. For
                        // example, reds {240:5, 16:3} give 240.
                        if (entry.getValue() > max) {
                            max = entry.getValue();
                            val = entry.getKey();
                        }
                    }
                    rgb[i] = val;
                }
                dominantColor = Color.rgb(rgb[0], rgb[1], rgb[2]);

            } catch (Exception ce) {
                dominantColor = context.getResources().getColor(R.color.Black);
            }
        }
        return dominantColor;
    }

    public static void sendPebbleTimeConfiguration(final Context context, final int screenConfig) {
        // Starts the fixed main watch app UUID rather than the preference-selected one. The screen
        // configuration is sent 2000 ms later on the calling thread's Looper, after the launch
        // request.
        PebbleKit.startAppOnPebble(context, PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID); //Launch the app
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PebbleDictionary data = new PebbleDictionary();
                data.addInt32(PebbleWatchappReceiver.PT_SCREEN_CONFIG,screenConfig);
                MainService.sendCheckedDataToPebbleWithTransactionId(context, data, AppMessage.TYPE_PT_SCREEN_CONFIG);
            }
        }, 2000);
    }

    public static void sendPreJBMR2PTColor(final Context context, final Integer color) {
        // Forces the given colour through sendCurrentDominantColour, so no art is read, and a null
        // color would make it fall back to album art instead.
        sendCurrentDominantColour(context, color);
    }


    public static void updateArtOnlyWatchApp(final Context context){
        PebbleDictionary data = new PebbleDictionary();

        // Three art-only display flags are read from preferences by resource key. Always-show-time
        // and always-show-date default to true, and change-date-format defaults to false.
        data.addInt8(PebbleWatchappReceiver.ART_ONLY_ALWAYS_SHOW_TIME,
                getByteFromBoolean(MyPreferenceFragment.getArtOnlyAppCustomization(context, context.getResources().getString(R.string.key_art_only_app_always_show_time),true)));

        data.addInt8(PebbleWatchappReceiver.ART_ONLY_ALWAYS_SHOW_DATE,
                getByteFromBoolean(MyPreferenceFragment.getArtOnlyAppCustomization(context, context.getResources().getString(R.string.key_art_only_app_always_show_date),true)));

        data.addInt8(PebbleWatchappReceiver.ART_ONLY_CHANGE_DATE_FORMAT,
                getByteFromBoolean(MyPreferenceFragment.getArtOnlyAppCustomization(context,context.getResources().getString(R.string.key_art_only_app_change_date_format), false)));

        try {
            MainService.sendCheckedDataToPebbleWithTransactionId(
                    context, data,
                    AppMessage.TYPE_APP_CUSTOMIZATION);
            Log.i(TAG, "updateArtOnlyWatchApp App message send call complete");
        } catch (Exception e) {
            Log.e(TAG, "Error sending app message via AppMessage Service");
        }
    }

    public static void updateSportApp(Context context,  PebbleDictionary receivedData) {
        // Handle received data
        String timeString = receivedData.getString(0);
        String distString = receivedData.getString(1);
        String paceString = receivedData.getString(2);

        PebbleDictionary data = new PebbleDictionary();
        if(timeString != null){
            data.addString(PebbleWatchappReceiver.S_TIME_KEY, timeString);
        }if(distString != null){
            data.addString(PebbleWatchappReceiver.S_DISTANCE_KEY, distString);
        }if(paceString != null){
            data.addString(PebbleWatchappReceiver.S_PACE_KEY, paceString);
        }
        try {
            // Sent directly with PebbleKit to the preference-selected UUID rather than through
            // MainService's checked path, and failures are only logged.
            PebbleKit.sendDataToPebble(context, MyPreferenceFragment.getUUIDOfCurrentApp(context), data);
        } catch (Exception e) {
            Log.e(TAG, "Error sending sport update");
        }
    }

}
