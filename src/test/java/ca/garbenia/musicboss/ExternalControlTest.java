/*
 * Drives the app's outside-control entry points under Robolectric: plain broadcasts to the
 * application, plug-in FIRE_SETTING intents built from bundles, and the TaskerPluginActivity edit
 * screen. Before each test, setUp saves two apps and two customizations through FileIOService, so
 * the receivers and the edit screen read a known list. Every broadcast goes through send, which
 * idles the main looper so receivers have run before any assertion. Results are read from
 * PebbleAppStandIn (the running watch app and the dictionaries sent), from lastBroadcast and from
 * default shared preferences. The edit-screen test feeds each pick's result bundle back into a
 * FIRE_SETTING, which joins the two halves.
 */
package ca.garbenia.musicboss;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import standin.PebbleAppStandIn;

import static ca.garbenia.musicboss.TestHost.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Outside control through ExternalActionReceiver (the manifest receiver and the one
 * MainService registers at run time) and the Tasker plug-in edit screen.
 */
@RunWith( RobolectricTestRunner.class )
public class ExternalControlTest {

    /**
     * Action the plug-in host broadcasts to run a saved setting; fire() wraps a bundle under
     * MBConstants.TASKER_BUNDLE for it.
     */
    private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    /**
     * Action that builds TaskerPluginActivity as an edit screen, in pick and in the unpaid test.
     */
    private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";

    private Application app;
    private SharedPreferences prefs;
    private Customization plain;
    private Customization dark;

