/*
 * Handles messages coming from the watch apps through the PebbleKit broadcast intents, and turns
 * button presses, accelerometer gestures, dictation and launch notices into media commands,
 * watch-app switches and data pushed back to the watch. onReceive sorts each intent by action and
 * app UUID, sends the ack, reads the command value stored under key 0 and dispatches it through a
 * switch to the helper methods here and to other classes of the app. When a watch app reports it
 * has launched, a chain of Handler posts staggers the first data sends to the watch over a few
 * seconds. Messages that are handled, and intents with other actions, end by recording
 * once-per-day usage on a background thread.
 */
package ca.garbenia.musicboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Rating;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;

/**
 * A plain BroadcastReceiver that keeps per-broadcast state in instance fields: the Handler and
 * Runnables are rebuilt by onReceive before any command that needs them is dispatched.
 */
public class PebbleWatchappReceiver extends BroadcastReceiver{

    protected static final String TAG = "WatchAppReceiver";

    /**
     * The three watch-app UUIDs served by this receiver: the main app, the sport variant and the
     * art-only variant. Messages from any other app UUID, apart from the sports UUID in Constants,
     * are ignored.
     */
    protected static final UUID MUSIC_BOSS_APP_UUID = UUID.fromString("E4168F6C-B485-4B6F-99C4-94AA957E86D5");
    protected static final UUID MUSIC_BOSS_SPORT_UUID = UUID.fromString("10e5ae7b-9b4b-4fd0-9708-4bf9bce5033d");
    /**
     * Integer keys and command values shared with the watch app. One number can serve as both. For
     * example 71 arrives as the command under CMD_KEY, and the app index is then read from key 71
     * in the same dictionary.
     */
    protected static final int CHROMECAST = 81;
    protected static final int PLAY_PAUSE = 82;
    protected static final int MEDIA_INFO = 83;
    protected static final int CURRENT_POSITION = 84;
    protected static final int CURRENT_DURATION = 85;
    protected static final int MEDIA_PROGRESS_DELAY = 86;
    protected static final int RATING_KEY = 87;
    protected static final int CURRENT_SONG_RATING_KEY = 88;
    protected static final int CHECK_WATCH_APP_OPEN_FOR_ALBUM_ART = 89;
    protected static final int ARTIST_ALBUM_APP = 100;
    protected static final int TRACK = 101;
    protected static final int WATCH_APP_OPEN_FOR_ALBUM_ART = 96;
    protected static final int DOMINANT_COLOUR_KEY = 97;
    protected static final int CANCEL_IMAGE_TRANSFER_KEY = 99;
    protected static final long FLASH_TIME = 8000;
    protected static final int PRE_JB_MR2_COLOR = 103;
    protected static final int PT_SCREEN_CONFIG = 102;
    public static final int CURRENT_APP_INDEX = 104;
    protected static final int CMD_CEP_REMINDER = 80;
    protected static final int CHANGE_APP_KEY = 71;
    protected static final int APP_MENU_STRING_KEY = 70;
    private static final int CMD_BACK = 68;
    private static final int CMD_BACK_TWO = 69;
    protected static final int VERSION_CODE_KEY = 66;
    protected static final int X_AXIS_NEGATIVE_ACTIVATED = 57;
    protected static final int Y_AXIS_NEGATIVE_ACTIVATED = 64;
    protected static final int Z_AXIS_NEGATIVE_ACTIVATED = 65;
    protected static final int CUST_VIBE_LONG_PRESS = 67;
    protected static final int CUST_EXP_PACK_PURCHASED = 72;
    protected static final int LAUNCH_SPECIFIC_APP_KEY = 73;
    protected static final int CUST_X_AXIS_ACTION = 39;
    protected static final int CUST_Y_AXIS_ACTION = 40;
    protected static final int CUST_Z_AXIS_ACTION = 41;
    protected static final int CUST_REV_UP_DOWN = 38;
    protected static final int CUST_SCREEN_COLOUR = 37;
    protected static final int APP_MESSAGE_DROPPED_KEY = 36;
    protected static final int SPECIAL_SCREEN_KEY = 35;
    protected static final int SPECIAL_SELECT_KEY = 34;
    protected static final int THUMB_DOWN_KEY = 33;
    protected static final int THUMB_UP_KEY = 32;
    protected static final int CURRENT_APP_KEY = 23;
    protected static final int TRACK_KEY = 21;
    protected static final int ARTIST_KEY = 20;
    protected static final int X_AXIS_ACTIVATED = 48;
    protected static final int Y_AXIS_ACTIVATED = 49;
    protected static final int Z_AXIS_ACTIVATED = 50;
    protected static final int CUST_HIDE_ARTIST = 51;
    protected static final int CUST_HIDE_TRACK = 52;
    protected static final int CUST_HIDE_ALBUM = 53;
    protected static final int CUST_HIDE_CURRENT_APP = 54;
    protected static final int CUST_HIDE_VOLUME_BAR = 55;
    protected static final int VOLUME_KEY = 24;
    protected static final int ALBUM_KEY = 22;
    protected static final int WATCH_APP_OPEN_CHECKER_KEY = 256;
    /**
     * Button gesture commands, each read from CMD_KEY: single, long, double and triple presses of
     * up, down and select. The double and triple up and down presses are only logged.
     */
    private static final int CMD_UP = 1;
    private static final int CMD_UP_LONG = 2;
    private static final int CMD_UP_TWO = 3;
    private static final int CMD_UP_THREE = 4;
    private static final int CMD_DOWN = 5;
    private static final int CMD_DOWN_LONG = 6;
    private static final int CMD_DOWN_TWO = 7;
    private static final int CMD_DOWN_THREE = 8;
    private static final int CMD_SELECT = 9;
    private static final int LAUNCH_APP_CMD = 19;
    private static final int CMD_SELECT_TWO = 17;
    private static final int CMD_SELECT_LONG = 16;
    private static final int CMD_SELECT_THREE = 18;
    /**
     * Key 0 holds the command that the switch in onReceive dispatches on. Every message from a
     * served watch app must carry it, or handling stops.
     */
    private static final int CMD_KEY = 0;

