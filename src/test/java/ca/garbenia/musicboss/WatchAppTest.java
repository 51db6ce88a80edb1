package ca.garbenia.musicboss;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.PebbleAppStandIn;

import static ca.garbenia.musicboss.TestHost.lastSent;
import static ca.garbenia.musicboss.TestHost.sentWith;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Watch messages reach the manifest's PebbleWatchappReceiver through the Pebble app stand-in, and
 * MainService's queue sends to it; the stand-in ACKs while the watch is connected, else NACKs.
 */
@RunWith( RobolectricTestRunner.class )
public class WatchAppTest {
    static final UUID MB = PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID;
    static final UUID SPORT = PebbleWatchappReceiver.MUSIC_BOSS_SPORT_UUID;
    static final String ALPHA = "com.alpha.player";
    static final String BETA = "com.beta.radio";
    private static int txId = 1;
    private Application app;
    private ServiceController<MainService> service;

    @Before
    public void setUp() {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService( MainService.class ).create();
        watch( app, MB, cmd( 99 ) ); // no image transfer left to hold the queue back
    }

    // A watch message: the command under key 0, then key/value pairs.
    static PebbleDictionary cmd( int cmd, int... keyValues ) {
        PebbleDictionary d = new PebbleDictionary();
        d.addUint32( 0, cmd );
        for ( int i = 0; i < keyValues.length; i += 2 ) {
            d.addUint32( keyValues[ i ], keyValues[ i + 1 ] );
        }
        return d;
    }

    static int watch( Context c, UUID from, PebbleDictionary d ) {
        PebbleAppStandIn.deliver( c, from, txId, d );
        shadowOf( getMainLooper() ).idle();
        return txId++;
    }

    private List<Intent> broadcasts( String action ) {
        List<Intent> found = new ArrayList<Intent>();
        for ( Intent i : shadowOf( app ).getBroadcastIntents() ) {
            if ( action.equals( i.getAction() ) ) {
                found.add( i );
            }
        }
        return found;
    }

    private String alerts() {
        String text = "";
        for ( Intent i : broadcasts( "com.getpebble.action.SEND_NOTIFICATION" ) ) {
            text += i.getStringExtra( "notificationData" );
        }
        return text;
    }

    // Media keys pressed on the player pkg.
    private List<Integer> keysTo( String pkg ) {
        List<Integer> keys = new ArrayList<Integer>();
        for ( Intent i : broadcasts( Intent.ACTION_MEDIA_BUTTON ) ) {
            KeyEvent k = i.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
            if ( pkg.equals( i.getPackage() ) && k.getAction() == KeyEvent.ACTION_DOWN ) {
                keys.add( k.getKeyCode() );
            }
        }
        return keys;
    }

    private void queue( int key ) {
        PebbleDictionary d = new PebbleDictionary();
        d.addInt8( key, ( byte ) 7 );
        MainService.sendCheckedDataToPebbleWithTransactionId( app, d, AppMessage.TYPE_VOLUME_UPDATE );
    }

    private void lateNack( int key ) throws Exception {
        app.sendBroadcast( new Intent( Constants.INTENT_APP_RECEIVE_NACK )
                .putExtra( Constants.TRANSACTION_ID, sentWith( key ).get( 0 ).transactionId ) );
        shadowOf( getMainLooper() ).idle();
    }

    private String currentApp() {
        return MyPreferenceFragment.getCurrentRespondingAppPackage( app );
    }

    private String nextStartedPackage() {
        Intent i = shadowOf( app ).getNextStartedActivity();
        return i == null ? null : i.getComponent().getPackageName();
    }

    private MediaController player() {
        MediaController player = new MediaController( app, new MediaSession( app, "alpha" ).getSessionToken() );
        shadowOf( ( MediaSessionManager ) app.getSystemService( Context.MEDIA_SESSION_SERVICE ) ).addController( player );
        return player;
    }