    /**
     * TestHost.setUp runs before anything is saved. The two apps differ only in name and package,
     * which the app-list and change-app checks rely on.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences( app );
        ArrayList<PInfo> apps = new ArrayList<PInfo>();
        apps.add( new PInfo( "Player A", "com.a.player", "1", 1, false, false, false, false, false, false, new Customization() ) );
        apps.add( new PInfo( "Player B", "com.b.player", "1", 1, false, false, false, false, false, false, new Customization() ) );
        FileIOService.saveUserAppListToFile( apps, app );
        plain = new Customization();
        // dark differs from plain by its second constructor argument, so the fire test can tell
        // them apart: dark sends 1 under key 37 and plain sends 0.
        dark = new Customization( "Dark", true, false, 0, 0, 0, false, false, false, false, false );
        ArrayList<Customization> customizations = new ArrayList<Customization>();
        customizations.add( plain );
        customizations.add( dark );
        FileIOService.saveUserCustomizationsToFile( app, customizations );
    }

    /**
     * Under Robolectric, sendBroadcast only queues delivery on the main looper, so the idle runs
     * the receivers now; without it, the checks would see the state before the broadcast.
     */
    private void send( Intent intent ) {
        app.sendBroadcast( intent );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    // The values of `key` in the messages sent to the watch, oldest first.
    private String valuesSent( int key ) throws Exception {
        // Messages without the key are skipped, so the string lists only sends that carried it.
        // For example, sends of 1 and then 0 under key 37 give "[1, 0]", and no such send gives
        // "[]".
        List<Long> values = new ArrayList<Long>();
        for ( PebbleAppStandIn.Message m : PebbleAppStandIn.getSent() ) {
            PebbleDictionary d = m.getDictionary();
            if ( d.contains( key ) ) {
                values.add( d.getInteger( key ) );
            }
        }
        return values.toString();
    }

    /**
     * Builds a FIRE_SETTING intent that carries the given bundle under the plug-in's bundle key.
     */
    private Intent fire( Bundle bundle ) {
        return new Intent( FIRE ).putExtra( MBConstants.TASKER_BUNDLE, bundle );
    }

    @Test
    public void manifestActionsGlanceCurrentAppAppListAndRetune() throws Exception {
        // launchGlance is a manifest action, so it is answered with no service running.
        send( new Intent( ExternalActionReceiver.launchGlance ) );
        assertEquals( MBConstants.GLANCE_UUID, PebbleAppStandIn.getRunningApp() );

        // The receiver echoes these two preference values back under app_name and app_package.
        prefs.edit().putString( "current_responding_app_name", "Player B" )
                .putString( "current_responding_app_package", "com.b.player" ).commit();
        send( new Intent( ExternalActionReceiver.requestCurrentApp ) );
        Intent current = lastBroadcast( MBConstants.currentAppBroadcast );
        assertEquals( "Player B", current.getStringExtra( "app_name" ) );
        assertEquals( "com.b.player", current.getStringExtra( "app_package" ) );

        // The app list goes only to Catapult, and only when it is installed.
        send( new Intent( ExternalActionReceiver.requestAppList ) );
        // Before the target package is installed, no sendAppList broadcast is made at all.
        assertNull( lastBroadcast( ExternalActionReceiver.sendAppList ) );
        PackageInfo catapult = new PackageInfo();
        catapult.packageName = "com.matthewtole.android.catapult";
        shadowOf( app.getPackageManager() ).installPackage( catapult );
        send( new Intent( ExternalActionReceiver.requestAppList ) );
        Intent list = lastBroadcast( ExternalActionReceiver.sendAppList );
        assertEquals( "com.matthewtole.android.catapult", list.getPackage() );
        // Packages come in the order setUp saved them.
        assertEquals( "[com.a.player, com.b.player]", String.valueOf( list.getStringArrayListExtra( "app_list" ) ) );

        // A volume-changed broadcast is passed on to the watch: 42 arrives under key 24 in exactly
        // one message.
        send( new Intent( "com.squallydoc.retune.intent.volume_changed" ).putExtra( "volume", 42 ) );
        assertEquals( "[42]", valuesSent( 24 ) );
    }

    @Test
    public void taskerFireSettingCustomizationAppLaunchCloseAndDefault() throws Exception {
        // One bundle carries four options, and all four are applied by a single fire.
        Bundle b = new Bundle();
        b.putInt( MBConstants.TASKER_CUSTOMIZATION_ID, dark.getId() );
        b.putString( MBConstants.TASKER_CHOOSE_APP, "com.b.player" );
        // Launch is flagged by storing the key's own name as its value; close below works the same
        // way.
        b.putString( MBConstants.TASKER_LAUNCH_WA, MBConstants.TASKER_LAUNCH_WA );
        b.putInt( MBConstants.TASKER_DEFAULT_CUSTOMIZATION_ID, dark.getId() );
        send( fire( b ) );
        // Key 37 (dark theme): the chosen customization, then the default one, as the pack is unpaid.
        assertEquals( "[1, 0]", valuesSent( 37 ) );
        assertEquals( "com.b.player", prefs.getString( "current_responding_app_package", null ) );
        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, PebbleAppStandIn.getRunningApp() );
        // Both customization ids in the bundle are dark's, so the current selection must be dark
        // whichever option stored it.
        assertEquals( dark.getId(), PreferredAppManager.getCurrentSelectedCustomization( app ).getId() );

        Bundle close = new Bundle();
        close.putString( MBConstants.TASKER_CLOSE_WA, MBConstants.TASKER_CLOSE_WA );
        send( fire( close ) );
        assertNull( PebbleAppStandIn.getRunningApp() );

        // The close option may open another watch app instead.
        prefs.edit().putString( "tasker_close_option", "3" ).commit();
        send( fire( close ) );
        // With tasker_close_option set to "3", the close ends with CANVAS_UUID running instead of
        // no app.
        assertEquals( MBConstants.CANVAS_UUID, PebbleAppStandIn.getRunningApp() );

        // A FIRE_SETTING without the plug-in's bundle does nothing.
        send( new Intent( FIRE ) );
        // The running app is unchanged, which shows that the bare intent was ignored.
        assertEquals( MBConstants.CANVAS_UUID, PebbleAppStandIn.getRunningApp() );
    }

    @Test
    public void runTimeActionsReachTheReceiverMainServiceRegisters() {
        // Not in the manifest: nothing answers before MainService runs.
        send( new Intent( ExternalActionReceiver.launchWatchAppAction ) );
        assertNull( PebbleAppStandIn.getRunningApp() );

        // Creating MainService registers the run-time receiver that answers the actions below.
        Robolectric.buildService( MainService.class ).create();
        // Robolectric would hand the key events meant for the player's package to the app's own
        // RemoteControlReceiver, which a device never does.
        for ( ShadowApplication.Wrapper w : shadowOf( app ).getRegisteredReceivers() ) {
            if ( w.getBroadcastReceiver() instanceof RemoteControlReceiver ) {
                app.unregisterReceiver( w.getBroadcastReceiver() );
            }
        }
        send( new Intent( ExternalActionReceiver.launchWatchAppAction ) );
        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, PebbleAppStandIn.getRunningApp() );
        send( new Intent( ExternalActionReceiver.closeWatchAppAction ) );
        assertNull( PebbleAppStandIn.getRunningApp() );