    /**
     * Keys for the chunked image download protocol. Of these, MAX_BUFFER_SIZE, WATCH_SCREEN_WIDTH
     * and WATCH_SCREEN_HEIGHT are read here, from the album-art and launch messages.
     */
    protected static final int NETDL_BEGIN = 154;
    protected static final int NETDL_DATA = 153;
    protected static final int NETDL_END = 155;
    protected static final int NETDL_URL = 157;
    protected static final int NETDL_CHUNK_SIZE = 156;
    public static final int MAX_BUFFER_SIZE = 112;
    public static final int WATCH_SCREEN_WIDTH = 113;
    public static final int NETDL_DATA_INDEX = 158;
    public static final int WATCH_SCREEN_HEIGHT = 114;

    public static final int DICTATION_STRING_KEY = 105;

    //Using entirely other UUID for Art Only mode to avoid changing timelines of users:
    protected static final UUID ART_ONLY_APP_UUID = UUID.fromString("433f2c8a-bbcb-438f-81cf-4440ae7e7653");

    /**
     * Keys the art-only watch app uses for its time and date display options.
     */
    public static final int ART_ONLY_ALWAYS_SHOW_TIME = 115;
    public static final int ART_ONLY_ALWAYS_SHOW_DATE = 116;
    public static final int ART_ONLY_CHANGE_DATE_FORMAT = 117;

    //Music Boss Sports Data Keys
    public static final int WATCH_PLATFORM_KEY = 118;
    /**
     * Keys for the sport app's time, distance and pace values.
     */
    public static final int S_TIME_KEY = 119;
    public static final int S_DISTANCE_KEY = 120;
    public static final int S_PACE_KEY = 121;

    /**
     * Main-thread Handler and delayed tasks, reassigned on each handled watch-app message.
     * previous() depends on mHandler and secondPreviousRunnable already being set when a long up
     * press is dispatched.
     */
    Handler mHandler;
    Runnable secondPreviousRunnable;
    Runnable volumeRunnable;
    Runnable customizeRunnable;
    Runnable artRunnable;
    Runnable watchVersionProbeRunnable;
    Runnable appListRunnable;

    /**
     * Context saved by onReceive for triggerToastMessage. It stays null until a message from one
     * of the three served watch apps arrives.
     */
    Context context;

    public PebbleWatchappReceiver(){
        //empty constructor
    }

