/*
 * Runs as a started background service that feeds media state and album art to a Pebble watch app
 * through PebbleKit, and manages a Google Cast connection. Outgoing dictionaries go through
 * sendCheckedDataToPebbleWithTransactionId, which tags each one with a random transaction id and
 * keeps it in a static list until the watch acks it. A nack resends the message up to a per-type
 * limit, and most messages are held back while an album-art transfer runs. Album art travels as a
 * begin message, then a chain of byte chunks under the fixed id ART_TX_ID where each ack triggers
 * the next chunk, then an end message, after which held-back messages are replayed. Media and
 * play-state updates come from the remote-metadata provider on Android 4.3, from the player
 * broadcasts named by the SPOTIFY_ constants, and from the app's own broadcasts handled by
 * bcReceiver. Most state is static, so the static entry points rely on onCreate having set
 * mContext, serviceHandler and the message list.
 */
package ca.garbenia.musicboss;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class MainService extends Service
{
    private static final String TAG = "MainService";

    /**
     * Control category passed to the MediaRouteSelector in onCreate, so discovery reports only
     * Cast-capable routes.
     */
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    /**
     * Broadcast actions from the player package named by SPOTIFY_PACKAGE; each is registered with
     * bcReceiver in onCreate and handled by its own branch there.
     */
    static final String SPOTIFY_METADATA_CHANGED = "com.spotify.music.metadatachanged";

    static final String SPOTIFY_PLAYBACK_STATE_CHANGED = "com.spotify.music.playbackstatechanged";

    static final String SPOTIFY_QUEUE_CHANGED = "com.spotify.music.queuechanged";

    /**
     * Compared with the current responding app package in the metadata listener to decide whether
     * the provider's duration is multiplied by 1000.
     */
    static final String SPOTIFY_PACKAGE = "com.spotify.music";

    /**
     * Runs positionTrackerRunnable and closeWatchAppRunnable; handleStateChange recreates it if it
     * is null.
     */
    Handler mHandler = new Handler();

    /**
     * Receives launch, close and change-app actions, screen on/off and media commands; it is
     * registered once per filter in onCreate and unregistered in onDestroy.
     */
    ExternalActionReceiver extBCReceiver;

    /**
     * Handles the app's own broadcasts plus the player broadcasts; see bcReceiver.
     */
    private bcReceiver myBroadcastListener;
    // The PebbleKit receivers registered on the application context, unregistered in onDestroy.
    private final ArrayList<BroadcastReceiver> pebbleReceivers = new ArrayList<>();

    static ArrayList<PInfo> mediaReceiverApps;

    /**
     * Base context captured in onCreate; the album-art runnable does nothing while it is null.
     */
    private static Context mContext;

    /**
     * Outgoing watch messages waiting for an ack or nack, oldest first, capped at MAX_QUEUE_SIZE
     * by dropping the oldest entry.
     */
    private static ArrayList<AppMessage> appMessages;

    /**
     * A chunk is sent once plus at most this many resends before the transfer is cancelled.
     */
    private static final Integer MAX_ART_RESENDS = 3;

    /**
     * Fixed transaction id for every art chunk; it lies outside TX_ID_MIN..TX_ID_MAX, so the ack
     * and nack handlers can tell chunks apart from tracked messages.
     */
    private static int ART_TX_ID = 100;

    /**
     * Upper bound of the id range: Random.nextInt(max - min) + min yields 50 to 79, while the ack
     * and nack checks accept up to 80 inclusive.
     */
    private static int TX_ID_MAX = 80;

    private static int TX_ID_MIN = 50;

    /**
     * True from the confirmation of a begin message until the end message or a cancel. While it is
     * set, only progress and app-list messages are sent at once, and other tracked messages wait
     * in appMessages.
     */
    static Boolean imageTransferInProgress = false;

    /**
     * Encoded PNG bytes of the art being transferred; an empty array means there is nothing to
     * send.
     */
    private static byte[] currentAlbumArtImageByteArray = new byte[]{};

    private static PebbleDictionary currentArtChunk = null; //Image chunk data is here

    /**
     * Advanced by chunkSize on each chunk ack, so after the last chunk it can point past the array
     * length.
     */
    private static int indexInAlbumArtImageByteArray = 0; //Always track where we are in the main art byte array.

    /**
     * Largest payload assumed per message. setBufferSize replaces it, and chunkSize follows as 8
     * bytes less, so 126 gives 118 bytes of image per chunk.
     */
    private static int MAX_MESSAGE_SIZE = 126;

    private static Integer chunkSize = MAX_MESSAGE_SIZE - 8;

    /**
     * Reset to 0 for each new chunk. It is set to -1 by cancelCurrentImageTransfer, which makes
     * resendCurrentChunk cancel again instead of resending.
     */
    private static Integer currentArtChunkResends = 0; //Track number of resends for current image chunk we're working on

    /**
     * Copy of the last accepted artwork, compared with sameAs so identical artwork is not sent
     * twice.
     */
    private static Bitmap currentAlbumArt = null;

    /**
     * Retry limits per message type, checked in handleNackedMessage; a message is resent while its
     * retry count is at most its limit.
     */
    private final static Integer NUMBER_OF_RETRIES_DEFAULT = 2;

    private final static Integer NUMBER_OF_RETRIES_MEDIA_INFO = 2;

    private final static Integer NUMBER_OF_RETRIES_ART_BEGIN_END = 2;

    private final static Integer MAX_QUEUE_SIZE = 10;

    /**
     * Each is created once on first use and reused, so removeCallbacks on the shared handler can
     * cancel a pending post before a new one is made; each keeps the context of the call that
     * created it.
     */
    private static Runnable ratingRunnable = null;

    private static Runnable ratingSupportedRunnable = null;

    /**
     * Position in milliseconds reported by the remote-metadata provider.
     */
    private static Long currentPosition = 0L;

    /**
     * Duration in milliseconds; setTrackDuration ignores zero and negative values.
     */
    private static Long trackDuration = 0L;

    /**
     * Holds MBConstants play-state values, with 99 both as the initial unknown value and for any
     * provider state other than paused, stopped or playing.
     */
    private static int currentPlayState = 99;

    /**
     * Last mapped state, so repeated equal states produce no update to the watch.
     */
    private static int oldPlayState = 99;

    /**
     * Simulated position in milliseconds. positionTrackerRunnable advances it while
     * fakeCurrentState is playing, and bcReceiver resets it to 0 when a new duration is reported.
     */
    static int fakeCurrentPosition = 0;

    /**
     * Last duration taken from a NEW_MEDIA_REPORTED broadcast; a different positive value resets
     * fakeCurrentPosition.
     */
    static int fakeDuration = 0;

    /**
     * Stays -1 until a PLAY_STATE_UPDATED broadcast with a non-negative state arrives.
     */
    static int fakeCurrentState = -1;

    /**
     * Previous raw provider state, used to detect the change into PLAYING.
     */
    static PlayState currentRawState = PlayState.PAUSED;

    /**
     * Route that connectToDefaultChromecast selects. It is set from outside, or by onRouteAdded
     * when a route matches the stored default or becomes the default.
     */
    private static MediaRouter.RouteInfo defaultRouteInfo = null;

    /**
     * Cast connection client, built in onRouteSelected and shared through setGoogleApiClient;
     * teardown disconnects it and sets it to null.
     */
    static GoogleApiClient mApiClient = null;

    /**
     * Main handler created in onCreate, or lazily by the static senders, that runs the rating and
     * art-begin runnables; removeCallbacks on it cancels earlier posts.
     */
    private static Handler serviceHandler = null;

    /**
     * Created once and reused, so a new art request can remove the still-pending post and restart
     * its delay.
     */
    private static Runnable sendAlbumArtBeginMessageRunnable = null;

    ///*GOOGLE CAST STUFF *////
    private static CastDevice mSelectedDevice;

    private MediaRouter mMediaRouter;

    private MediaRouteSelector mMediaRouteSelector;

    private MediaRouter.Callback mMediaRouterCallback;

    /**
     * Display names kept index-parallel with mRouteInfos, so onRouteRemoved removes the same index
     * from both.
     */
    private ArrayList<String> mRouteNames = new ArrayList<>();

    private final ArrayList<MediaRouter.RouteInfo> mRouteInfos = new ArrayList<MediaRouter.RouteInfo>();

    /**
     * Built in onCreate. It forwards Cast status and volume changes to the watch and tears
     * everything down when the Cast application disconnects.
     */
    Cast.Listener mCastClientListener = null;

    ChromeCastConnectionFailedListener mChromeCastConnectionFailedListener = null;

    ChromeCastConnectionCallbacks mChromeCastConnectionCallbacks = null;

    ///*GOOGLE CAST STUFF (END)*////
    static RemoteMetadataProvider mProvider;

    /**
     * Target art size for the next encode; it stays 144x102 until setRequestedWatchImageResolution
     * changes it.
     */
    private static Integer watchImageWidth = 144;

    private static Integer watchImageHeight = 102;

    public static void setDefaultChromecastDeviceRoute(MediaRouter.RouteInfo routeInfo)
    {
        defaultRouteInfo = routeInfo;
    }

    public static void setGoogleApiClient(GoogleApiClient googleApiClient)
    {
        mApiClient = googleApiClient;
    }

    public static void setSelectedDevice(CastDevice castDevice)
    {
        mSelectedDevice = castDevice;
    }

    /**
     * Changes the chunk size for every later chunk and for every later index step; for example,
     * 200 gives a chunkSize of 192.
     */
    public static void setBufferSize(Integer buffSize)
    {
        MAX_MESSAGE_SIZE = buffSize;
        chunkSize = MAX_MESSAGE_SIZE - 8;
    }

    /**
     * Read only when the art-begin runnable next encodes the image.
     */
    public static void setRequestedWatchImageResolution(Integer watchImageWidth, Integer watchImageHeight)
    {
        MainService.watchImageWidth = watchImageWidth;
        MainService.watchImageHeight = watchImageHeight;
    }

    public MainService()
    {

    }

    /**
     * Returns null, so the service cannot be bound and can only be started.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    /**
     * Sets the shared handler and context first, because the static senders and the art runnable
     * use them. It then applies one-time preference defaults and registers the PebbleKit handlers
     * and the broadcast receivers. Last it sets up the Android 4.3 metadata provider and the Cast
     * routing objects; discovery itself starts later in onStartCommand.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        serviceHandler = new Handler();
        mContext = getBaseContext();
        Log.d(TAG, "Starting External Action Service, will now register receivers");
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //We make the default netflix settings based on SDK version. Lollipop and higher get special controls.
        if (!mSharedPreferences.getBoolean("special_netflix_controls_first", false))
        {
            // The flag written just below makes this run only once, so later changes the user
            // makes are not overwritten.
            MyPreferenceFragment.setNetflixSpecialControls(getApplicationContext(), FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.LOLLIPOP));
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.putBoolean("special_netflix_controls_first", true);
            edit.apply();
        }

        //Set up default UUID
        if (!mSharedPreferences.getBoolean("uuid_first_launch_set", false))
        {
            // Sets the watch app UUID to MUSIC_BOSS_APP_UUID once, guarded the same way; every
            // PebbleKit call in this class reads it back through getUUIDOfCurrentApp.
            MyPreferenceFragment.setUUIDOfCurrentApp(getApplicationContext(), PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID);
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.putBoolean("uuid_first_launch_set", true);
            edit.apply();
        }

        // Replaces any list a static sender built lazily before the service started, which drops
        // whatever that list held.
        appMessages = new ArrayList<>();

        // The ack and nack receivers filter on the UUID read at this moment, so a later change of
        // the current app does not change which app's acks reach them.
        pebbleReceivers.add(PebbleKit.registerReceivedAckHandler(getApplicationContext(), new PebbleKit.PebbleAckReceiver(MyPreferenceFragment.getUUIDOfCurrentApp(getApplicationContext())) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                handleAckedMessage(context, transactionId);
            }
        }));

        pebbleReceivers.add(PebbleKit.registerReceivedNackHandler(getApplicationContext(), new PebbleKit.PebbleNackReceiver(MyPreferenceFragment.getUUIDOfCurrentApp(getApplicationContext())) {
            @Override
            public void receiveNack(Context context, int transactionId) {
                handleNackedMessage(context, transactionId);
            }
        }));

        // Both connect and disconnect clear the tracked messages, so retries never span a
        // reconnection.
        pebbleReceivers.add(PebbleKit.registerPebbleDisconnectedReceiver(getApplicationContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                flushAppMessageQueue();
            }
        }));

        pebbleReceivers.add(PebbleKit.registerPebbleConnectedReceiver(getApplicationContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                flushAppMessageQueue();
            }
        }));

        // Each action gets its own filter and its own registration of the same receiver; the
        // single unregisterReceiver call in onDestroy removes all of them.
        IntentFilter localActionIntentFilter = new IntentFilter(ExternalActionReceiver.launchWatchAppAction);
        IntentFilter localActionCloseIntentFilter = new IntentFilter(ExternalActionReceiver.closeWatchAppAction);
        IntentFilter localActionChangeAppFilter = new IntentFilter(ExternalActionReceiver.changeApp);
        IntentFilter localActionScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        IntentFilter localActionScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        IntentFilter localActionMediaCommandFilter = new IntentFilter("ca.garbenia.musicboss.MEDIA_COMMAND");

        //Broadcast receiver for watch app launch/close/change, screen and media command actions
        extBCReceiver = new ExternalActionReceiver();
        this.registerReceiver(extBCReceiver, localActionIntentFilter);
        this.registerReceiver(extBCReceiver, localActionCloseIntentFilter);
        this.registerReceiver(extBCReceiver, localActionChangeAppFilter);
        this.registerReceiver(extBCReceiver, localActionScreenOn);
        this.registerReceiver(extBCReceiver, localActionScreenOff);
        this.registerReceiver(extBCReceiver, localActionMediaCommandFilter);

        myBroadcastListener = new bcReceiver();

        // Each of these is a separate registration of the same bcReceiver instance, which tells
        // the actions apart by the action string.
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.NEW_MEDIA_REPORTED"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.PLAY_STATE_UPDATED"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.CONNECT_TO_DEFAULT_CHROMECAST"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.DISCONNECT_FROM_DEFAULT_CHROMECAST"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.SEND_RATING_SUPPORTED"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.SEND_BEGIN_APPMSG"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.SEND_DATA_APPMSG"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.SHOW_LAUNCH_WATCH_APP"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.LAUNCH_WATCH_APP"));
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musictime.MUSIC_TIME_APP_MESSAGE_QUEUE_FLUSH"));

        //Handle Spotify
        this.registerReceiver(myBroadcastListener, new IntentFilter(SPOTIFY_METADATA_CHANGED));

        this.registerReceiver(myBroadcastListener, new IntentFilter(SPOTIFY_PLAYBACK_STATE_CHANGED));

        this.registerReceiver(myBroadcastListener, new IntentFilter(SPOTIFY_QUEUE_CHANGED));

        // Only API 18 (at least JELLY_BEAN_MR2, below KITKAT) uses the remote-metadata provider.
        // Any failure while setting it up is logged, and the service runs without its listeners.
        if (FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) && !FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT))
        {
            try
            {
                mProvider = RemoteMetadataProvider.getInstance(getApplicationContext());
                mProvider.acquireRemoteControls(MBConstants.ART_DIMENSIONS, MBConstants.ART_DIMENSIONS);

                mProvider.setOnMetadataChangeListener(new OnMetadataChangeListener()
                {
                    @Override
                    public void onMetadataChanged(String artist, String title, String album, String albumArtist, long duration)
                    {
                        // For the SPOTIFY_PACKAGE app, the reported duration is treated as seconds
                        // and stored in milliseconds; for example, 215 becomes 215000.
                        if (MyPreferenceFragment.getCurrentRespondingAppPackage(getApplicationContext()).equals(SPOTIFY_PACKAGE))
                        {
                            setTrackDuration(duration * 1000);
                        }
                        // Broadcasts the raw duration only if it is positive and differs from
                        // trackDuration; bcReceiver then resets the simulated position.
                        reportNewMediaDuration(getBaseContext(), duration);

                        // Text fields are forwarded only when the current app opts into
                        // lock-screen capture. Nulls become empty strings, and a missing or empty
                        // artist falls back to albumArtist.
                        if (MyPreferenceFragment.getCurrentAppCaptureLockScreenMediaData(getBaseContext()))
                        {
                            String artistCasted = "";
                            String titleCasted = "";
                            String albumCasted = "";
                            if (artist != null)
                            {
                                artistCasted = artist;
                            }

                            if (artistCasted.equals("") && albumArtist != null)
                            {
                                artistCasted = albumArtist;
                            }
                            if (title != null)
                            {
                                titleCasted = title;
                            }
                            if (album != null)
                            {
                                albumCasted = album;
                            }
                            NotificationTextHandler.sendMediaDataUpdate(getBaseContext(), artistCasted, titleCasted, albumCasted);
                        }
                    }
                });

                mProvider.setOnPlaybackStateChangeListener(new OnPlaybackStateChangeListener()
                {
                    @Override
                    public void onPlaybackStateChanged(PlayState playState, long currentPositionMillis, float playbackSpeed)
                    {
                        setCurrentPosition(currentPositionMillis);

                        // Checked before currentRawState is updated below, so the watch app
                        // launches only on a change into PLAYING and not on repeated PLAYING
                        // callbacks.
                        if (!currentRawState.equals(playState) && playState.equals(PlayState.PLAYING) && MyPreferenceFragment.getLaunchWhenMediaStarts(getBaseContext()))
                        {
                            PebbleDisplayManager.startWatchApp(getBaseContext());
                        }

                        setCurrentPlayState(playState);
                        currentRawState = playState;
                    }
                });

                mProvider.setOnArtworkChangeListener(new OnArtworkChangeListener()
                {
                    @Override
                    public void onArtworkChanged(Bitmap bitmap)
                    {
                        // Artwork is accepted only when it is non-null and not pixel-equal to
                        // currentAlbumArt, so a repeated callback with the same image starts no
                        // new transfer.
                        if (bitmap != null && !bitmap.sameAs(currentAlbumArt))
                        {
                            setCurrentAlbumArt(bitmap);
                            sendAlbumArtBeginMessage(getApplicationContext(), "mProvider.setOnArtworkChangeListener");
                        }
                        else
                        {
                            Log.e(TAG, "Received bitmap is null");
                        }
                    }
                });
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error getting instance of remote metadata provider");
            }
        }

        mRouteNames = new ArrayList<>();
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());

        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CATEGORY_CAST)
                .build();

        // Only created here; onStartCommand attaches it to the router, and only when some app
        // wants automatic Cast connection.
        mMediaRouterCallback = new MyMediaRouterCallback();

        mChromeCastConnectionFailedListener = new ChromeCastConnectionFailedListener();
        mChromeCastConnectionCallbacks = new ChromeCastConnectionCallbacks();

        mCastClientListener = new Cast.Listener()
        {
            @Override
            public void onApplicationStatusChanged()
            {
                PebbleDisplayManager.sendChromeCastConnectionStatus(MainService.this);
            }

            @Override
            public void onVolumeChanged()
            {
                if (mApiClient != null)
                {
                    PebbleDisplayManager.chromeCastVolumeChanged(MainService.this, mApiClient);
                }
            }

            @Override
            public void onApplicationDisconnected(int errorCode)
            {
                // Any disconnect of the Cast application drops the whole client through teardown.
                teardown();
            }
        };
    }

    /**
     * Drops every tracked message without sending it, so later acks or nacks for those messages
     * find no entry and are ignored. Called on watch connect and disconnect and on the queue-flush
     * broadcast; an exception, such as from a list not yet created, is swallowed.
     */
    protected static void flushAppMessageQueue()
    {
        Log.e(TAG, "Flushing AppMessageQueue");
        try
        {
            appMessages.clear();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Selecting the route makes MediaRouter call onRouteSelected, which builds and connects the
     * Cast client; nothing happens if no default route is known.
     */
    private void connectToDefaultChromecast()
    {
        try
        {
            if (defaultRouteInfo != null)
            {
                mMediaRouter.selectRoute(defaultRouteInfo);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error auto connecting to default chromecast device.");
            e.printStackTrace();
        }
    }

    /**
     * Searches the discovered routes in order for the id stored as the default and returns the
     * first match, or null if that route has not been discovered.
     */
    private MediaRouter.RouteInfo getDefaultRouteInfo()
    {
        for (int i = 0; i < mRouteInfos.size(); i++)
        {
            if (mRouteInfos.get(i).getId().equals(PreferenceActivity.getDefaultChromeCastDeviceId(this)))
            {
                return mRouteInfos.get(i);
            }
        }
        return null;
    }

    /**
     * Switches back to the router's default route only if the Cast route is selected, and that
     * switch leads to onRouteUnselected and teardown. A null defaultRouteInfo or mSelectedDevice
     * throws into the catch, which skips the toast and the status update.
     */
    private void disconnectFromDefaultChromecast()
    {
        try
        {
            if (defaultRouteInfo.isSelected())
            {
                mMediaRouter.getDefaultRoute().select();
            }
            BaseActivity.triggerToastMessage(this, "Music Boss disconnected from: " + mSelectedDevice.getFriendlyName());
            PebbleDisplayManager.sendChromeCastConnectionStatus(this);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error disconnecting mApiClient from default chromecast device.");
        }
    }

    /**
     * Tags the dictionary with a random id from TX_ID_MIN to TX_ID_MAX - 1 and tracks it in
     * appMessages, so handleAckedMessage can drop it and handleNackedMessage can resend it. Two
     * pending messages can draw the same id; acks and nacks then match the earlier entry.
     */
    public static void sendCheckedDataToPebbleWithTransactionId(Context context, PebbleDictionary data, int messageType /* Used for retries and limiting how many */)
    {
        // Creates the list when this is called before onCreate has run.
        if (appMessages == null)
        {
            appMessages = new ArrayList<>();
            Log.e(TAG, "appMessages Null, creating it");
        }

        int min = TX_ID_MIN;
        int max = TX_ID_MAX;
        Random r = new Random();
        int transactionId = r.nextInt(max - min) + min;
        AppMessage message = new AppMessage(data, transactionId, messageType);

        //Lets make sure we don't make the queue too big
        if (appMessages.size() + 1 > MAX_QUEUE_SIZE)
        {
            // At the cap of 10, the oldest entry is dropped: with 10 tracked, a new message evicts
            // index 0 and the list stays at 10. The evicted message is never retried.
            try
            {
                appMessages.remove(0);
            }
            catch (Exception e)
            {
                flushAppMessageQueue();
            }
        }
        // Added even when it is not sent now, so processAppMessageQueue can send it after an image
        // transfer ends.
        appMessages.add(message);

        //If an image transfer is not active data can be sent or
        //If an image transfer is active and the message type is 6 or 4 then we can also send (otherwise image transfer is messed up)
        if (!imageTransferInProgress || (imageTransferInProgress && message.getMessageType() == AppMessage.TYPE_MEDIA_PROGRESS) || message.getMessageType() == AppMessage.TYPE_APP_LIST)
        {
            Log.d(TAG, "Sending new AppMessage: List size:" + String.valueOf(appMessages.size()) + " ID: " + String.valueOf(message.getTransactionId()) + " MSG Type:" + String.valueOf(message.getMessageType()));
            PebbleKit.sendDataToPebbleWithTransactionId(context, MyPreferenceFragment.getUUIDOfCurrentApp(context), message.getDictionary(), message.getTransactionId());
        }
    }

    /**
     * Builds one debug log line listing every tracked id with its type.
     */
    private static void spitAppMessages()
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < appMessages.size(); i++)
        {
            if (i == 0)
            {
                s.append("List Contains: ");
            }
            try
            {
                s.append(String.valueOf(appMessages.get(i).getTransactionId())).append(" type: " + String.valueOf(appMessages.get(i).getMessageType()));
                s.append(" / ");
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error displaying app message Id");
            }
        }
        Log.d(TAG, s.toString());
    }

    /**
     * A chunk nack goes to resendCurrentChunk. A tracked message is resent under the same id until
     * its retry count passes its type's limit, and is then removed. Nacks that arrive during an
     * image transfer, or whose id is outside the range, are ignored.
     */
    protected void handleNackedMessage(Context context, int transactionId)
    {
        if (transactionId == ART_TX_ID)
        {
            resendCurrentChunk(context);
        }
        else
        {
            if (!imageTransferInProgress && transactionId >= TX_ID_MIN && transactionId <= TX_ID_MAX)
            {
                Log.e(TAG, "Received nack for transaction " + transactionId + "\n-------------");
                for (int i = 0; i < appMessages.size(); i++)
                {
                    try
                    {
                        if (appMessages.get(i).getTransactionId() == transactionId)
                        {
                            //Go by message type for # of retries
                            int numRetries;
                            int type = appMessages.get(i).getMessageType();
                            switch (type)
                            {
                                case AppMessage.TYPE_MEDIA_DATA_UPDATE:
                                    numRetries = NUMBER_OF_RETRIES_MEDIA_INFO;
                                    break;
                                case AppMessage.TYPE_ALBUM_ART_BEGIN:
                                case AppMessage.TYPE_ALBUM_ART_END:
                                    numRetries = NUMBER_OF_RETRIES_ART_BEGIN_END;
                                    break;
                                default:
                                    numRetries = NUMBER_OF_RETRIES_DEFAULT;
                            }

                            // The count increases after each resend, so the entry is removed on
                            // the first nack that arrives after the limit has been passed.
                            if (appMessages.get(i).getRetryCount() <= numRetries)
                            {
                                Log.d(TAG, "Received NACK: Trans: " + transactionId + " MSG Type: " + String.valueOf(appMessages.get(i).getMessageType() + " **********"));
                                PebbleKit.sendDataToPebbleWithTransactionId(context, MyPreferenceFragment.getUUIDOfCurrentApp(getApplicationContext()), appMessages.get(i).getDictionary(), appMessages.get(i).getTransactionId());
                                appMessages.get(i).incrementRetryCount();
                            }
                            else
                            {
                                Log.e(TAG, transactionId + " has exceeded retries, deleting from list.\n-------------");
                                appMessages.remove(i);
                                Log.e(TAG, "Item removed/AppMessage tracker list size: " + String.valueOf(appMessages.size()));
                            }
                            // Returns on the first match, so only one entry per id is handled.
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                Log.e(TAG, transactionId + " not found in list of tracked messages");
            }
        }
    }

    /**
     * A chunk ack moves the index by chunkSize and sends the next chunk, so art flows one chunk
     * per round trip. An ack for a tracked id removes the first matching entry, but only outside
     * an image transfer; entries acked during a transfer stay listed and can be sent again by
     * processAppMessageQueue.
     */
    protected void handleAckedMessage(Context context, int transactionId)
    {
        if (transactionId == ART_TX_ID)
        {
            indexInAlbumArtImageByteArray += chunkSize;
            transferNextArtChunk(context);
        }
        else
        {
            if (transactionId >= TX_ID_MIN && transactionId <= TX_ID_MAX && !imageTransferInProgress)
            {
                for (int i = 0; i < appMessages.size(); i++)
                {
                    try
                    {
                        if (appMessages.get(i).getTransactionId() == transactionId)
                        {
                            appMessages.remove(i);
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Replays the queue 2000 ms later on a new Handler, which is tied to the looper of the calling
     * thread, so the caller must run on a thread that has one.
     */
    private static void processAppMessagesHeldBackByImageTransfer(final Context context)
    {
        //Delay processing of the held back messages
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                processAppMessageQueue(context);
            }
        }, 2000);
    }

    /**
     * Sends every remaining tracked message except progress and album-art ones, which are removed
     * instead. It then sends a fresh progress update for the current play state. Messages sent
     * here keep their ids and stay tracked until they are acked.
     */
    private static void processAppMessageQueue(Context context)
    {
        //After image transfer make sure messages didn't get backed up while sending was on hold
        if (appMessages != null && appMessages.size() != 0)
        {
            for (int i = 0; i < appMessages.size(); i++)
            {
                try
                {
                    if (appMessages.get(i).getMessageType() != AppMessage.TYPE_MEDIA_PROGRESS && appMessages.get(i).getMessageType() != AppMessage.TYPE_ALBUM_ART_BEGIN && appMessages.get(i).getMessageType() != AppMessage.TYPE_ALBUM_ART_DATA && appMessages.get(i).getMessageType() != AppMessage.TYPE_ALBUM_ART_END)
                    {
                        PebbleKit.sendDataToPebbleWithTransactionId(context, MyPreferenceFragment.getUUIDOfCurrentApp(context), appMessages.get(i).getDictionary(), appMessages.get(i).getTransactionId());
                    }
                    else
                    {
                        appMessages.remove(i--); //Remove these; the next one moves to i
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error processing app message queue item");
                }
            }

            PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(context, PebbleDisplayManager.getCurrentPlayState(context, false), false, 0);
        }
    }

    /**
     * The broadcast is limited to this app's package, and bcReceiver treats it as a new track; a
     * zero, negative or unchanged duration sends nothing.
     */
    protected static void reportNewMediaDuration(Context context, Long duration)
    {
        if (!duration.equals(trackDuration) && duration > 0)
        {
            Intent i = new Intent("ca.garbenia.musicboss.NEW_MEDIA_REPORTED");
            i.setPackage("ca.garbenia.musicboss");
            i.putExtra("track_duration", duration.intValue());
            context.sendBroadcast(i);
        }
    }

    /**
     * Maps PAUSED and STOPPED to paused, PLAYING to playing, and any other state to 99. It sends a
     * progress update only when the mapped value differs from the last one, so two PLAYING
     * callbacks in a row send once.
     */
    private void setCurrentPlayState(PlayState playState)
    {
        if (playState.equals(PlayState.PAUSED) || playState.equals(PlayState.STOPPED))
        {
            currentPlayState = MBConstants.PLAYSTATE_0_PAUSED;
        }
        else if (playState.equals(PlayState.PLAYING))
        {
            currentPlayState = MBConstants.PLAYSTATE_1_PLAYING;
        }
        else
        {
            currentPlayState = 99;
        }

        if (oldPlayState != currentPlayState)
        {
            PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(getBaseContext(), currentPlayState, false, 0);
            Log.i(TAG, "Android 4.3 Remote Control: set current state: " + String.valueOf(currentPlayState));
        }
        else
        {
            Log.i(TAG, "Android 4.3 Remote Control: Play state is still the same not sending update " + String.valueOf(currentPlayState));
        }
        oldPlayState = currentPlayState;
    }

    /**
     * Uses the same change detection as setCurrentPlayState but works from a playing flag, and it
     * also sends a play/pause status before the progress update. Both setters share oldPlayState,
     * so each suppresses the other's duplicates.
     */
    private void setSpotifyCurrentPlayState(Boolean isPlaying)
    {
        if (!isPlaying)
        {
            currentPlayState = MBConstants.PLAYSTATE_0_PAUSED;
        }
        else
        {
            currentPlayState = MBConstants.PLAYSTATE_1_PLAYING;
        }

        if (oldPlayState != currentPlayState)
        {
            oldPlayState = currentPlayState;
            PebbleDisplayManager.sendPlayPauseStatusToWatchApp(getBaseContext(), true, currentPlayState);
            PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(getBaseContext(), currentPlayState, false, 0);
        }
    }

    /**
     * Unregisters each receiver on the context it was registered with: the service for the two
     * broadcast receivers, and the application context for the PebbleKit ones.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG, "Service Destroyed: Unregistering receivers");

        try
        {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
        catch (Exception e)
        {

        }

        unregisterReceiver(extBCReceiver);
        unregisterReceiver(myBroadcastListener);
        for (BroadcastReceiver receiver : pebbleReceivers)
        {
            getApplicationContext().unregisterReceiver(receiver);
        }
    }

    /**
     * Cast discovery, and with it onRouteAdded and the automatic default, runs only when
     * FileIOService reports an app with automatic Cast connection.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "Service is running");
        if (FileIOService.haveAppsWithAutoChromecastConnection(getApplicationContext()))
        {
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static RemoteMetadataProvider getRemoteMediaProvider()
    {
        return mProvider;
    }

    /**
     * Re-acquires remote controls on the existing provider; when the provider was never created,
     * the call throws and only a log line results.
     */
    public static void refreshRemoteMetadataProvider(Context context)
    {
        try
        {
            mProvider.acquireRemoteControls();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error getting instance of remote metadata provider");
        }
    }

    /**
     * Playing restarts the one-second position ticker and cancels any pending close. Other states
     * schedule a close after the configured delay in seconds, so 30 gives 30000 ms; a delay of 0
     * or less leaves earlier schedules as they were.
     */
    private void handleStateChange(int state)
    {
        if (mHandler == null)
        {
            mHandler = new Handler();
        }

        if (state == MBConstants.PLAYSTATE_1_PLAYING)
        {
            mHandler.removeCallbacks(positionTrackerRunnable);
            mHandler.postDelayed(positionTrackerRunnable, 1000);

            mHandler.removeCallbacks(closeWatchAppRunnable);
        }
        else
        {
            int delay = MyPreferenceFragment.getCloseWhenMediaPausedOption(getApplicationContext());
            //If closing isn't disabled.
            if (delay > 0)
            {
                mHandler.removeCallbacks(closeWatchAppRunnable);
                mHandler.postDelayed(closeWatchAppRunnable, delay * 1000);
            }
        }
    }

    /**
     * Integer division truncates; for example, 61999 ms gives 61.
     */
    public static int getFakeCurrentPositionSeconds()
    {
        return fakeCurrentPosition / 1000;
    }

    public static int getCurrentPositionSec()
    {
        long currentPosSec = (currentPosition / 1000);
        return (int) currentPosSec;
    }

    public void setCurrentPosition(Long pos)
    {
        currentPosition = pos;
    }

    /**
     * Truncates to whole seconds before the cast to int.
     */
    public static int getTrackDurationSeconds()
    {
        long durationSec = (trackDuration / 1000);
        return (int) durationSec;
    }

    public void setTrackDuration(Long duration)
    {
        if (duration > 0)
        {
            trackDuration = duration;
        }
    }

    public static int getCurrentPlayState()
    {
        return currentPlayState;
    }

    /**
     * Sends PLAY_STATE_UPDATED, which bcReceiver turns into ticker and close-timer handling;
     * negative states are ignored there.
     */
    public static void sendUpdatedPlayState(Context context, int state)
    {
        Intent i = new Intent("ca.garbenia.musicboss.PLAY_STATE_UPDATED");
        i.putExtra("state", state);
        context.sendBroadcast(i);
    }

    /**
     * Counts simulated playback time: each run adds 1000 ms and reschedules itself while
     * fakeCurrentState is playing, and it stops simply by not rescheduling once it is not.
     */
    Runnable positionTrackerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (fakeCurrentState == MBConstants.PLAYSTATE_1_PLAYING)
            {
                fakeCurrentPosition += 1000;
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 1000);
                if (MyPreferenceFragment.getCurrentAppSimulatePosition(getBaseContext()))
                {
                }
            }
        }
    };

    // Closes the watch app when closing on pause is enabled
    Runnable closeWatchAppRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The option is read again at run time, so turning closing off after a close was
            // scheduled prevents the close.
            int delay = MyPreferenceFragment.getCloseWhenMediaPausedOption(getApplicationContext());
            if (delay > 0)
            {
                PebbleKit.closeAppOnPebble(getApplicationContext(), MyPreferenceFragment.getUUIDOfCurrentApp(getApplicationContext()));
            }
        }
    };

    /**
     * Resets all Cast state and tells MainActivity and the watch. It is called on route unselect,
     * connection failure, Cast application disconnect, or an exception while selecting. The volume
     * refresh is delayed 2000 ms and sends -1 values.
     */
    private void teardown()
    {
        Log.d(TAG, "*****Chromecast: Tearing down********");
        if (mApiClient != null)
        {
            if (mApiClient.isConnected())
            {
                mApiClient.disconnect();
            }
            mApiClient = null;
            MainActivity.setGoogleApiClient(null);
        }
        mSelectedDevice = null;
        MainActivity.setSelectedChromecastDevice(null);
        PebbleDisplayManager.sendChromeCastConnectionStatus(this);

        //Disconnected need to reflect on screen
        Handler mHandler = new Handler();
        Runnable volUpdateRunnable = new Runnable()
        {
            public void run()
            {
                VolumeService.sendVolumeUpdateToPebble(MainService.this, false, -1);
                VolumeService.watchAppVolumeUpdate(MainService.this, false, (byte) -1, true);
            }
        };
        mHandler.postDelayed(volUpdateRunnable, 2000);
    }

    /**
     * Coalesces calls: removing the pending runnable first means a burst of calls sends one
     * rating. shouldDelay waits MBConstants.RATING_RUNNABLE_DELAY. The rating is sent only when
     * the current app supports rating and the SDK is KitKat or higher.
     */
    public static void sendCurrentSongRating(final Context context, Boolean shouldDelay)
    {
        // One handler for every call, so a later call removes what an earlier one posted.
        if (serviceHandler == null)
        {
            serviceHandler = new Handler();
        }
        Handler mHandler = serviceHandler;

        if (ratingRunnable == null)
        {
            ratingRunnable = new Runnable()
            {
                public void run()
                {
                    Log.i(TAG, "sendCurrentSongRating runnable called");
                    if (MyPreferenceFragment.getCurrentAppSupportsRating(context) && FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT))
                    {
                        PebbleDictionary data = new PebbleDictionary();
                        data.addInt8(PebbleWatchappReceiver.CURRENT_SONG_RATING_KEY, NLService.getCurrentSongRating().byteValue());
                        sendCheckedDataToPebbleWithTransactionId(context, data, AppMessage.TYPE_SEND_SONG_RATING);
                    }
                }
            };
        }

        mHandler.removeCallbacks(ratingRunnable);

        if (shouldDelay)
        {
            mHandler.postDelayed(ratingRunnable, MBConstants.RATING_RUNNABLE_DELAY);
        }
        else
        {
            mHandler.post(ratingRunnable);
        }
    }

    /**
     * Sends RATING_KEY 1 with the current rating when rating is supported, and otherwise
     * RATING_KEY 0 alone. A pending post is replaced the same way as in sendCurrentSongRating.
     */
    public static void sendRatingSupportedCommand(final Context context, Boolean shouldDelay)
    {
        Log.i(TAG, "sendRatingSupportedCommand called");
        if (serviceHandler == null)
        {
            serviceHandler = new Handler();
        }
        Handler mHandler = serviceHandler;

        if (ratingSupportedRunnable == null)
        {
            ratingSupportedRunnable = new Runnable()
            {
                public void run()
                {
                    PebbleDictionary data = new PebbleDictionary();
                    if (MyPreferenceFragment.getCurrentAppSupportsRating(context) && FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT))
                    {
                        data.addInt8(PebbleWatchappReceiver.RATING_KEY, (byte) 1);
                        data.addInt8(PebbleWatchappReceiver.CURRENT_SONG_RATING_KEY, NLService.getCurrentSongRating().byteValue());
                    }
                    else
                    {
                        data.addInt8(PebbleWatchappReceiver.RATING_KEY, (byte) 0);
                    }
                    sendCheckedDataToPebbleWithTransactionId(context, data, AppMessage.TYPE_RATING_SUPPORTED_AND_CURRENT_SONG_RATING);
                }
            };
        }

        mHandler.removeCallbacks(ratingSupportedRunnable);

        if (shouldDelay)
        {
            mHandler.postDelayed(ratingSupportedRunnable, MBConstants.RATING_SUPPORTED_RUNNABLE_DELAY);
        }
        else
        {
            mHandler.post(ratingSupportedRunnable);
        }
    }

    /**
     * Resets every transfer variable. With resends at -1, a later chunk nack cancels again instead
     * of resending, and a late chunk ack finds an empty array and sends nothing.
     */
    protected static void cancelCurrentImageTransfer()
    {
        currentAlbumArtImageByteArray = new byte[]{};
        indexInAlbumArtImageByteArray = 0;
        currentArtChunkResends = -1;
        currentArtChunk = null;
        imageTransferInProgress = false;
        Log.e("IMAGESEND", "Cancelled Image Transfer...");
    }

    /**
     * Debounces art sends: it removes any pending begin runnable, cancels a running transfer,
     * replays held messages, and posts the begin runnable after 1500 ms, or 2000 ms when a
     * transfer was cut off. The runnable encodes the art and loads the PNG bytes; when they are at
     * most 30000 bytes and art sending is on, it sends NETDL_BEGIN with the byte length. Chunks
     * start only later, through beginConfirmedSendAlbumArtToWatch.
     */
    public static void sendAlbumArtBeginMessage(final Context context, String caller)
    {
        //This method prepares the NETDOWNLOAD_BEGIN message for sending to the pebble
        Log.i("IMAGESEND", "&&**sendAlbumArtBeginMessage: " + caller);
        int sendDelay = 1500;

        if (sendAlbumArtBeginMessageRunnable == null)
        {
            sendAlbumArtBeginMessageRunnable = new Runnable()
            {
                public void run()
                {
                    if (mContext != null)
                    {
                        NotificationPost.postDebuggingHelperNotification(mContext);
                        try
                        {
                            int requestedWidth;
                            int requestedHeight;

                            //We don't want to scale the image for standard version of Music Boss so we limit it here
                            if (MyPreferenceFragment.getUUIDOfCurrentApp(context).equals(PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID) && MyPreferenceFragment.getStoredWatchAppVersion(context) <= 64)
                            {
                                // For MUSIC_BOSS_APP_UUID with a stored version of 64 or lower,
                                // only a width of 180 is honoured, at half height (180x90); any
                                // other width falls back to 144x102.
                                if (watchImageWidth == 180)
                                {
                                    requestedWidth = watchImageWidth;
                                    requestedHeight = watchImageWidth / 2;
                                }
                                else
                                {
                                    requestedWidth = 144;
                                    requestedHeight = 102;
                                }
                            }
                            else
                            {
                                requestedWidth = watchImageWidth;
                                requestedHeight = watchImageHeight;
                            }

                            Log.i("IMAGESEND", "Encoding image to: " + String.valueOf(requestedWidth) + "x" + String.valueOf(requestedHeight));
                            FileIOService.encodeCurrentAlbumArtPNG(context, requestedWidth, requestedHeight);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        try
                        {
                            // If loading fails, the previous bytes stay in
                            // currentAlbumArtImageByteArray, and the size check below applies to
                            // them.
                            currentAlbumArtImageByteArray = FileIOService.getEncodedPNGImageBytes(mContext);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("IMAGESEND", "Couldn't load encoded image bytes");
                        }
                        if (currentAlbumArtImageByteArray.length > 30000)
                        {
                            Log.e("IMAGESEND", "ALBUM ART IS TOO BIG, NOT SENDING IT.");
                        }
                        else
                        {
                            //check if the user has disabled art on the watch before sending data
                            if (MyPreferenceFragment.getSendArt(mContext))
                            {
                                PebbleDictionary data = new PebbleDictionary();
                                Log.i("IMAGESEND", "Sending NETDL_BEGIN for album art size: " + String.valueOf(currentAlbumArtImageByteArray.length));
                                data.addUint32(PebbleWatchappReceiver.NETDL_BEGIN, currentAlbumArtImageByteArray.length);
                                sendCheckedDataToPebbleWithTransactionId(mContext, data, AppMessage.TYPE_ALBUM_ART_BEGIN);
                            }
                        }
                    }
                }
            };
        }
        if (sendAlbumArtBeginMessageRunnable != null)
        {
            try
            {
                if (serviceHandler != null)
                {
                    serviceHandler.removeCallbacks(sendAlbumArtBeginMessageRunnable);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        PebbleDisplayManager.sendCurrentDominantColour(context, null);

        if (imageTransferInProgress)
        {
            cancelCurrentImageTransfer();
            sendDelay = 2000;
        }

        //After image transfer stuff make sure messages didn't get backed up while sending was on hold
        processAppMessageQueue(context);

        if (serviceHandler == null)
        {
            serviceHandler = new Handler();
        }

        //Delay image sending
        try
        {

            serviceHandler.postDelayed(sendAlbumArtBeginMessageRunnable, sendDelay);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the in-progress flag first so that new tracked messages are held back, then starts at
     * offset 0; a second confirmation during a transfer is ignored.
     */
    public static void beginConfirmedSendAlbumArtToWatch(Context context)
    {
        //The watch confirmed the begin message, start sending the image chunks
        if (!imageTransferInProgress)
        {
            imageTransferInProgress = true;

            if (currentAlbumArtImageByteArray.length > 1)
            {
                indexInAlbumArtImageByteArray = 0;
                transferNextArtChunk(context);
            }
        }
        else
        {
            Log.i("IMAGESEND", "IMAGE TRANSFER already in progress...not sending new image.");
        }
    }

    /**
     * While fewer than MAX_ART_RESENDS resends of this chunk have happened, it is sent again under
     * ART_TX_ID. The fourth nack on one chunk therefore cancels the transfer and replays held
     * messages after 2000 ms.
     */
    private static void resendCurrentChunk(Context context)
    {
        if (MainService.currentArtChunkResends >= 0 && MainService.currentArtChunkResends < MAX_ART_RESENDS)
        {
            if (currentArtChunk != null)
            {
                Log.i("IMAGESEND", "Resending chunk.");
                MainService.currentArtChunkResends++;
                PebbleKit.sendDataToPebbleWithTransactionId(context, MyPreferenceFragment.getUUIDOfCurrentApp(context), currentArtChunk, ART_TX_ID);
            }
        }
        else
        {
            Log.e("IMAGESEND", "Resends exceeded cancelling transfer.");
            cancelCurrentImageTransfer();
            processAppMessagesHeldBackByImageTransfer(context);
        }
    }

    /**
     * Sends the slice at the current index: a full chunkSize slice while more than that remains,
     * otherwise the remainder, otherwise the end message. With 300 bytes and a chunkSize of 118,
     * offsets 0 and 118 send 118 bytes each, offset 236 sends the last 64, and the ack that moves
     * the index to 354 leads to NETDL_END. Arrays of length 0 or 1 send nothing.
     */
    private static void transferNextArtChunk(Context context)
    {
        byte[] txbuf;
        if (currentAlbumArtImageByteArray.length > 1)
        {
            currentArtChunkResends = 0;
            // The test is strictly greater, so an array that ends exactly on a chunk boundary
            // sends its last slice through the remainder branch; for example, 236 bytes at index
            // 118 takes that branch.
            if (currentAlbumArtImageByteArray.length > indexInAlbumArtImageByteArray + chunkSize)
            {
                txbuf = Arrays.copyOfRange(currentAlbumArtImageByteArray, indexInAlbumArtImageByteArray, indexInAlbumArtImageByteArray + chunkSize);
                Log.i("IMAGESEND", "Sending " + txbuf.length + " bytes - starting at offset " + indexInAlbumArtImageByteArray);
                currentArtChunk = null;
                currentArtChunk = new PebbleDictionary();
                currentArtChunk.addBytes(PebbleWatchappReceiver.NETDL_DATA, txbuf);
                PebbleKit.sendDataToPebbleWithTransactionId(context, MyPreferenceFragment.getUUIDOfCurrentApp(context), currentArtChunk, ART_TX_ID);
            }
            else if (currentAlbumArtImageByteArray.length - indexInAlbumArtImageByteArray > 0)
            {
                txbuf = Arrays.copyOfRange(currentAlbumArtImageByteArray, indexInAlbumArtImageByteArray, currentAlbumArtImageByteArray.length);
                Log.i("IMAGESEND", "Sending last chunk " + txbuf.length + " bytes - starting at offset " + indexInAlbumArtImageByteArray);
                currentArtChunk = null;
                currentArtChunk = new PebbleDictionary();
                currentArtChunk.addBytes(PebbleWatchappReceiver.NETDL_DATA, txbuf);
                PebbleKit.sendDataToPebbleWithTransactionId(context, MyPreferenceFragment.getUUIDOfCurrentApp(context), currentArtChunk, ART_TX_ID);
            }
            else
            {
                //Send end of image acknowledgement
                Log.i("IMAGESEND", "Sending END of IMAGE Command");
                PebbleDictionary endData = new PebbleDictionary();
                endData.addUint32(PebbleWatchappReceiver.NETDL_END, 1985);
                imageTransferInProgress = false; //We are done...we want this dispatched now
                // Goes through the tracked queue under a random id, so the end message is retried
                // on nack like any other tracked message.
                sendCheckedDataToPebbleWithTransactionId(context, endData, AppMessage.TYPE_ALBUM_ART_END);
                processAppMessagesHeldBackByImageTransfer(context);
            }
        }
    }

    /**
     * Null or recycled bitmaps are ignored. A valid bitmap is kept as currentAlbumArt and also
     * saved through FileIOService, and a save failure is only logged.
     */
    private void setCurrentAlbumArt(Bitmap bitmap)
    {
        if (bitmap != null && !bitmap.isRecycled())
        {
            currentAlbumArt = Bitmap.createBitmap(bitmap);
            try
            {
                FileIOService.saveBitmapToSDCard(getApplicationContext(), bitmap);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tracks discovered Cast routes and picks the default. A route whose id matches the stored one
     * becomes defaultRouteInfo; when the stored id is the string "null", the first route added
     * becomes the default and its id is stored. Selecting a route builds the client, and
     * unselecting it tears the client down.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback
    {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info)
        {
            Log.d(TAG, "onRouteAdded: info=" + info);
            // Locks the callback object itself, so mRouteInfos and mRouteNames are updated
            // together.
            synchronized (this)
            {
                mRouteInfos.add(info);

                //Auto select device      //TODO: Note: We have to let them disconnect in settings so it doesn't autoconnect. Maybe give a notification saying we're going to autoconnect?
                //Here we look through all of the devices and see if there's a match with the default
                //if there isn't we look for the first device and default to that one(Not sure how this will work with multiple devices)
                if (!PreferenceActivity.getDefaultChromeCastDeviceId(MainService.this).equals("null"))        //If this is not set, we need to set it
                {
                    if (info.getId().equals(PreferenceActivity.getDefaultChromeCastDeviceId(MainService.this)))
                    {
                        defaultRouteInfo = info;
                    }
                }
                else if (PreferenceActivity.getDefaultChromeCastDeviceId(MainService.this).equals("null") && mRouteInfos.size() > 0)
                {
                    // The size check always holds after the add above, so the first route seen
                    // becomes the default; once its id is stored, later routes take the match
                    // branch.
                    defaultRouteInfo = info;
                    BaseActivity.triggerLongToastMessage(MainService.this, "Default Chromecast device set to: " + info.getName() + ". Love, Music Boss.");
                    PreferenceActivity.setDefaultChromeCastDeviceId(MainService.this, info.getId());
                }
                mRouteNames.add(info.getName() + " (" + info.getDescription() + ")");
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info)
        {
            Log.d(TAG, "onRouteRemoved: info=" + info);
            synchronized (this)
            {
                // Removal by index relies on the two lists staying parallel; a route that is not
                // found leaves both lists unchanged.
                for (int i = 0; i < mRouteInfos.size(); i++)
                {
                    MediaRouter.RouteInfo r = mRouteInfos.get(i);
                    if (r.equals(info))
                    {
                        mRouteInfos.remove(i);
                        mRouteNames.remove(i);
                        break;
                    }
                }
            }
        }


        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info)
        {
            teardown();
        }

        /**
         * Builds a GoogleApiClient for the selected device with this service's listeners and
         * connects asynchronously. The outcome arrives in ChromeCastConnectionCallbacks or
         * ChromeCastConnectionFailedListener, and any exception while building leads to teardown.
         */
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info)
        {
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            try
            {
                Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                        .builder(mSelectedDevice, mCastClientListener);

                mApiClient = new GoogleApiClient.Builder(MainService.this)
                        .addApi(Cast.API, apiOptionsBuilder.build())
                        .addConnectionCallbacks(mChromeCastConnectionCallbacks)
                        .addOnConnectionFailedListener(mChromeCastConnectionFailedListener)
                        .build();

                mApiClient.connect();
                MainActivity.setSelectedChromecastDevice(mSelectedDevice);
                MainActivity.setGoogleApiClient(mApiClient);
                PebbleDisplayManager.sendChromeCastConnectionStatus(MainService.this);
            }
            catch (Exception e)
            {
                MainService.this.teardown();
            }
        }

    }

    /**
     * Any connection failure resets all Cast state through teardown.
     */
    private class ChromeCastConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener
    {

        @Override
        public void onConnectionFailed(ConnectionResult result)
        {
            MainService.this.teardown();
        }
    }

    /**
     * On connect, it shows a toast, sends the connection status, and 2000 ms later sends the
     * current Cast volume to the watch.
     */
    private class ChromeCastConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
    {

        @Override
        public void onConnected(Bundle bundle)
        {
            try
            {
                BaseActivity.triggerToastMessage(MainService.this, "Music Boss connected to: " + mSelectedDevice.getFriendlyName());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Handler mHandler = new Handler();
            Runnable volUpdateRunnable = new Runnable()
            {
                public void run()
                {
                    PebbleDisplayManager.chromeCastVolumeChanged(MainService.this, mApiClient);
                }
            };
            PebbleDisplayManager.sendChromeCastConnectionStatus(MainService.this);
            mHandler.postDelayed(volUpdateRunnable, 2000);
        }

        @Override
        public void onConnectionSuspended(int i)
        {
            // A suspension only updates the status; the client stays set and teardown is not
            // called.
            PebbleDisplayManager.sendChromeCastConnectionStatus(MainService.this);
        }
    }

    /**
     * Dispatches on the action string with one branch per handled action; registered actions
     * without a branch are received and ignored.
     */
    private class bcReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("ca.garbenia.musicboss.NEW_MEDIA_REPORTED"))
            {
                // The -100 default and any other non-positive duration are rejected; only a new
                // positive duration resets the simulated position to 0.
                int duration = intent.getIntExtra("track_duration", -100);
                if (duration != fakeDuration && duration > 0)
                {
                    Log.i(TAG, "Before / Duration: " + String.valueOf(duration) + " Fake Duration: " + String.valueOf(fakeDuration));
                    Log.d(TAG, "+++New media reported, resetting fake current position tracking");
                    fakeDuration = duration;
                    fakeCurrentPosition = 0;
                    Log.i(TAG, "After / Duration: " + String.valueOf(duration) + " Fake Duration: " + String.valueOf(fakeDuration));
                }
            }
            else if (action.equals("ca.garbenia.musicboss.PLAY_STATE_UPDATED"))
            {
                // A state of -1 means the extra is missing. An accepted state also becomes
                // fakeCurrentState, which positionTrackerRunnable reads.
                int state = intent.getIntExtra("state", -1);
                if (state >= 0)
                {
                    Log.d(TAG, "New state reported, updating progress timer status for state: " + String.valueOf(state));
                    fakeCurrentState = state;
                    handleStateChange(state);
                }
            }
            else if (action.equals("ca.garbenia.musicboss.CONNECT_TO_DEFAULT_CHROMECAST"))
            {
                connectToDefaultChromecast();
                Log.i(TAG, "Received: CONNECT_TO_DEFAULT_CHROMECAST");
            }
            else if (action.equals("ca.garbenia.musicboss.DISCONNECT_FROM_DEFAULT_CHROMECAST"))
            {
                disconnectFromDefaultChromecast();
                Log.i(TAG, "Received: DISCONNECT_FROM_DEFAULT_CHROMECAST");
            }
            else if (action.equals("ca.garbenia.musicboss.SEND_RATING_SUPPORTED"))
            {
                sendRatingSupportedCommand(context, true);
            }
            else if (action.equals("ca.garbenia.musicboss.SEND_BEGIN_APPMSG"))
            {
                Log.i("IMAGESEND", "SEND_BEGIN_APPMSG sendAlbumArtBeginMessage");
                sendAlbumArtBeginMessage(getApplicationContext(), "action.equals(MBConstants.SEND_BEGIN_APPMSG");
            }
            else if (action.equals("ca.garbenia.musicboss.SEND_DATA_APPMSG"))
            {
                Log.i("IMAGESEND", "SEND_DATA_APPMSG beginConfirmedSendAlbumArtToWatch");
                beginConfirmedSendAlbumArtToWatch(context);
            }
            else if (action.equals("ca.garbenia.musicboss.LAUNCH_WATCH_APP"))
            {
                PebbleDisplayManager.startWatchApp(context);
            }
            else if (action.equals("ca.garbenia.musictime.MUSIC_TIME_APP_MESSAGE_QUEUE_FLUSH"))
            {
                // Cancels the art transfer before clearing the queue, so no chunk chain goes on
                // after the flush.
                cancelCurrentImageTransfer();
                flushAppMessageQueue();
            }
            else if (action.equals(SPOTIFY_METADATA_CHANGED))
            {
                intent.getStringExtra("id");
                String artistName = intent.getStringExtra("artist");
                String albumName = intent.getStringExtra("album");
                String trackName = intent.getStringExtra("track");
                intent.getLongExtra("length", 0);

                // Passes the values as read, so missing extras arrive as null, unlike the provider
                // path, which turns nulls into empty strings.
                NotificationTextHandler.sendMediaDataUpdate(context, artistName, trackName, albumName);
            }
            else if (action.equals(SPOTIFY_PLAYBACK_STATE_CHANGED))
            {
                Boolean playing = intent.getBooleanExtra("playing", false);
                // A missing extra counts as not playing.
                setSpotifyCurrentPlayState(playing);
            }
            else if (action.equals(SPOTIFY_QUEUE_CHANGED))
            {
                //Currently we don't do anything with this.
            }
        }
    }

}