    // The user's list: Alpha Player (controlled, rated, showing progress) and Beta Radio, both
    // installed with a launcher activity.
    private void twoApps( Customization alphaCustomization ) throws Exception {
        ArrayList<PInfo> apps = new ArrayList<PInfo>();
        apps.add( new PInfo( "Alpha Player", ALPHA, "1", 1, false, false, false, false, false, false, alphaCustomization ) );
        apps.add( new PInfo( "Beta Radio", BETA, "1", 1, false, false, false, false, false, false, new Customization() ) );
        apps.get( 0 ).setSupportsRating( true );
        apps.get( 0 ).setDisplayMediaProgress( true );
        for ( PInfo p : apps ) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p.getPackageName();
            shadowOf( app.getPackageManager() ).installPackage( pi );
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = p.getPackageName();
            ri.activityInfo.name = "Main";
            shadowOf( app.getPackageManager() ).addResolveInfoForIntent( new Intent( Intent.ACTION_MAIN )
                    .addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( p.getPackageName() ), ri );
        }
        FileIOService.saveUserAppListToFile( apps, app );
        PreferredAppManager.updatePreferredApp( app, 0, apps );
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 5 ) );
        PebbleAppStandIn.reset();
        shadowOf( app ).clearBroadcastIntents();
        // Robolectric ignores setPackage on broadcasts; as on Android, key events meant for the
        // player must not reach the app's own media-button receiver.
        for ( ShadowApplication.Wrapper w : shadowOf( app ).getRegisteredReceivers() ) {
            if ( w.broadcastReceiver instanceof RemoteControlReceiver ) {
                w.context.unregisterReceiver( w.broadcastReceiver );
            }
        }
    }

    // Select, long down and long up drive the player; up and down step the volume.
    @Test
    public void watchButtonsPlayAndStepVolume() throws Exception {
        twoApps( new Customization() );
        watch( app, MB, cmd( 9 ) );
        watch( app, MB, cmd( 6 ) );
        watch( app, MB, cmd( 2 ) );
        assertEquals( Arrays.asList( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS ), keysTo( ALPHA ) );

        AudioManager am = ( AudioManager ) app.getSystemService( Context.AUDIO_SERVICE );
        am.setStreamVolume( AudioManager.STREAM_MUSIC, 5, 0 );
        watch( app, MB, cmd( 1 ) );
        assertEquals( 6, am.getStreamVolume( AudioManager.STREAM_MUSIC ) );
        assertNotNull( "volume readout", lastSent( 24 ) );
        watch( app, MB, cmd( 5 ) );
        watch( app, MB, cmd( 5 ) );
        assertEquals( 4, am.getStreamVolume( AudioManager.STREAM_MUSIC ) );
    }

    // An app driven through the remote controller that wants the screen on gets a wake lock
    // for each press, let go once its key is sent, also for two presses within a second.
    @Test
    public void remoteControllerPressesLetGoOfTheirWakeLocks() throws Exception {
        twoApps( new Customization() );
        MyPreferenceFragment.setCurrentAppRequiresUseRemoteController( app, true );
        MyPreferenceFragment.setCurrentAppRequiresWakeForRemote( app, true );
        ActivityManager.RunningServiceInfo nl = new ActivityManager.RunningServiceInfo();
        nl.service = new ComponentName( app, NLService.class );
        shadowOf( ( ActivityManager ) app.getSystemService( Context.ACTIVITY_SERVICE ) ).setServices( Collections.singletonList( nl ) );
        watch( app, MB, cmd( 9 ) );
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        watch( app, MB, cmd( 6 ) );
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertTrue( first.isHeld() && second.isHeld() );
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 1100 ) );
        assertFalse( first.isHeld() );
        assertFalse( second.isHeld() );
    }

    // Double select cycles the app; the watch's app menu (list, index) changes or launches
    // an app by index; long select launches the controlled app on the phone.
    @Test
    public void watchButtonsChangeAndLaunchApps() throws Exception {
        twoApps( new Customization() );
        watch( app, MB, cmd( 17 ) );
        assertEquals( BETA, currentApp() );
        watch( app, MB, cmd( 70 ) );
        assertEquals( "Alpha Player|Beta Radio", lastSent( 70 ).getString( 70 ) );
        watch( app, MB, cmd( 104 ) );
        assertEquals( 1L, ( long ) lastSent( 104 ).getInteger( 104 ) );
        watch( app, MB, cmd( 71, 71, 0 ) );
        assertEquals( ALPHA, currentApp() );
        assertNull( nextStartedPackage() );

        watch( app, MB, cmd( 16 ) );
        assertEquals( ALPHA, nextStartedPackage() );
        watch( app, MB, cmd( 73, 73, 1 ) );
        assertEquals( BETA, currentApp() );
        assertEquals( BETA, nextStartedPackage() );
    }

    // Triple select and back run the chosen actions; tap/shake (set to open Glance) is
    // refused to an unpaid user.
    @Test
    public void tripleSelectBackAndGatedTapActions() throws Exception {
        twoApps( new Customization( "Taps", false, false, 4, 4, 4, false, false, false, false, false ) );
        watch( app, MB, cmd( 48 ) );
        watch( app, MB, cmd( 49 ) );
        watch( app, MB, cmd( 50 ) );
        assertTrue( broadcasts( Constants.INTENT_APP_START ).isEmpty() );

        watch( app, MB, cmd( 18 ) );
        assertEquals( MB, broadcasts( Constants.INTENT_APP_STOP ).get( 0 ).getSerializableExtra( Constants.APP_UUID ) );
        PreferenceManager.getDefaultSharedPreferences( app ).edit().putString( "back_button_option", "1" )
                .putString( "app_close_setting", "8" ).commit();
        watch( app, MB, cmd( 68 ) );
        assertEquals( MBConstants.GLANCE_UUID, PebbleAppStandIn.getRunningApp() );
        watch( app, MB, cmd( 18 ) );
        assertEquals( 1, broadcasts( MBConstants.TRIPLE_SELECT_INTENT ).size() );
    }

    // After a thumb the watch gets the song's rating back; a dictated command switches to
    // the app named and plays it, or to the app at the spoken number.
    @Test
    public void thumbsRatingAndVoiceCommand() throws Exception {
        twoApps( new Customization() );
        shadowOf( player() ).setMetadata( new MediaMetadata.Builder()
                .putRating( MediaMetadata.METADATA_KEY_USER_RATING, Rating.newThumbRating( false ) ).build() );
        Robolectric.buildService( NLService.class ).create();
        watch( app, MB, cmd( 33 ) );
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 2100 ) );
        assertEquals( ( long ) MBConstants.RATED_THUMB_DOWN, ( long ) lastSent( 88 ).getInteger( 88 ) );

        PebbleDictionary voice = cmd( 105 );
        voice.addString( 105, "Play Beta Radio" );
        watch( app, MB, voice );
        assertEquals( BETA, currentApp() );
        assertTrue( keysTo( BETA ).isEmpty() );
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 2600 ) );
        assertEquals( Arrays.asList( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ), keysTo( BETA ) );

        // A spoken number counts the list from one.
        PebbleDictionary byNumber = cmd( 105 );
        byNumber.addString( 105, "Switch to number one" );
        watch( app, MB, byNumber );
        assertEquals( ALPHA, currentApp() );
        // "listen" holds "ten", which is no number.
        byNumber.addString( 105, "Listen to number two" );
        watch( app, MB, byNumber );
        assertEquals( BETA, currentApp() );
    }

    // The command table: each watch-app message is acked with its own id; logged-only and unknown
    // codes and a missing code do nothing; other watch apps are ignored unacked; the art-only app
    // is refused without a licence, its launch closed.
    @Test
    public void watchCommandTable() throws Exception {
        twoApps( new Customization() );
        List<Integer> ids = new ArrayList<Integer>();
        for ( int code : new int[] { 3, 4, 7, 8, 36, 200 } ) {
            ids.add( watch( app, MB, cmd( code ) ) );
        }
        PebbleDictionary noCode = new PebbleDictionary();
        noCode.addUint32( 9, 9 );
        ids.add( watch( app, MB, noCode ) );
        watch( app, UUID.randomUUID(), cmd( 9 ) );
        List<Integer> acked = new ArrayList<Integer>();
        for ( Intent i : broadcasts( Constants.INTENT_APP_ACK ) ) {
            acked.add( i.getIntExtra( Constants.TRANSACTION_ID, -1 ) );
        }
        assertEquals( ids, acked );
        assertTrue( PebbleAppStandIn.getSent().isEmpty() );

        UUID artOnly = PebbleWatchappReceiver.ART_ONLY_APP_UUID;
        watch( app, artOnly, cmd( 9 ) );
        assertTrue( keysTo( ALPHA ).isEmpty() );
        assertTrue( alerts().contains( "Music Time Interactive" ) );
        watch( app, artOnly, cmd( 19 ) );
        assertEquals( artOnly, broadcasts( Constants.INTENT_APP_STOP ).get( 0 ).getSerializableExtra( Constants.APP_UUID ) );
        assertEquals( MB, MyPreferenceFragment.getUUIDOfCurrentApp( app ) );
    }

    // The launch (command 19) stores the platform, greets once and sends rating support,
    // media info, progress, status, customization, volume, the version probe and the art begin.
    @Test
    public void launchHandshake() throws Exception {
        twoApps( new Customization() );
        Robolectric.buildService( NLService.class ).create();
        shadowOf( player() ).executeOnMetadataChanged( new MediaMetadata.Builder()
                .putLong( MediaMetadata.METADATA_KEY_DURATION, 201000 ).build() );
        shadowOf( ( AudioManager ) app.getSystemService( Context.AUDIO_SERVICE ) ).setIsMusicActive( true );
        FileIOService.saveBitmapToSDCard( app, Bitmap.createBitmap( 50, 50, Bitmap.Config.ARGB_8888 ) );
        watch( app, MB, cmd( 19, 113, 144, 114, 168, 118, 1 ) );
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 5 ) );
        assertEquals( 1, MyPreferenceFragment.getPlatformKey( app ).intValue() );
        assertEquals( 1L, ( long ) lastSent( 87 ).getInteger( 87 ) );
        assertTrue( lastSent( 83 ).getString( 83 ).endsWith( "|Alpha Player" ) );
        assertEquals( 201L, ( long ) lastSent( 85 ).getInteger( 85 ) );
        for ( int key : new int[] { 81, 37, 24, 154 } ) {
            assertNotNull( "key " + key, lastSent( key ) );
        }
        assertEquals( ( long ) MBConstants.CURRENT_WATCH_APP_VERSION_CODE, ( long ) lastSent( 66 ).getInteger( 66 ) );
        watch( app, MB, cmd( 19 ) );
        assertEquals( 1, broadcasts( "com.getpebble.action.SEND_NOTIFICATION" ).size() );
    }

    // An older watch app (code 40, v3.7) brings the update dialog; the current one does not.
    @Test
    public void olderWatchAppBringsUpdateDialog() throws Exception {
        Robolectric.buildActivity( MainActivity.class ).setup();
        watch( app, MB, cmd( 66, 66, 40 ) );
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ( ( TextView ) dialog.findViewById( R.id.tv_custom_name ) ).getText().toString();
        assertTrue( text, text.contains( "Current installed version: 3.7\nAvailable version: 3.31" ) );
        assertEquals( "Version: 2.40 (Please update)", MyPreferenceFragment.getUserWatchVersionString( app ) );
        dialog.dismiss();
        watch( app, MB, cmd( 66, 66, MBConstants.CURRENT_WATCH_APP_VERSION_CODE ) );
        assertTrue( ShadowAlertDialog.getLatestAlertDialog() == dialog );
        assertTrue( MyPreferenceFragment.getUserWatchVersionString( app ).endsWith( "(Latest version)." ) );
    }

    // What the Sports app sends is relayed to the current watch app; a pause (key 4 = 2)
    // launches Music Boss Sport when auto-launch is on, whose launch an unpaid user is refused.
    @Test
    public void sportsDataRelayedAndSportLaunchGated() throws Exception {
        PebbleDictionary run = new PebbleDictionary();
        run.addString( 0, "12:34" );
        run.addString( 1, "5.2" );
        run.addString( 2, "4:50" );
        app.sendBroadcast( new Intent( Constants.INTENT_APP_SEND ).putExtra( Constants.APP_UUID, Constants.SPORTS_UUID )
                .putExtra( Constants.TRANSACTION_ID, 5 ).putExtra( Constants.MSG_DATA, run.toJsonString() ) );
        shadowOf( getMainLooper() ).idle();
        PebbleDictionary relayed = lastSent( 119 );
        assertEquals( "12:34 5.2 4:50", relayed.getString( 119 ) + " " + relayed.getString( 120 ) + " " + relayed.getString( 121 ) );

        PebbleDictionary paused = new PebbleDictionary();
        paused.addUint32( 4, 2 );
        watch( app, Constants.SPORTS_UUID, paused );
        assertEquals( SPORT, PebbleAppStandIn.getRunningApp() );
        watch( app, SPORT, cmd( 19 ) );
        assertNull( PebbleAppStandIn.getRunningApp() );
        assertEquals( MB, MyPreferenceFragment.getUUIDOfCurrentApp( app ) );
        assertTrue( alerts().contains( "Music Boss Sport" ) );

        MyPreferenceFragment.setAutoLaunchSportsApp( app, false );
        watch( app, Constants.SPORTS_UUID, paused );
        assertNull( PebbleAppStandIn.getRunningApp() );
    }

    // A queued dictionary reaches the watch app and its ACK takes it off the queue (a late NACK
    // finds nothing to resend); a NACKed message is resent three times, then dropped.
    @Test
    public void ackRemovesNackResendsThreeTimes() throws Exception {
        queue( 201 );
        shadowOf( getMainLooper() ).idle();
        PebbleAppStandIn.Message m = sentWith( 201 ).get( 0 );
        assertEquals( MB, m.uuid );
        assertEquals( 7L, ( long ) m.getDictionary().getInteger( 201 ) );
        lateNack( 201 );
        assertEquals( 1, sentWith( 201 ).size() );

        PebbleAppStandIn.setWatch( false, 3, 12, 0, "v3.12.0" );
        queue( 202 );
        shadowOf( getMainLooper() ).idle();
        assertEquals( 4, sentWith( 202 ).size() );
        lateNack( 202 );
        assertEquals( 4, sentWith( 202 ).size() );

        // A destroyed MainService leaves none of its receivers behind to answer them again.
        service.destroy();
        for ( ShadowApplication.Wrapper w : shadowOf( app ).getRegisteredReceivers() ) {
            String name = w.broadcastReceiver.getClass().getName();
            assertFalse( name, name.startsWith( MainService.class.getName() ) );
        }
    }

    // The queue is flushed when the watch disconnects or connects and on the watch's back button,
    // so the NACK that follows resends nothing.
    @Test
    public void queueFlushedOnDisconnectConnectAndBack() throws Exception {
        PebbleAppStandIn.setWatch( false, 3, 12, 0, "v3.12.0" );
        queue( 210 );
        app.sendBroadcast( new Intent( Constants.INTENT_PEBBLE_DISCONNECTED ) );
        shadowOf( getMainLooper() ).idle();
        queue( 211 );
        app.sendBroadcast( new Intent( Constants.INTENT_PEBBLE_CONNECTED ) );
        shadowOf( getMainLooper() ).idle();
        queue( 212 );
        watch( app, MB, cmd( 68 ) );
        assertEquals( 1, sentWith( 210 ).size() );
        assertEquals( 1, sentWith( 211 ).size() );
        assertEquals( 1, sentWith( 212 ).size() );
    }
}