    /**
     * Handles three kinds of intent. The first is the app-send action for the sports UUID, which
     * is forwarded to the sport display. The second is a received sports-app message that may
     * start the sport watch app. The third is a received message from a served watch app, which is
     * acknowledged and dispatched by command. Early returns skip the daily-usage thread.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        if(intent != null && intent.getAction() != null && intent.getAction().equals("com.getpebble.action.app.SEND")) {
            // On the send action the UUID comes from the plain "uuid" extra, not the Constants key
            // used by the receive branch.
            final UUID receivedUuid = (UUID) intent.getSerializableExtra("uuid");
            // Only sports-UUID sends are mirrored, so sport data can be copied into the sport
            // display.
            if (!Constants.SPORTS_UUID.equals(receivedUuid)) {
                return;
            }

            // A failure reading the extra is only printed and leaves jsonData null, which then
            // ends handling at the empty check.
            String jsonData = null;
            try {
                jsonData = intent.getStringExtra("msg_data");
            } catch (Exception e) {
                e.printStackTrace();
            }

            PebbleDictionary data = null;
            try {
                // Try to parse the json array
                if(jsonData == null || jsonData.isEmpty()) {
                    Log.d("PebbleWatchappReceiver", "jsonData null");
                    return;
                }
                // Unpack the JSON into a PebbleDictionary
                data = PebbleDictionary.fromJson(jsonData);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(data != null) {
                // A JSON parse failure leaves data null, so nothing is forwarded, but the usage
                // thread still runs.
                PebbleDisplayManager.updateSportApp(context, data);
            }
        }else if (intent != null && intent.getAction() != null && intent.getAction().equals(Constants.INTENT_APP_RECEIVE)) {

            // Messages from the watch arrive on the receive action with the sender's UUID under
            // Constants.APP_UUID.
            final UUID receivedUuid = (UUID) intent.getSerializableExtra(Constants.APP_UUID);

            // For the sports UUID no ack is sent and no command is read. Only the sports state is
            // inspected, and the method always returns afterwards.
            if (Constants.SPORTS_UUID.equals(receivedUuid)) {
                String mData = intent.getStringExtra(Constants.MSG_DATA);
                if(mData == null || mData.isEmpty()) {
                    Log.d("PebbleWatchappReceiver", "jsonData null");
                    return;
                }

                PebbleDictionary rData = null;
                try {
                    rData = PebbleDictionary.fromJson(mData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(rData != null) {

                    // If the state key is missing the value is null and nothing happens. When it
                    // equals the paused state and the auto-launch preference is on, the sport
                    // watch app is started.
                    Long value = rData.getUnsignedIntegerAsLong(Constants.SPORTS_STATE_KEY);
                    if (value != null) {
                        int state = value.intValue();
                        if(state == Constants.SPORTS_STATE_PAUSED) {
                            if(MyPreferenceFragment.getAutoLaunchSportsApp(context)) {
                                PebbleKit.startAppOnPebble(context, MUSIC_BOSS_SPORT_UUID);
                            }
                        }
                    }
                }
                return;
            }else if (!MUSIC_BOSS_APP_UUID.equals(receivedUuid)
                    && !ART_ONLY_APP_UUID.equals(receivedUuid)
                    && !MUSIC_BOSS_SPORT_UUID.equals(receivedUuid)) {
                // Messages from watch apps other than the three served ones are dropped without
                // any usage recording.
                return;
            }else{
                // From here on the message comes from the main, art-only or sport watch app.
                this.context=context;
                final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                // The Handler binds to the thread running onReceive, which for a broadcast
                // receiver is the main thread. All posted runnables therefore run there.
                mHandler = new Handler();

                // Static so that the static tripleSelectAction, backButtonAction and playPause can
                // post it. It reads the current app UUID when it runs, not when it is built.
                resumeMusicBossRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PebbleKit.startAppOnPebble(context, MyPreferenceFragment.getUUIDOfCurrentApp(context));
                    }
                };

                // Posted by previous() one second after the first previous key for players that
                // need two presses to skip back.
                secondPreviousRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    }
                };

                // Refreshes the watch's volume display; posted during the launch sequence.
                volumeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        VolumeService.watchAppVolumeUpdate(context, false, (byte) -1, true);
                    }
                };

                customizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PebbleDisplayManager.initializeWatchScreenCustomization(context);
                    }
                };

                // Asks the watch app for its version. The reply comes back later as a
                // VERSION_CODE_KEY message.
                watchVersionProbeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PebbleDisplayManager.probeForWatchAppVersion(context);
                    }
                };

                appListRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PebbleDisplayManager.sendAppListToWatchApp(context);
                    }
                };

                // Starts the album-art transfer. The string is a label passed along with the call.
                artRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MainService.sendAlbumArtBeginMessage(context, "mHandler.postDelayed(artRunnable initD + 2500)");
                    }
                };

                // The remaining runnables are local because only the LAUNCH_APP_CMD sequence posts
                // them.
                Runnable currentTrackProgressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(context,
                                PebbleDisplayManager.getCurrentPlayState(context, false), false ,
                                2500);
                    }
                };

                Runnable trackInfoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PebbleDisplayManager.sendMediaInfoToWatchApp(context, true, "", "", "");
                    }
                };

                Runnable smallDataStatusUpdateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        smallDataStatusUpdate(context);
                    }
                };

                //The transaction id, used to ack the message
                final int transactionId = intent.getIntExtra(Constants.TRANSACTION_ID, -1);

                // Reading the extra is guarded separately, so a failure only leaves jsonData null
                // and ends handling at the empty check below.
                String jsonData = null;
                try {
                    jsonData = intent.getStringExtra("msg_data");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    PebbleDictionary data = null;
                    // Try to parse the json:
                    if(jsonData == null || jsonData.isEmpty()) {
                        Log.d("PebbleWatchappReceiver", "jsonData null");
                        return;
                    }
                    // Unpack the Dictionary into a PebbleDictionary
                    data = PebbleDictionary.fromJson(jsonData);

                    //Tell the phone the message was received before taking action
                    PebbleKit.sendAckToPebble(context, transactionId); //Otherwise message will timeout

                    // The ack was already sent above, so a message whose command key cannot be
                    // read is still acknowledged and then dropped by the return in the catch.
                    final int cmd;
                    try {
                        cmd = data.getUnsignedIntegerAsLong(CMD_KEY).intValue();
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting command key");
                        return;
                    }

                    // Every command is counted in usage metrics with its number as the label,
                    // before any add-on gate.
                    MainActivity.collectUsageMetric(context, MBConstants.media_control_category,
                            MBConstants.mb_watch_app_button_pressed_action,
                            String.valueOf(cmd));

                    // The art-only app may only announce its launch without the add-on or premium.
                    // Any other command from it triggers the upgrade alert and stops.
                    if (cmd != LAUNCH_APP_CMD && receivedUuid.equals(ART_ONLY_APP_UUID)
                            && !MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)
                            && !MyPreferenceFragment.getUserHasMusicTimePremium(context)){
                        PebbleDisplayManager.sendAlertToPebble(context, "Music Time Interactive", context.getResources().getString(R.string.need_optional_addon_or_mtpremium));
                        return;
                    }

                    // Commands with no case fall to default and do nothing, though the ack and the
                    // usage metric have already been sent.
                    switch (cmd) {
                        // Long up press is previous track, or rewind, depending on the selected
                        // app's settings in previous().
                        case CMD_UP_LONG:
                            Log.d(TAG, "CMD_UP_LONG");
                            previous(context);
                            break;
                        case CMD_UP_TWO:
                            Log.d(TAG, "CMD_UP x2");
                            break;
                        case CMD_UP_THREE:
                            Log.d(TAG, "CMD_UP x3");
                            break;
                        // A single up or down press changes volume through VolumeService, using
                        // the shared preferences.
                        case CMD_UP:
                            Log.d(TAG, "CMD_UP");
                            VolumeService.watchAppVolumeUp(context, mSharedPreferences);
                            break;
                        case CMD_DOWN_TWO:
                            Log.d(TAG, "CMD_DOWN x2");
                            break;
                        case CMD_DOWN_THREE:
                            Log.d(TAG, "CMD_DOWN x3");
                            break;
                        case CMD_DOWN_LONG:
                            Log.d(TAG, "CMD_DOWN_LONG");
                            next(context);
                            break;
                        case CMD_DOWN:
                            Log.d(TAG, "CMD_DOWN");
                            VolumeService.watchAppVolumeDown(context, mSharedPreferences);
                            break;
                        // Long select opens the phone app that is currently responding.
                        case CMD_SELECT_LONG:
                            Log.d(TAG, "CMD_SELECT_LONG");
                            launchCurrentApp(context);
                            break;
                        // Double select from the sport watch app jumps to the sports UUID app.
                        // From any other served app it cycles the preferred media app.
                        case CMD_SELECT_TWO:
                            Log.d(TAG, "CMD_SELECT x2");
                            if(MUSIC_BOSS_SPORT_UUID.equals(receivedUuid)) {
                                PebbleKit.startAppOnPebble(context, Constants.SPORTS_UUID);
                            }else {
                                PreferredAppManager.cyclePreferredApp(context, mSharedPreferences);
                            }
                            break;
                        // Triple select runs the user's configured close or launch option.
                        case CMD_SELECT_THREE:
                            Log.d(TAG, "CMD_SELECT x3");
                            tripleSelectAction(context);
                            break;
                        case CMD_SELECT:
                            Log.d(TAG, "CMD_SELECT");
                            playPause(context);
                            break;
                        // Sent by a watch app when it opens. It records which app is current,
                        // checks licences, reads the watch's screen and platform, then schedules
                        // the staggered initial data sends.
                        case LAUNCH_APP_CMD:
                            // The current app UUID changes only when a different served app opens.
                            // Re-opening the same app just logs.
                            if (!receivedUuid.equals(MyPreferenceFragment.getUUIDOfCurrentApp(context))) {
                                // Art-only needs the add-on or premium, and sport needs the
                                // add-on. If the licence is missing, the current app falls back to
                                // the main UUID, so the check at the next step closes the app that
                                // just opened.
                                if (ART_ONLY_APP_UUID.equals(receivedUuid)) {
                                    if (MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context) ||
                                            MyPreferenceFragment.getUserHasMusicTimePremium(context)) {
                                        MyPreferenceFragment.setUUIDOfCurrentApp(context, receivedUuid);
                                    } else {
                                        MyPreferenceFragment.setUUIDOfCurrentApp(context, MUSIC_BOSS_APP_UUID); //go back to full version if no addon is licensed yet
                                    }
                                }else if(MUSIC_BOSS_SPORT_UUID.equals(receivedUuid)){
                                    if (MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)) {
                                        MyPreferenceFragment.setUUIDOfCurrentApp(context, receivedUuid);
                                    } else {
                                        MyPreferenceFragment.setUUIDOfCurrentApp(context, MUSIC_BOSS_APP_UUID); //go back to full version if no addon is licensed yet
                                    }
                                }else {
                                    MyPreferenceFragment.setUUIDOfCurrentApp(context, receivedUuid);
                                }
                                // After the current app changes, the external action service is
                                // started so it can pick up the new UUID.
                                MainActivity.startExternalActionService(context);
                                Log.i(TAG, "UUID of Current RR App changed to: " + receivedUuid.toString());
                            } else {
                                Log.i(TAG, "UUID of Current RR App is: " + receivedUuid.toString());
                            }

                            // This runs after the UUID update. An unlicensed art-only or sport
                            // launch shows an alert, closes that watch app and returns before any
                            // data is sent.
                            if (receivedUuid.equals(ART_ONLY_APP_UUID) && !MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)
                                    && !MyPreferenceFragment.getUserHasMusicTimePremium(context)) {
                                PebbleDisplayManager.sendAlertToPebble(context,
                                        "Music Time Interactive",
                                        context.getResources().getString(R.string.need_optional_addon_or_mtpremium));
                                PebbleKit.closeAppOnPebble(context, ART_ONLY_APP_UUID);
                                return;
                            }else if (receivedUuid.equals(MUSIC_BOSS_SPORT_UUID)
                                    && !MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)) {
                                PebbleDisplayManager.sendAlertToPebble(context,
                                        "Music Boss Sport",
                                        context.getResources().getString(R.string.need_optional_addon));
                                PebbleKit.closeAppOnPebble(context, MUSIC_BOSS_SPORT_UUID);
                                return;
                            }

                            //Set Resolution From Watch
                            try {
                                // A missing width or height key makes intValue throw, which is
                                // caught below, so no resolution is set.
                                Integer watchImageWidth = data.getUnsignedIntegerAsLong(WATCH_SCREEN_WIDTH).intValue();
                                Integer watchImageHeight = data.getUnsignedIntegerAsLong(WATCH_SCREEN_HEIGHT).intValue();
                                Log.i(TAG, "Watch resolution: "+watchImageWidth+"x"+watchImageHeight);
                                // The Integers come from intValue and cannot be null here. A
                                // missing key has already taken the catch path.
                                if (watchImageWidth != null && watchImageHeight != null) {
                                    MainService.setRequestedWatchImageResolution(watchImageWidth,
                                            watchImageHeight);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //Store the watch platform
                            try{
                                // The platform value is stored only when the key is present. A
                                // missing key takes the catch path in the same way as the
                                // resolution read.
                                Integer platformKey = data.getUnsignedIntegerAsLong(WATCH_PLATFORM_KEY).intValue();
                                if(platformKey != null){
                                    MyPreferenceFragment.setPlatformKey(context, platformKey);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // The one-time welcome alert is sent for the main and art-only apps
                            // but never for the sport app.
                            if(!MUSIC_BOSS_SPORT_UUID.equals(receivedUuid)) {
                                checkFirstAppLaunch(context);
                            }

                            Log.d(TAG, "Watch App opened on watch");
                            // With initD at 200 ms, the posts below run at 200, 700, 900, 1100,
                            // 1400, 1700 and 2700 ms. Track info goes first and album art last, so
                            // the watch gets the sends one at a time.
                            long initD = 200;

                            // Sent at once, before the delayed sends begin.
                            MainService.sendRatingSupportedCommand(context, false);

                            mHandler.postDelayed(trackInfoRunnable, initD);
                            mHandler.postDelayed(currentTrackProgressRunnable, initD + 500);
                            mHandler.postDelayed(smallDataStatusUpdateRunnable, initD + 700);
                            mHandler.postDelayed(customizeRunnable, initD + 900);
                            mHandler.postDelayed(volumeRunnable, initD + 1200);
                            mHandler.postDelayed(watchVersionProbeRunnable, initD + 1500);
                            mHandler.postDelayed(artRunnable, initD + 2500);

                            // On platform versions below JELLY_BEAN_MR2 the stored colour
                            // preference is sent. Otherwise the current dominant colour is sent,
                            // with null as the second argument.
                            if (!FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                                PebbleDisplayManager.sendPreJBMR2PTColor(context, MyPreferenceFragment.getPreJBMR2PTColor(context));
                            } else {
                                PebbleDisplayManager.sendCurrentDominantColour(context, null);
                            }

                            //For Art Only Mode:
                            if (MyPreferenceFragment.getUUIDOfCurrentApp(context).equals(receivedUuid)) {
                                PebbleDisplayManager.updateArtOnlyWatchApp(context);
                            }
                            break;
                        // The index for an app change comes from key 71, the same number as the
                        // command.
                        case CHANGE_APP_KEY:
                            Integer index = data.getUnsignedIntegerAsLong(CHANGE_APP_KEY).intValue();
                            if (index != null) {
                                PreferredAppManager.switchToAppWithIndex(context, index);
                                Log.d(TAG, "Received App Change index: " + index.toString());
                            }
                            break;
                        // Thumb up and down commands set a thumb rating through the notification
                        // listener service.
                        case THUMB_UP_KEY:
                            NLService.setRating(context, Rating.newThumbRating(true));
                            break;
                        case THUMB_DOWN_KEY:
                            NLService.setRating(context, Rating.newThumbRating(false));
                            break;
                        // The configured back action runs first. Then any album-art transfer is
                        // cancelled and pending outgoing app messages are flushed, so nothing more
                        // is sent to the app being left.
                        case CMD_BACK:
                            backButtonAction(context);
                            //Cancel existing image transfer and flush app message queue
                            MainService.cancelCurrentImageTransfer();
                            MainService.flushAppMessageQueue();
                            break;
                        // The watch reports a dropped AppMessage; this is only logged.
                        case APP_MESSAGE_DROPPED_KEY:
                            Log.d(TAG, "----->APP MESSAGE DROPPED<------");
                            break;
                        // Axis gestures map to indices 0, 1 and 2 for x, y and z.
                        // performAxisAction looks up the action for that axis.
                        case X_AXIS_ACTIVATED:
                            Log.d(TAG, "X AXIS ACTIVATED");
                            performAxisAction(context, 0);
                            break;
                        case Y_AXIS_ACTIVATED:
                            Log.d(TAG, "Y AXIS ACTIVATED");
                            performAxisAction(context, 1);
                            break;
                        case Z_AXIS_ACTIVATED:
                            Log.d(TAG, "Z AXIS ACTIVATED");
                            performAxisAction(context, 2);
                            break;
                        // The special select button is handled by SpecialButtonManager, with the
                        // shared preferences passed in.
                        case SPECIAL_SELECT_KEY:
                            Log.d(TAG, "Pressed: Special Select Key");
                            SpecialButtonManager.specialSelectButton(context, mSharedPreferences);
                            break;
                        // Screen-config requests are relayed as an app-internal broadcast for
                        // other components to show the launch-watch-app screen.
                        case PT_SCREEN_CONFIG:
                            Intent spScreenConfigIntent = new Intent("ca.garbenia.musicboss.SHOW_LAUNCH_WATCH_APP");
                            context.sendBroadcast(spScreenConfigIntent);
                            break;
                        // Shows the add-on reminder alert on the watch.
                        case CMD_CEP_REMINDER:
                            Log.d(TAG, "Received CEP Reminder key");
                            remindAboutCEP(context);
                            break;
                        case APP_MENU_STRING_KEY:
                            PebbleDisplayManager.sendAppListToWatchApp(context);
                            break;
                        // Switches the preferred app to this index and also launches the phone app
                        // at the same index.
                        case LAUNCH_SPECIFIC_APP_KEY:
                            Integer appIndex = data.getUnsignedIntegerAsLong(LAUNCH_SPECIFIC_APP_KEY).intValue();
                            if (appIndex != null) {
                                PreferredAppManager.switchToAppWithIndex(context, appIndex);
                                FileIOService.launchAppWithIndex(context, appIndex);
                            }
                            break;
                        // The version check applies only to the main watch app. Art-only and sport
                        // reports are ignored.
                        case VERSION_CODE_KEY:
                            Integer version = data.getUnsignedIntegerAsLong(VERSION_CODE_KEY).intValue();
                            if (version != null && !receivedUuid.equals(ART_ONLY_APP_UUID) && !receivedUuid.equals(MUSIC_BOSS_SPORT_UUID)) {
                                checkWatchAppVersion(context, version);
                            }
                            break;
                        // Replies with the index of the current app.
                        case CURRENT_APP_INDEX:
                            PebbleDisplayManager.sendCurrentAppIndexToWatch(context);
                            break;
                        // The watch is ready to receive album art. It may also report its largest
                        // message buffer, which is applied before the transfer starts.
                        case WATCH_APP_OPEN_FOR_ALBUM_ART:

                            //Set buffer size (if provided):
                            Integer bufferSize = null;
                            try {
                                bufferSize = data.getUnsignedIntegerAsLong(MAX_BUFFER_SIZE).intValue();
                            }catch (Exception e){
                                //Ignore
                            }

                            // A missing MAX_BUFFER_SIZE key leaves bufferSize null, so MainService
                            // keeps the size it already had.
                            if(bufferSize != null) {
                                MainService.setBufferSize(bufferSize);
                            }

                            // Starts the image transfer that waits for confirmations.
                            MainService.beginConfirmedSendAlbumArtToWatch(context);
                            Log.i("IMAGESEND", "WATCH_APP_OPEN_FOR_ALBUM_ART beginConfirmedSendAlbumArtToWatch");
                            break;
                        // The watch asked to stop the image it is receiving.
                        case CANCEL_IMAGE_TRANSFER_KEY:
                            Log.e("IMAGESEND", "Cancelling image transfer (key received)");
                            MainService.cancelCurrentImageTransfer();
                            break;
                        // Dictated text from the watch is handed to VoiceActions. A message
                        // without a string under that key does nothing.
                        case DICTATION_STRING_KEY:
                            String dictation = data.getString(DICTATION_STRING_KEY);
                            if(dictation != null) {
                                Log.i(TAG, "DICTATION_STRING_KEY: " + dictation);
                                VoiceActions.handleVoiceAction(context,
                                        dictation);
                            }
                            break;
                        default:
                            break;
                    }

                } catch (JSONException e) {
                    // A JSON parse failure happens before the ack, so the watch gets no ack for
                    // that message. The return also skips the usage thread.
                    Log.d("PebbleWatchappReceiver", "failed reived -> dict" + e);
                    return;
                }

            }
        }

        //Record daily activity in the background:
        new Thread() {
            // Runs off the main thread because it reads preferences, may query the watch firmware
            // and commits synchronously.
            @Override
            public void run(){
                setUserActiveToday(context);
            }
        }.start();
    }

    /**
     * Shows the first-launch alert on the watch once. The preference flag is then set, so later
     * launches skip it.
     */
    private void checkFirstAppLaunch(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean checkedFirstAppLaunch = mSharedPreferences.getBoolean("first_watch_app_launch", false);
        if(!checkedFirstAppLaunch){
            PebbleDisplayManager.sendAlertToPebble(context, context.getResources().getString(R.string.first_watch_app_launch_title) ,
                    context.getResources().getString(R.string.first_watch_app_launch_body));
            mSharedPreferences.edit().putBoolean("first_watch_app_launch", true).apply();
        }
    }

