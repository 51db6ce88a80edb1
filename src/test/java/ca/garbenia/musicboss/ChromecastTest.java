/*
 * Tests the Chromecast features against ChromecastStandIn and MediaRouter. Because the router, the
 * device and the app's cast fields are static, setUp clears them before each test. The first test
 * drives the route button, the chooser dialog, volume mode and a switch back to the phone. The
 * second test connects and disconnects through a controlled app's notification. Each step is
 * checked by the connected client count, the stored device id, the API client and the last values
 * sent to the watch under keys 81 and 24.
 */
package ca.garbenia.musicboss;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.ChromecastStandIn;

import static ca.garbenia.musicboss.TestHost.lastSent;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chromecast: route button, connection, status and volume to the watch, auto-connect and
 * auto-disconnect with the controlled app, teardown, and the Chromecast volume.
 */
@RunWith( RobolectricTestRunner.class )
public class ChromecastTest {
    private Application app;

    @Before
    public void setUp() {
        // The router, the Chromecast and the app's cast state are static: start each test afresh.
        ReflectionHelpers.setStaticField( MediaRouter.class, "instance", null );
        ChromecastStandIn.reset();
        MainActivity.setGoogleApiClient( null );
        MainActivity.setSelectedChromecastDevice( null );
        MainService.setGoogleApiClient( null );
        MainService.setDefaultChromecastDeviceRoute( null );
        MainService.cancelCurrentImageTransfer();
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Searches depth first and in order, starting with the root itself; returns the first view of
     * the type, or null.
     */
    private static View find( View view, Class<?> type ) {
        if ( type.isInstance( view ) ) {
            return view;
        }
        if ( view instanceof ViewGroup ) {
            for ( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ ) {
                View found = find( ( ( ViewGroup ) view ).getChildAt( i ), type );
                if ( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the last value sent under the key. lastSent returns null when none was sent, so this
     * throws instead of returning a default.
     */
    private static long watchValue( int key ) throws Exception {
        return lastSent( key ).getInteger( key );
    }

    @Test
    public void routeButtonConnectsAndTheWatchGetsStatusAndVolume() throws Exception {
        // setup() runs the activity through create, start and resume so its menu and route button
        // exist.
        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        shadowOf( getMainLooper() ).idle();
        find( activity.getWindow().getDecorView(), MediaRouteButton.class ).performClick();
        ShadowAlertDialog chooser = shadowOf( ShadowAlertDialog.getLatestAlertDialog() );
        // The chooser's first row must be the device ChromecastStandIn advertises.
        assertEquals( ChromecastStandIn.FRIENDLY_NAME, chooser.getItems()[ 0 ].toString() );
        chooser.clickOnItem( 0 );
        shadowOf( getMainLooper() ).idle();
        assertEquals( 1, ChromecastStandIn.getConnectedClientCount() );
        // Choosing a device stores its id through PreferenceActivity, which otherwise returns the
        // string "null".
        assertEquals( ChromecastStandIn.DEVICE_ID, PreferenceActivity.getDefaultChromeCastDeviceId( app ) );
        assertEquals( 1, watchValue( 81 ) );
        // The volume reaches the watch only after delayed tasks run, so two seconds of looper time
        // pass before key 24 is checked.
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
        assertEquals( 50, watchValue( 24 ) );

        // Volume mode on the watch's music app: a press steps the Chromecast's volume.
        PreferenceManager.getDefaultSharedPreferences( app ).edit().putBoolean( "volume_mode_state", true ).commit();
        app.sendBroadcast( new Intent( Intent.ACTION_MEDIA_BUTTON ).putExtra( Intent.EXTRA_KEY_EVENT,
                new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS ) ) );
        shadowOf( getMainLooper() ).idle();
        assertEquals( 0.6, ChromecastStandIn.getVolume(), 1e-9 );
        // The watch value moves from 50 to 60 while the device reports 0.6.
        assertEquals( 60, watchValue( 24 ) );

        // Back to the phone: the client is torn down and the watch told.
        MediaRouter.getInstance( app ).getDefaultRoute().select();
        shadowOf( getMainLooper() ).idle();
        assertEquals( 0, ChromecastStandIn.getConnectedClientCount() );
        assertNull( MainActivity.getApiClient() );
        assertEquals( 0, watchValue( 81 ) );
    }

    @Test
    public void controlledAppsNotificationConnectsAndItsRemovalDisconnects() throws Exception {
        PInfo player = MediaTest.player( "Player", "com.player" );
        player.setAutoConnectToChromecast( true );
        MediaTest.useApps( app, player );
        // startCommand follows create so the service has taken a start command before the
        // notification arrives.
        Robolectric.buildService( MainService.class ).create().startCommand( 0, 1 );
        NLService service = Robolectric.buildService( NLService.class ).create().get();
        Notification n = new Notification.Builder( app ).setSmallIcon( android.R.drawable.ic_media_play ).build();
        // Only the package name com.player ties this notification to the controlled app. The other
        // fields are the id, tag, uid, pid, notification, user, group key and post time.
        StatusBarNotification sbn = new StatusBarNotification( "com.player", "com.player", 1, null, 1, 1, n,
                Process.myUserHandle(), null, 0L );

        // Posting the notification calls the service directly; idle then runs the connection work
        // it queued.
        service.onNotificationPosted( sbn );
        shadowOf( getMainLooper() ).idle();
        assertEquals( 1, ChromecastStandIn.getConnectedClientCount() );
        assertTrue( MainActivity.getApiClient().isConnected() );
        assertEquals( 1, watchValue( 81 ) );

        service.onNotificationRemoved( sbn );
        shadowOf( getMainLooper() ).idle();
        // Removing the notification disconnects and raises this toast with the device's friendly
        // name.
        assertEquals( "Music Boss disconnected from: " + ChromecastStandIn.FRIENDLY_NAME, ShadowToast.getTextOfLatestToast() );
        assertEquals( 0, ChromecastStandIn.getConnectedClientCount() );
        assertNull( MainActivity.getApiClient() );
        assertEquals( 0, watchValue( 81 ) );
    }
}