        // The user may refuse outside launches.
        prefs.edit().putBoolean( "accept_launch_watchap", false ).commit();
        send( new Intent( ExternalActionReceiver.launchWatchAppAction ) );
        assertNull( PebbleAppStandIn.getRunningApp() );

        // changeApp takes a package under the extra named app_name, and it still works with
        // outside launches refused.
        send( new Intent( ExternalActionReceiver.changeApp ).putExtra( "app_name", "com.a.player" ) );
        assertEquals( "com.a.player", prefs.getString( "current_responding_app_package", null ) );

        // The command is re-sent as a MEDIA_BUTTON broadcast aimed at the package changeApp just
        // chose. This is why RemoteControlReceiver was unregistered above.
        send( new Intent( "ca.garbenia.musicboss.MEDIA_COMMAND" ).putExtra( "command", KeyEvent.KEYCODE_MEDIA_NEXT ) );
        Intent key = lastBroadcast( Intent.ACTION_MEDIA_BUTTON );
        assertEquals( "com.a.player", key.getPackage() );
        KeyEvent event = key.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
        assertEquals( KeyEvent.KEYCODE_MEDIA_NEXT, event.getKeyCode() );
    }

    // Picks `position` in the edit screen's spinner `id` after the four setup selections.
    private ShadowActivity pick( int id, int position ) {
        // setup() runs create through resume so the spinners exist, and the idle lets the setup
        // selections settle before the real pick.
        Activity activity = Robolectric.buildActivity( TaskerPluginActivity.class, new Intent( EDIT ) ).setup().get();
        shadowOf( Looper.getMainLooper() ).idle();
        ( ( Spinner ) activity.findViewById( id ) ).setSelection( position );
        shadowOf( Looper.getMainLooper() ).idle();
        // A pick finishes the screen at once, so its result is ready to read.
        assertTrue( activity.isFinishing() );
        return shadowOf( activity );
    }

    @Test
    public void taskerEditScreenResultsDriveFireSetting() {
        // By the blurbs checked below, position 1 is launch and position 2 is close.
        ShadowActivity launch = pick( R.id.sp_tasker_launch_close_list, 1 );
        assertEquals( Activity.RESULT_OK, launch.getResultCode() );
        assertEquals( "Launch Watch App", launch.getResultIntent().getStringExtra( MBConstants.TASKER_BLURB ) );
        send( fire( launch.getResultIntent().getBundleExtra( MBConstants.TASKER_BUNDLE ) ) );
        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, PebbleAppStandIn.getRunningApp() );

        ShadowActivity close = pick( R.id.sp_tasker_launch_close_list, 2 );
        assertEquals( "Close Watch App", close.getResultIntent().getStringExtra( MBConstants.TASKER_BLURB ) );
        send( fire( close.getResultIntent().getBundleExtra( MBConstants.TASKER_BUNDLE ) ) );
        assertNull( PebbleAppStandIn.getRunningApp() );

        // Spinner position 2 is the second app of the list, under the "Select App" header.
        ShadowActivity change = pick( R.id.sp_tasker_app_list, 2 );
        assertEquals( "Change App: Player B", change.getResultIntent().getStringExtra( MBConstants.TASKER_BLURB ) );
        send( fire( change.getResultIntent().getBundleExtra( MBConstants.TASKER_BUNDLE ) ) );
        assertEquals( "com.b.player", prefs.getString( "current_responding_app_package", null ) );
    }

    @Test
    public void taskerEditScreenOffersNoCustomizationUnpaid() {
        // Unpaid, both customization spinners hold only the not-purchased entry, even though setUp
        // saved two customizations.
        Activity activity = Robolectric.buildActivity( TaskerPluginActivity.class, new Intent( EDIT ) ).setup().get();
        for ( int id : new int[]{ R.id.sp_tasker_customization_list, R.id.sp_tasker_default_customization_list } ) {
            Spinner spinner = activity.findViewById( id );
            assertEquals( 1, spinner.getAdapter().getCount() );
            assertEquals( "Customization Pack Not Purchased", spinner.getAdapter().getItem( 0 ) );
        }
    }
}