    /**
     * Compares today's date string with the last stored one. It records the active-today metric
     * and the watch firmware tag only on the first handled broadcast of each day.
     */
    private void setUserActiveToday(Context context){
        //Records daily activity and watch firmware usage metrics once per day

        try {
            Calendar calNow = Calendar.getInstance();
            Date date = calNow.getTime();
            // The date is formatted as two-digit month, day and four-digit year joined by dashes,
            // in the default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
            String formattedDate = format.format(date);
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The default "0/0/0" uses slashes, so it never matches a dashed date, and the very
            // first run always records.
            if(!mSharedPreferences.getString("user_active_today", "0/0/0").equals(formattedDate)) {
                MainActivity.collectUsageMetric(context, "USAGE_TRACKING", "ACTIVE_TODAY",
                        formattedDate);
                // The firmware tag is reported only when non-null. Any exception in this method,
                // including from this call, is swallowed and leaves the stored date unchanged, so
                // the next broadcast tries again.
                PebbleKit.FirmwareVersionInfo fwInfo = PebbleKit.getWatchFWVersion(context);
                String fwTag = fwInfo.getTag();
                if (fwTag != null) {
                    MainActivity.collectUsageMetric(context, "DAILY_FW_TRACKER", formattedDate, fwTag);
                }
                // commit writes synchronously; this is fine because the method runs on its own
                // thread.
                mSharedPreferences.edit().putString("user_active_today", formattedDate).commit();
            }
        }catch (Exception e){
            //Ignore
        }
    }

    /**
     * Sends one small status message with the cast-connected flag as 0 or 1. The play state is
     * added only when dynamic play/pause is on. It is sent with transaction id 1.
     */
    protected void smallDataStatusUpdate(Context context){
        PebbleDictionary data = new PebbleDictionary();
        boolean cCast = false;
        try{
            cCast = PebbleDisplayManager.chromecastDeviceConnected();
        }catch (Exception e){
            Log.d(TAG, "+++++Failed to get getApiClient from MainActivity+++++");
        }
        // Failures reading the cast state fall back to false, so the watch gets 0 rather than no
        // key.
        byte cCastByte = 0;
        if(cCast){
            cCastByte = 1;
        }
        data.addInt8(CHROMECAST, cCastByte);

        // If reading the play state throws, the PLAY_PAUSE key is left out and the rest of the
        // message is still sent.
        if(MyPreferenceFragment.getUseDynamicPlayPause(context)) {
            try {
                data.addInt8(PLAY_PAUSE, PebbleDisplayManager.getByteFromBoolean(PebbleDisplayManager.isMediaPlaying(context)));
            } catch (Exception e) {
                Log.e(TAG, "Error getting play pause status");
            }
        }

        try {
            MainService.sendCheckedDataToPebbleWithTransactionId(context, data, 1);
        } catch (Exception e) {
            Log.e(TAG, "Error sending app message via AppMessage Service");
        }
    }

    /**
     * Sends the reminder alert text to the watch and stores the reminder count through the
     * preference setter.
     */
    private void remindAboutCEP(Context context) {
        int remindersSent = MyPreferenceFragment.getNumberOfRemindersSent(context);

        PebbleDisplayManager.sendAlertToPebble(context, "Details" , context.getResources().getString(R.string.reminder_1));

        //Record that reminder has been sent
        MyPreferenceFragment.setNumberOfRemindersSent(context, remindersSent);
    }

    /**
     * Compares the version code the watch reports with the code this app bundles, then sets the
     * version string shown in settings and stores the code.
     */
    private void checkWatchAppVersion(Context context, Integer version) {

        // A null stored firmware version counts as 0, which fails the greater-than-1 test, so no
        // update prompt appears.
        Integer fwVersion = MyPreferenceFragment.getWatchFWVersion(context);
        if (fwVersion == null) {
            fwVersion = 0;
        }

        // A prompt appears only on firmware above 1, when the bundled code is newer, and when the
        // current app is not art-only.
        if (fwVersion > 1 && MBConstants.CURRENT_WATCH_APP_VERSION_CODE > version &&
                !MyPreferenceFragment.getUUIDOfCurrentApp(context).equals(ART_ONLY_APP_UUID)) {
            if (MyPreferenceFragment.getCheckForUpdatedWatchApp(context)) {
                // The displayed version subtracts 33 from each code. For example, a bundled code
                // of 40 and a reported code of 38 give "v3.7 available", with current_ver "3.5"
                // and avail_ver "3.7".
                PebbleDisplayManager.sendMediaInfoToWatchApp(context, false, "*Please*",
                        "*Update* v3." + String.valueOf(MBConstants.CURRENT_WATCH_APP_VERSION_CODE - 33) + " available.", "*Update*");
                Intent i = new Intent("CHECK_WATCH_APP_VERSION");
                // This broadcast carries both version strings for other parts of the app, and is
                // sent only when the update-check preference is on.
                i.putExtra("current_ver", "3." + String.valueOf(version - 33));
                i.putExtra("avail_ver", "3." + String.valueOf(MBConstants.CURRENT_WATCH_APP_VERSION_CODE - 33));
                context.sendBroadcast(i);
            }
            // The settings string uses the raw code. For the code 38 it reads "Version: 2.38
            // (Please update)".
            MyPreferenceFragment.setUserWatchVersionString(context, "Version: 2." + version + " (Please update)");
        } else {
            MyPreferenceFragment.setUserWatchVersionString(context, "Version: 2." + version + " installed (Latest version).");
        }
        // The reported code is stored whether or not an update was flagged.
        MyPreferenceFragment.setWatchAppVersionCode(context, version);
    }

    /**
     * Set by onReceive on each handled watch-app message. The static methods post it to return to
     * the current app after a flash.
     */
    static Runnable resumeMusicBossRunnable;

    /**
     * Runs the action the user set for an accelerometer axis. It does nothing unless the
     * customization expansion pack is purchased.
     */
    private void performAxisAction(final Context context, int axis){
        //Check if user has purchased the expansion pack:
        if(MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)){

            Handler mHandler = new Handler();

            // Uses the selected app's watch customization. A null customization is replaced by a
            // default one, whose action values decide what happens.
            Customization c =
                    PreferredAppManager.getUserSelectedApp(context).getWatchAppCustomization();
            if(c == null) {
                c = new Customization();
            }

            // Built per call, with a Handler local to this call, to bring the current app back
            // after a flash action.
            final Runnable backToMBRunnable = new Runnable() {
                @Override
                public void run() {
                    PebbleKit.startAppOnPebble(context,
                            MyPreferenceFragment.getUUIDOfCurrentApp(context));
                }
            };

            // action stays 0 for an axis index other than 0, 1 or 2. 0, 1 and any value without a
            // case do nothing.
            int action = 0;

            switch(axis){

                case 0:
                    action = c.getxAxisAction();
                    break;
                case 1:
                    action = c.getyAxisAction();
                    break;
                case 2:
                    action = c.getzAxisAction();
                    break;
            }

            Log.d(TAG, "Performing axis action: " + String.valueOf(action));

            // Values 2 to 16 each pick an action. The flash variants start another watch app and
            // then return to the current one.
            switch (action){
                // Flash shows the other app for FLASH_TIME, 8000 ms, then backToMBRunnable
                // restarts the current app.
                case 2:
                    //Glance Flash
                    PebbleKit.startAppOnPebble(context, MBConstants.GLANCE_UUID);
                    mHandler.postDelayed(backToMBRunnable, FLASH_TIME);
                    break;
                case 3:
                    //Close app on Pebble
                    PebbleKit.closeAppOnPebble(context,
                            MyPreferenceFragment.getUUIDOfCurrentApp(context));
                    break;
                case 4:
                    //Glance
                    PebbleKit.startAppOnPebble(context, MBConstants.GLANCE_UUID);
                    break;
                // Media and volume actions reuse the same helpers as the buttons; volume goes
                // through VolumeService directly.
                case 5:
                    //Play / Pause
                    playPause(context);
                    break;
                case 6:
                    //Next
                    next(context);
                    break;
                case 7:
                    //Previous
                    previous(context);
                    break;
                case 8:
                    //Volume Up
                    VolumeService.volumeUp(context);
                    break;
                case 9:
                    //Volume Down
                    VolumeService.volumeDown(context);
                    break;
                case 10:
                    //Pebble Tasker
                    PebbleKit.startAppOnPebble(context, MBConstants.PEBBLE_TASKER_UUID);
                    break;
                case 11:
                    //Canvas App
                    PebbleKit.startAppOnPebble(context, MBConstants.CANVAS_UUID);
                    break;
                case 12:
                    //FourSquare Messenger
                    PebbleKit.startAppOnPebble(context, MBConstants.FOURSQUARE_UUID);
                    break;
                case 13:
                    //Canvas Flash
                    PebbleKit.startAppOnPebble(context, MBConstants.CANVAS_UUID);
                    mHandler.postDelayed(backToMBRunnable, FLASH_TIME);
                    break;
                case 14:
                    //Nav Me
                    PebbleDisplayManager.flashNavMe(context);
                    break;
                case 15:
                    //Pandora Pin
                    PebbleKit.startAppOnPebble(context, MBConstants.PANDORA_UUID);
                    break;
                // The flash length comes from a preference in seconds. Multiplying by 1000L gives
                // milliseconds as a long, for example 15 becomes 15000.
                case 16:
                    //Pandora Flash
                    PebbleKit.startAppOnPebble(context, MBConstants.PANDORA_UUID);
                    mHandler.postDelayed(resumeMusicBossRunnable,
                            MyPreferenceFragment.getPandoraFlashTime(context) * 1000L);
                    break;
            }

        }

    }

    /**
     * Runs the triple-select option from the "app_close_setting" preference. Each value closes the
     * current watch app, starts a given watch app, starts the app chosen for this button, or sends
     * an app broadcast. Unmatched values do nothing.
     */
    public static void tripleSelectAction(Context cont){
        Handler mHandler = new Handler();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cont);
        // The preference is stored as a string and is parsed to an integer here. It defaults to
        // "0", which closes the current watch app.
        int option = Integer.parseInt(sharedPref.getString("app_close_setting", "0"));
        if(option == 0) {
            Log.d(TAG, "Sending Close App on Pebble - Return to watch face");
            PebbleKit.closeAppOnPebble(cont, MyPreferenceFragment.getUUIDOfCurrentApp(cont));
        }else if(option == 1){
            Log.d(TAG, "Sending Close App on Pebble - Launch Glance");
            PebbleKit.startAppOnPebble(cont, MBConstants.GLANCE_UUID);
        }else if(option == 2){
            PebbleKit.startAppOnPebble(cont, MBConstants.PEBBLE_TASKER_UUID);
        }else if(option == 3){
            PebbleKit.startAppOnPebble(cont, MBConstants.CANVAS_UUID);
        }else if(option == 4){
            PebbleKit.startAppOnPebble(cont, MBConstants.FOURSQUARE_UUID);
        }else if(option == MBConstants.CHOOSE_APP_USING_CATAPULT){
            //Choose App Using Catapult:
            try {
                // The UUID string stored for the triple-select button is parsed here. A failure to
                // parse it or start the app is only logged.
                PebbleKit.startAppOnPebble(cont, UUID.fromString(MyPreferenceFragment.getButtonAppUUID(cont, MBConstants.CATA_TRIPLE_SELECT)));
            }catch (Exception e){
                Log.d(TAG, "Problem starting app via Catapult UUID: "+e.toString());
            }
        }else if(option == 6){
            //Pandora Pin
            PebbleKit.startAppOnPebble(cont, MBConstants.PANDORA_UUID);
        }else if(option == 7){
            //Pandora Flash
            PebbleKit.startAppOnPebble(cont, MBConstants.PANDORA_UUID);
            // Relies on resumeMusicBossRunnable having been set by an earlier onReceive. It runs
            // after the configured number of seconds.
            mHandler.postDelayed(resumeMusicBossRunnable, MyPreferenceFragment.getPandoraFlashTime(cont)*1000L);
        }else if(option == 8){
            // Option 8 leaves the action to whatever component receives this broadcast.
            Intent tripleSelectIntent = new Intent("musicboss.TRIPLE_SELECT");
            cont.sendBroadcast(tripleSelectIntent);
        }else if (option == 9){
            //MusicBoss Sports App
            PebbleKit.startAppOnPebble(cont, Constants.SPORTS_UUID);
        }else if (option == 10){
            //MusicBoss Golf App
            PebbleKit.startAppOnPebble(cont, Constants.GOLF_UUID);
        }
    }

    /**
     * Same option scheme as tripleSelectAction, but read through getBackButtonAction and limited
     * to options 0 to 8, with its own button UUID and broadcast.
     */
    public static void backButtonAction(Context cont){
        int option = MyPreferenceFragment.getBackButtonAction(cont);
        Handler mHandler = new Handler();
        if(option == 0) {
            Log.d(TAG, "Sending Close App on Pebble - Return to watch face");
            PebbleKit.closeAppOnPebble(cont, MyPreferenceFragment.getUUIDOfCurrentApp(cont));
        }else if(option == 1){
            Log.d(TAG, "Sending Close App on Pebble - Launch Glance");
            PebbleKit.startAppOnPebble(cont, MBConstants.GLANCE_UUID);
        }else if(option == 2){
            PebbleKit.startAppOnPebble(cont, MBConstants.PEBBLE_TASKER_UUID);
        }else if(option == 3){
            PebbleKit.startAppOnPebble(cont, MBConstants.CANVAS_UUID);
        }else if(option == 4){
            PebbleKit.startAppOnPebble(cont, MBConstants.FOURSQUARE_UUID);
        }else if(option == MBConstants.CHOOSE_APP_USING_CATAPULT){
            //Choose App Using Catapult:
            try {
                PebbleKit.startAppOnPebble(cont, UUID.fromString(MyPreferenceFragment.getButtonAppUUID(cont, MBConstants.CATA_BACK_BUTTON)));
            }catch (Exception e){
                Log.d(TAG, "Problem starting app via Catapult UUID: "+e.toString());
            }
        }else if(option == 6){
            //Pandora Pin
            PebbleKit.startAppOnPebble(cont, MBConstants.PANDORA_UUID);
        }else if(option == 7){
            //Pandora Flash
            PebbleKit.startAppOnPebble(cont, MBConstants.PANDORA_UUID);
            // Same flash timing as the triple-select version: the preference in seconds times
            // 1000L.
            mHandler.postDelayed(resumeMusicBossRunnable, MyPreferenceFragment.getPandoraFlashTime(cont) * 1000L);
        }else if(option == 8){
            Intent backIntent = new Intent("musicboss.BACK_BUTTON");
            cont.sendBroadcast(backIntent);
        }
    }

    /**
     * Opens the phone app recorded as currently responding. It is skipped when the stored name is
     * the dummy-app text, and when the package is not installed.
     */
    private void launchCurrentApp(Context context){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing name defaults to "Sample", and the launch goes ahead if the package is
        // installed.
        if(!mSharedPreferences.getString("current_responding_app_name", "Sample").equals(context.getResources().getString(R.string.dummy_app_text))) {
            String appPkg = mSharedPreferences.getString("current_responding_app_package",
                    "ca.garbenia.musicboss");
            // A missing package defaults to this app's own package.
            if (FileIOService.appInstalledOrNot(context, appPkg)) {
                try {
                    // Any exception from getting or starting the launch intent is turned into a
                    // short toast and a log line.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPkg);
                    context.startActivity(launchIntent);
                } catch (Exception e) {
                    Toast.makeText(context, "This app doesn't seem to want to open from Music Boss, please open it using your launcher", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "Launching app failed: " + e.toString());
                }
            }
        }
    }

    /**
     * Sends play/pause. When the return-after-play preference is on and the responding app is that
     * one package, the current watch app is restarted after 2000 ms.
     */
    public static void playPause(Context context){
        Handler mHandler = new Handler();
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        if (MyPreferenceFragment.getPandoraReturnMbAfterPlay(context)
                && MyPreferenceFragment.getCurrentRespondingAppPackage(context).equals("com.pandora.android")) {
            mHandler.postDelayed(resumeMusicBossRunnable, 2000);
        }
    }

    /**
     * With the replace flag set, long up sends rewind instead of previous. If no app is selected,
     * nothing is sent.
     */
    private void previous(Context context){
        final SharedPreferences mSharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        PInfo userSelectedApp = PreferredAppManager.getUserSelectedApp(context);
        if(userSelectedApp != null) {
            if (userSelectedApp.getReplaceNextPrevWFfwRwd()) {
                MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_REWIND);
                Log.d(TAG, "Rewind");
            } else {
                MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                // For players that need two presses, a second previous follows 1000 ms later on
                // the instance Handler, which onReceive created before dispatch.
                if (userSelectedApp != null && userSelectedApp.getRequiresDoublePrevious()) {
                    mHandler.postDelayed(secondPreviousRunnable, 1000);
                }
            }
        }
    }

    /**
     * Mirrors previous(): fast-forward when the replace flag is set, otherwise next track, and
     * nothing when no app is selected.
     */
    private void next(Context context){
        final SharedPreferences mSharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        PInfo userSelectedApp = PreferredAppManager.getUserSelectedApp(context);
        if(userSelectedApp != null) {
            if (userSelectedApp.getReplaceNextPrevWFfwRwd()) {
                MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                Log.d(TAG, "FFWD");
            } else {
                MediaCommandManager.mediaCommand(context, KeyEvent.KEYCODE_MEDIA_NEXT);
            }
        }
    }

    /**
     * Uses the saved context field, so it only works after onReceive has handled a message from a
     * served watch app.
     */
    public void triggerToastMessage(String m){
        Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
    }

}
