/*
 * Exercises MainActivity end to end under Robolectric. Each test seeds preferences and the saved
 * app list, builds the activity, and drives its views, menu and drawer. It then checks the saved
 * list, preferences, started intents, dialogs, toasts and the dictionaries sent to the watch.
 * returningUser stores the running version name and turns the special-features reminder off, so
 * start() opens the main screen without the update screen; the first test skips it to see the
 * first-run and update paths. The main looper is idled after most actions because clicks, dialogs
 * and watch sends are posted to it. Helpers such as row, longPress and lastStarted read the screen
 * and the started-intent queue the way each check needs.
 */
package ca.garbenia.musicboss;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Paid;
import standin.PebbleAppStandIn;
import standin.PlayStoreStandIn;

import static ca.garbenia.musicboss.TestHost.lastSent;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: MainActivity started from the manifest, driven by its views,
 * menu and drawer; checked by what reaches the Pebble stand-in, the saved list and preferences, and
 * the screens and dialogs it opens.
 */
@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Returned by TestHost.setUp; the paid-profile test hands it to Paid.expansionPack.
     */
    private PlayStoreStandIn store;

    @Before
    public void setUp() {
        store = TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences( app );
    }

    // A user who ran this version before and turned the special-features reminder off.
    private void returningUser( PInfo... apps ) throws Exception {
        // Storing the running version name keeps start() from opening UpdateActivity.
        prefs.edit().putString( "versionname", MainActivity.getVersionName( app, MainActivity.class ) )
                .putBoolean( "heart_app", true ).putBoolean( "remind_android_special_feature_key", false ).commit();
        // The list is saved in argument order, and then each preferred app is made the current
        // responding app. A list with one preferred app therefore starts with that app in the
        // header.
        FileIOService.saveUserAppListToFile( new ArrayList<PInfo>( Arrays.asList( apps ) ), app );
        for ( PInfo p : apps ) {
            if ( p.getIsPreferedApp() ) {
                PreferredAppManager.saveCurrentRespondingApp( p, app, "test" );
            }
        }
    }

    private static PInfo info( String name, String pkg, boolean preferred ) {
        // Every app gets version "1", all flags false and a default Customization, so only name,
        // package and preferred status vary.
        PInfo p = new PInfo( name, pkg, "1", 1, false, false, false, false, false, false, new Customization() );
        p.setPreferredStatus( preferred );
        return p;
    }

    // An installed app with a launcher activity, and a receiver of media buttons if asked.
    private void install( String label, String pkg, boolean mediaReceiver ) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf( app.getPackageManager() );
        pm.installPackage( pi );
        // The launcher filter makes the app appear in the choose dialog's all-apps view. The
        // media-button filter on the same component also puts it in the media-receiver view.
        ComponentName c = new ComponentName( pkg, pkg + ".Main" );
        pm.addActivityIfNotPresent( c );
        IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
        launcher.addCategory( Intent.CATEGORY_LAUNCHER );
        pm.addIntentFilterForActivity( c, launcher );
        if ( mediaReceiver ) {
            pm.addReceiverIfNotPresent( c );
            pm.addIntentFilterForReceiver( c, new IntentFilter( Intent.ACTION_MEDIA_BUTTON ) );
        }
    }

    private static void idle() {
        shadowOf( getMainLooper() ).idle();
    }

    private MainActivity start() {
        // setup() runs create, start and resume, and the idle then runs what those posted, such as
        // dialogs and watch sends.
        MainActivity a = Robolectric.buildActivity( MainActivity.class ).setup().get();
        idle();
        return a;
    }

    private List<String> savedNames() {
        List<String> names = new ArrayList<String>();
        for ( PInfo p : FileIOService.loadUserAppListFromFile( app, "test" ) ) {
            // The preferred app is marked with "*", so ["Alpha", "Beta*"] means Beta is
            // controlled. The names are read from the file, not the adapter, so they show what was
            // saved.
            names.add( p.getAppName() + ( p.getIsPreferedApp() ? "*" : "" ) );
        }
        return names;
    }

    // The last activity started since the previous call.
    private Intent lastStarted() {
        Intent last = null;
        // Drains the started-activity queue, so each call sees only starts made since the last
        // call and returns null when there were none.
        for ( Intent i = shadowOf( app ).getNextStartedActivity(); i != null; i = shadowOf( app ).getNextStartedActivity() ) {
            last = i;
        }
        return last;
    }

    // A started screen by class (and action), or a link by its address.
    private static String opened( Intent i ) {
        // Links have no component, so their data string is returned. Screens give the short class
        // name plus any action, for example "CustomizationAddonActivity tab_1".
        if ( i.getComponent() == null ) {
            return i.getDataString();
        }
        return i.getComponent().getClassName().replace( "ca.garbenia.musicboss.", "" )
                + ( i.getAction() == null ? "" : " " + i.getAction() );
    }

    private static ListView list( MainActivity a ) {
        return ( ListView ) a.findViewById( R.id.lv_customizations );
    }

    private static String header( MainActivity a ) {
        return ( ( TextView ) a.findViewById( R.id.tv_preferred_app_display ) ).getText().toString();
    }

    private static String text( AlertDialog d, int id ) {
        return ( ( TextView ) d.findViewById( id ) ).getText().toString();
    }

    // The row on screen at position, as the list laid it out.
    private static View row( ListView list, int position ) {
        // The idle lets the list lay out its children first. getChildAt counts from the first
        // visible row, so the position is offset by it.
        idle();
        return list.getChildAt( position - list.getFirstVisiblePosition() );
    }

    // A long press as the user makes it: touch down on the row, held, lifted.
    private static void longPress( ListView list, int position ) {
        View r = row( list, position );
        // The touch lands 10 pixels in from the row's left edge, at its vertical middle.
        float x = r.getLeft() + 10, y = r.getTop() + r.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent( MotionEvent.obtain( down, down, MotionEvent.ACTION_DOWN, x, y, 0 ) );
        // Holding for twice the long-press timeout crosses the threshold, so the list fires a long
        // click and the later ACTION_UP is not taken as a tap.
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 2 * ViewConfiguration.getLongPressTimeout() ) );
        list.dispatchTouchEvent( MotionEvent.obtain( down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0 ) );
        idle();
    }

    private static List<String> names( ListView list ) {
        // The adapter is read, so the names reflect the dialog's current filter rather than the
        // saved file.
        List<String> names = new ArrayList<String>();
        for ( int i = 0; i < list.getAdapter().getCount(); i++ ) {
            names.add( ( ( PInfo ) list.getAdapter().getItem( i ) ).getAppName() );
        }
        return names;
    }

    private static AlertDialog latestDialog() {
        return ( AlertDialog ) ShadowAlertDialog.getLatestDialog();
    }

    // The first run shows the empty list, drawer and menu, starts the watch app and
    // MainService, opens FirstRunActivity and the install snackbar; a new version opens UpdateActivity.
    @Test
    public void mainScreenOpensOnFirstRunAndAfterAnUpdate() throws Exception {
        MainActivity a = start();

        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, PebbleAppStandIn.getRunningApp() );
        // MainService is the first service started.
        assertEquals( MainService.class.getName(), shadowOf( app ).getNextStartedService().getComponent().getClassName() );
        assertEquals( "FirstRunActivity", opened( lastStarted() ) );
        Snackbar install = SnackbarManager.getCurrentSnackbar();
        assertEquals( app.getString( R.string.snack_bar_install_watch_app ), install.getText().toString() );
        // The snackbar must be showing and attached to this activity's own window.
        assertTrue( install.isShowing() && install.getRootView() == a.getWindow().getDecorView() );
        assertEquals( View.VISIBLE, a.findViewById( R.id.emptyListLayout ).getVisibility() );
        assertEquals( View.GONE, a.findViewById( R.id.lv_customizations ).getVisibility() );
        // The drawer has ten items; drawerItems covers positions 0 to 9.
        assertEquals( 10, ( ( ListView ) a.findViewById( R.id.left_drawer ) ).getAdapter().getCount() );
        assertNotNull( ( ( Toolbar ) a.findViewById( R.id.toolbar ) ).getMenu().findItem( R.id.b_add_app ) );
        // The watch-app version probe follows three seconds later.
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 3 ) );
        assertNotNull( lastSent( 66 ) );

        // An older stored version makes the next start open UpdateActivity and store the running
        // version.
        prefs.edit().putString( "versionname", "Version: 0.9" ).commit();
        start();
        assertEquals( "UpdateActivity", opened( lastStarted() ) );
        assertEquals( MainActivity.getVersionName( app, MainActivity.class ), prefs.getString( "versionname", null ) );
    }

    // The choose dialog lists media-button receivers (not this app), all apps once the box
    // is off, filtered by name, which clears the pick; OK adds the pick, which becomes the controlled
    // app, and the watch gets the list.
    @Test
    public void addAnAppFromTheChooseDialog() throws Exception {
        // Only Beat Player receives media buttons, so the default filtered view lists it alone.
        install( "Beat Player", "com.example.beat", true );
        install( "Notes", "com.example.notes", false );
        returningUser();
        MainActivity a = start();
        a.findViewById( R.id.b_empty_list_add_app ).performClick();
        AlertDialog d = latestDialog();
        ListView choices = ( ListView ) d.findViewById( R.id.lv_app_list );
        assertEquals( Arrays.asList( "Beat Player" ), names( choices ) );
        // Beat Player is picked, and then typing a query clears the pick, so OK only toasts that
        // no app is selected.
        choices.performItemClick( null, 0, 0 );
        ( ( SearchView ) d.findViewById( R.id.sb_app_search ) ).setQuery( "BEAT", false );
        assertFalse( ( ( RadioButton ) row( choices, 0 ).findViewById( R.id.rb_selected_app ) ).isChecked() );
        d.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        idle();
        assertEquals( "No App selected", ShadowToast.getTextOfLatestToast() );

        a.findViewById( R.id.b_empty_list_add_app ).performClick();
        d = latestDialog();
        choices = ( ListView ) d.findViewById( R.id.lv_app_list );
        ( ( CheckBox ) d.findViewById( R.id.cb_only_media_receivers ) ).setChecked( false );
        assertTrue( names( choices ).containsAll( Arrays.asList( "Beat Player", "Notes" ) ) );
        assertFalse( names( choices ).contains( "Music Boss" ) );
        ( ( SearchView ) d.findViewById( R.id.sb_app_search ) ).setQuery( "NOT", false );
        assertEquals( Arrays.asList( "Notes" ), names( choices ) );

        choices.performItemClick( null, 0, 0 );
        d.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        idle();
        assertEquals( "Notes added to your list", ShadowToast.getTextOfLatestToast() );
        // The first app added becomes the preferred one, and its name goes to the watch under key
        // 70.
        assertEquals( Arrays.asList( "Notes*" ), savedNames() );
        assertEquals( "Notes", header( a ) );
        assertEquals( "Notes", lastSent( 70 ).getString( 70 ) );
        assertEquals( View.VISIBLE, list( a ).getVisibility() );
    }

    // A row tap makes its app the controlled one (saved, header, index to the watch); the
    // radio of another row does the same for that row.
    @Test
    public void chooseTheControlledApp() throws Exception {
        returningUser( info( "Alpha", "com.example.alpha", true ), info( "Beta", "com.example.beta", false ) );
        MainActivity a = start();
        // Tapping row 1 makes Beta controlled, and key 104 carries its index, 1.
        list( a ).performItemClick( row( list( a ), 1 ), 1, 1 );
        idle();
        assertEquals( Arrays.asList( "Alpha", "Beta*" ), savedNames() );
        assertEquals( "Beta", header( a ) );
        assertEquals( 1L, lastSent( 104 ).getInteger( 104 ).longValue() );

        // The radio in row 0 switches control back to Alpha and also updates the current-app
        // package preference.
        row( list( a ), 0 ).findViewById( R.id.rb_current_customization ).performClick();
        idle();
        assertEquals( "You are now controlling Alpha", ShadowToast.getTextOfLatestToast() );
        assertEquals( Arrays.asList( "Alpha*", "Beta" ), savedNames() );
        assertEquals( "com.example.alpha", prefs.getString( "current_responding_app_package", null ) );
        assertEquals( "Alpha", header( a ) );
    }

    // A long press asks first and is no tap; removing the controlled app hands control to
    // the first app left; removing the last one leaves the placeholder and the empty view.
    @Test
    public void removeAnAppAfterConfirming() throws Exception {
        returningUser( info( "Alpha", "com.example.alpha", true ), info( "Beta", "com.example.beta", false ),
                info( "Gamma", "com.example.gamma", false ) );
        MainActivity a = start();
        ListView list = list( a );
        // The long press only opens the confirmation; the saved list is unchanged until OK.
        longPress( list, 1 );
        assertEquals( "Remove Beta from your list?", text( latestDialog(), R.id.tv_custom_name ) );
        assertEquals( Arrays.asList( "Alpha*", "Beta", "Gamma" ), savedNames() );
        latestDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        idle();
        assertEquals( Arrays.asList( "Alpha*", "Gamma" ), savedNames() );

        // Removing the controlled Alpha passes control to Gamma, the first app left, which is sent
        // under key 70.
        longPress( list, 0 );
        latestDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        idle();
        assertEquals( Arrays.asList( "Gamma*" ), savedNames() );
        assertEquals( "Gamma", header( a ) );
        assertEquals( "Gamma", lastSent( 70 ).getString( 70 ) );

        // Removing the last app leaves one placeholder entry with the dummy text, marked
        // preferred, and shows the empty layout.
        longPress( list, 0 );
        latestDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        idle();
        assertEquals( Arrays.asList( app.getString( R.string.dummy_app_text ) + "*" ), savedNames() );
        assertEquals( View.VISIBLE, a.findViewById( R.id.emptyListLayout ).getVisibility() );
    }

    // Menu sort orders A-Z ignoring case (BeanComparator on the names), saves and resends.
    @Test
    public void sortTheListAtoZIgnoringCase() throws Exception {
        // The mixed-case names check that "beta" sorts between "Alpha" and "Zulu"; a
        // case-sensitive order would put it last. Zulu keeps its star after the move.
        returningUser( info( "beta", "b", false ), info( "Zulu", "z", true ), info( "Alpha", "a", false ) );
        MainActivity a = start();
        shadowOf( a ).clickMenuItem( R.id.b_sort );
        idle();
        assertEquals( Arrays.asList( "Alpha", "beta", "Zulu*" ), savedNames() );
        // Key 70 carries the names joined by "|" in the new order.
        assertEquals( "Alpha|beta|Zulu", lastSent( 70 ).getString( 70 ) );
        // BeanComparator looks up getAppName by name, and "abc" and "ABC" compare as equal.
        assertEquals( 0, new BeanComparator( PInfo.class, "getAppName" ).compare( info( "abc", "x", false ), info( "ABC", "y", false ) ) );
    }

    // The expand button opens a row's options and closes the row open before; a flag is
    // saved and, for the controlled app, copied to the current-app settings; notification track
    // data and lock-screen capture exclude each other; help opens its dialog.
    @Test
    public void perAppOptionsInTheExpandedRow() throws Exception {
        returningUser( info( "Alpha", "com.example.alpha", true ), info( "Beta", "com.example.beta", false ) );
        MainActivity a = start();
        // Both rows are fetched before expanding, so the same views are checked after each click.
        View r0 = row( list( a ), 0 );
        View r1 = row( list( a ), 1 );
        r0.findViewById( R.id.expandButton ).performClick();
        assertEquals( View.VISIBLE, r0.findViewById( R.id.dropdown_row ).getVisibility() );
        r1.findViewById( R.id.expandButton ).performClick();
        assertEquals( View.GONE, r0.findViewById( R.id.dropdown_row ).getVisibility() );
        assertEquals( View.VISIBLE, r1.findViewById( R.id.dropdown_row ).getVisibility() );

        ( ( CheckBox ) r1.findViewById( R.id.cb_alt_volume ) ).setChecked( true );
        assertTrue( FileIOService.loadUserAppListFromFile( app, "test" ).get( 1 ).getEmulateHWVolume() );
        assertFalse( prefs.getBoolean( "current_app_alt_volume", false ) );
        ( ( CheckBox ) r0.findViewById( R.id.cb_alt_volume ) ).setChecked( true );
        assertTrue( prefs.getBoolean( "current_app_alt_volume", false ) );

        CheckBox lockScreen = ( CheckBox ) r0.findViewById( R.id.cb_capture_lockscreen_media_data );
        // Ticking notification track data unticks lock-screen capture, and both the saved app and
        // the current-app preference follow.
        lockScreen.setChecked( true );
        ( ( CheckBox ) r0.findViewById( R.id.cb_requires_noti_track_method ) ).setChecked( true );
        assertFalse( lockScreen.isChecked() );
        PInfo alpha = FileIOService.loadUserAppListFromFile( app, "test" ).get( 0 );
        assertTrue( alpha.getUseNotificationTrackDataMethod() );
        assertFalse( alpha.getCaptureLockScreenMediaData() );
        assertTrue( prefs.getBoolean( "current_responding_app_noti_data", false ) );

        r0.findViewById( R.id.ib_about_wake ).performClick();
        assertEquals( app.getString( R.string.wake_for_remote_help ), shadowOf( latestDialog() ).getMessage().toString() );
    }

    // With the expansion pack paid: the row's watch profile is saved, and sent for the controlled
    // app, when the user picks one, not each time the row is drawn.
    @Test
    public void paidProfileOfARowIsSavedWhenPicked() throws Exception {
        Paid.expansionPack( store );
        CustomizationTest.open( "tab_0" );
        Customization dark = new Customization( "Dark", true, false, 0, 0, 0, false, false, false, false, false );
        FileIOService.saveUserCustomizationsToFile( app, new ArrayList<Customization>( Arrays.asList( dark ) ) );
        returningUser( info( "Alpha", "com.example.alpha", true ) );
        MainActivity a = start();
        // Counts the sends under key 37 before expanding; expanding and redrawing must not add
        // any.
        int sent = TestHost.sentWith( 37 ).size();
        row( list( a ), 0 ).findViewById( R.id.expandButton ).performClick();
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
        // invalidateViews redraws the rows and rebinds the profile spinner, and no send may
        // result.
        list( a ).invalidateViews();
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
        assertEquals( sent, TestHost.sentWith( 37 ).size() );

        // Default, the current profile, then the saved ones.
        ( ( Spinner ) row( list( a ), 0 ).findViewById( R.id.sp_app_customization_profile ) ).setSelection( 2 );
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
        // Position 2 is dark, the first saved profile. It is stored on the app and, because Alpha
        // is controlled, sent as 1 under key 37.
        assertEquals( dark.getId(), FileIOService.loadUserAppListFromFile( app, "test" ).get( 0 ).getWatchAppCustomization().getId() );
        assertEquals( 1L, ( long ) lastSent( 37 ).getInteger( 37 ) );
    }

    // The header launches the controlled app; an app no longer installed gets a toast.
    @Test
    public void launchTheControlledAppFromTheHeader() throws Exception {
        install( "Notes", "com.example.notes", false );
        returningUser( info( "Notes", "com.example.notes", true ) );
        MainActivity a = start();
        a.findViewById( R.id.launch_app_background_layout ).performClick();
        assertEquals( "com.example.notes", lastStarted().getComponent().getPackageName() );

        // Pointing the current package at an uninstalled name makes the header click show a toast
        // instead of starting anything.
        prefs.edit().putString( "current_responding_app_package", "com.example.gone" ).commit();
        a.findViewById( R.id.launch_app_background_layout ).performClick();
        assertEquals( "App not installed.", ShadowToast.getTextOfLatestToast() );
        assertNull( lastStarted() );
    }

    // The toolbar menu's items.
    @Test
    public void toolbarMenu() throws Exception {
        returningUser( info( "Notes", "com.example.notes", true ) );
        MainActivity a = start();
        shadowOf( a ).clickMenuItem( R.id.action_notification_service );
        assertEquals( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", lastStarted().getAction() );
        shadowOf( a ).clickMenuItem( R.id.action_share );
        // Share and email go through a chooser, so the real intent is its EXTRA_INTENT.
        Intent share = lastStarted().getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( app.getString( R.string.share_text ), share.getStringExtra( Intent.EXTRA_TEXT ) );
        shadowOf( a ).clickMenuItem( R.id.action_heart );
        assertEquals( MBConstants.PAS_LINK, opened( lastStarted() ) );

        shadowOf( a ).clickMenuItem( R.id.action_contact_developer );
        latestDialog().findViewById( R.id.ib_email ).performClick();
        Intent mail = lastStarted().getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( "developer@devsite.example", mail.getData().getSchemeSpecificPart() );
        String body = mail.getStringExtra( Intent.EXTRA_TEXT );
        // The mail body lists the saved apps and the watch firmware version, each line ending in a
        // newline.
        assertTrue( body, body.contains( "Music Apps: Notes\n" ) && body.contains( "Pebble Firmware Version: 3.12.0\n" ) );

        shadowOf( a ).clickMenuItem( R.id.action_about );
        Intent about = lastStarted();
        assertEquals( "About", opened( about ) );
        // About is built from the intent the menu started, and it shows the app name and version
        // in its first content view.
        ViewGroup shown = ( ViewGroup ) Robolectric.buildActivity( About.class, about ).setup().get().findViewById( android.R.id.content );
        assertEquals( "Music Boss\nVersion: 1.0", ( ( TextView ) shown.getChildAt( 0 ) ).getText().toString() );

        shadowOf( a ).clickMenuItem( R.id.action_privacy );
        assertEquals( "Privacy Policy", shadowOf( latestDialog() ).getTitle().toString() );
    }

    // Each drawer item opens its screen, link or dialog.
    @Test
    public void drawerItems() throws Exception {
        returningUser();
        MainActivity a = start();
        ListView drawer = ( ListView ) a.findViewById( R.id.left_drawer );
        // Drawer item 0 opens a list dialog whose first entry opens PAS_LINK.
        drawer.performItemClick( null, 0, 0 );
        ( ( ListView ) latestDialog().findViewById( R.id.lv_list_dialog ) ).performItemClick( null, 0, 0 );
        assertEquals( MBConstants.PAS_LINK, opened( lastStarted() ) );

        // Index i is the drawer position. null marks positions checked elsewhere: 0 above and 5,
        // the help list, below.
        String[] opens = { null, "CustomizationAddonActivity", "CustomizationAddonActivity tab_1",
                "CustomizationAddonActivity tab_2", "PebbleTimeConfigurationSelection", null, MBConstants.PAS_LINK,
                "PreferenceActivity", "https://play.google.com/store/search?q=pub:Example Dev" };
        for ( int i = 1; i < opens.length; i++ ) {
            if ( opens[ i ] != null ) {
                drawer.performItemClick( null, i, i );
                assertEquals( opens[ i ], opened( lastStarted() ) );
            }
        }
        // Drawer item 5 reopens the help dialog on each pass; its entries, in order, start these
        // screens.
        String[] help = { "ChooseTutorial", "TutorialNotificationCapture", "MusicBossCommandsActivity",
                "TaskerInstructions", "Help" };
        for ( int i = 0; i < help.length; i++ ) {
            drawer.performItemClick( null, 5, 5 );
            ( ( ListView ) latestDialog().findViewById( R.id.lv_list_dialog ) ).performItemClick( null, i, i );
            Intent started = lastStarted();
            assertEquals( help[ i ], opened( started ) );
            if ( help[ i ].equals( "TaskerInstructions" ) ) {
                // TaskerInstructions loads the instructions URL into a WebView, its first content
                // view.
                ViewGroup page = ( ViewGroup ) Robolectric.buildActivity( TaskerInstructions.class, started ).setup().get().findViewById( android.R.id.content );
                assertEquals( MBConstants.tasker_instructions_url, shadowOf( ( WebView ) page.getChildAt( 0 ) ).getLastLoadedUrl() );
            }
        }
        // Item 9 opens a dialog of contact links.
        drawer.performItemClick( null, 9, 9 );
        latestDialog().findViewById( R.id.ib_twitter ).performClick();
        assertEquals( "https://twitter.com/ExampleDev", opened( lastStarted() ) );
    }

    // On resume the notification-access reminder shows first (the remote-control one waits
    // behind it); once dismissed for good, the remote-control one shows; the special-features one
    // closes the others, and its Enable opens the notification-access settings.
    @Test
    public void reminderDialogsOnResume() throws Exception {
        // The first app uses notification track data and the second the remote controller, so both
        // reminders apply.
        PInfo pandora = info( "Pandora", "com.pandora.android", true );
        pandora.setUseNotificationTrackDataMethod( true );
        PInfo youTube = info( "YouTube", "com.google.android.youtube", false );
        youTube.setUseRemoteController( true );
        returningUser( pandora, youTube );
        // The controller is kept so that pause and resume can be replayed.
        ActivityController<MainActivity> c = Robolectric.buildActivity( MainActivity.class ).setup();
        idle();
        AlertDialog d = latestDialog();
        assertEquals( app.getString( R.string.notification_dialog_message_some_apps ), text( d, R.id.tvAppSpecificText ) );
        // The negative button turns the notification reminder off, so the next resume shows the
        // remote-control one.
        d.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
        idle();

        c.pause().resume();
        idle();
        d = latestDialog();
        assertTrue( d.isShowing() );
        assertEquals( app.getString( R.string.remind_remote_control ), text( d, R.id.tvAppSpecificText ) );

        // Turning the special-features reminder back on makes it show on resume.
        prefs.edit().putBoolean( "remind_android_special_feature_key", true ).commit();
        c.pause().resume();
        idle();
        AlertDialog special = latestDialog();
        assertEquals( app.getString( R.string.lollipop_warning_title ), shadowOf( special ).getTitle().toString() );
        // Of every dialog shown so far, only the special-features one is still showing.
        for ( Dialog shown : ShadowDialog.getShownDialogs() ) {
            assertEquals( shown == special, shown.isShowing() );
        }
        special.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        idle();
        assertEquals( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", lastStarted().getAction() );
    }

    // With the debug setting on, the main screen posts the debugging notification; its
    // Send BEGIN reaches the running MainService, which announces the album art to the watch, and
    // Send DATA sends the art in chunks and then its end.
    @Test
    public void debugNotificationSendsBeginAndData() throws Exception {
        returningUser( info( "Notes", "com.example.notes", true ) );
        prefs.edit().putBoolean( "key_show_debugging_messages", true ).commit();
        // A 200x200 red bitmap is saved as the album art so that BEGIN has art to announce.
        Bitmap art = Bitmap.createBitmap( 200, 200, Bitmap.Config.ARGB_8888 );
        art.eraseColor( Color.RED );
        FileIOService.saveBitmapToSDCard( app, art );
        start();
        // The service is built from the intent the activity started and given a start command, and
        // the idle then posts the notification.
        Robolectric.buildService( MainService.class, shadowOf( app ).getNextStartedService() ).create().startCommand( 0, 1 );
        idle();
        NotificationManager nm = ( NotificationManager ) app.getSystemService( Context.NOTIFICATION_SERVICE );
        Notification n = shadowOf( nm ).getNotification( 1 );
        assertEquals( "Music Boss Debugging Tool", n.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Send BEGIN", n.actions[ 0 ].title.toString() );
        assertEquals( "Send DATA", n.actions[ 1 ].title.toString() );

        n.actions[ 0 ].actionIntent.send();
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 3 ) );
        // Three seconds after BEGIN, key 154 holds a positive value.
        assertTrue( lastSent( 154 ).getUnsignedIntegerAsLong( 154 ) > 0 );
        // Sending BEGIN posts the notification anew; its DATA is the one the user taps.
        shadowOf( nm ).getNotification( 1 ).actions[ 1 ].actionIntent.send();
        idle();
        // DATA sends a message under key 153, and the last message under key 155 carries the value
        // checked.
        assertNotNull( lastSent( 153 ) );
        assertEquals( 1985L, lastSent( 155 ).getUnsignedIntegerAsLong( 155 ).longValue() );
    }

    // Below Android 4.3 the Pebble Time item opens the colour picker built from the
    // colormap asset; a pick is saved and sent to the watch as a forced colour.
    @Test
    @GraphicsMode( GraphicsMode.Mode.NATIVE )
    public void colourPickerBelowAndroid43() throws Exception {
        returningUser();
        MainActivity a = start();
        // SDK_INT is lowered to 17 only around the drawer click and restored in finally, so later
        // code sees the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", 17 );
        try {
            ( ( ListView ) a.findViewById( R.id.left_drawer ) ).performItemClick( null, 4, 4 );
        } finally {
            ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", sdk );
        }
        AlertDialog d = latestDialog();
        ListView colours = ( ListView ) d.findViewById( R.id.colorPickerList );
        // The colormap asset yields 64 entries, and item 5 is fully opaque.
        assertEquals( 64, colours.getAdapter().getCount() );
        int picked = ( Integer ) colours.getAdapter().getItem( 5 );
        assertEquals( 0xFF, Color.alpha( picked ) );
        colours.performItemClick( null, 5, 5 );
        idle();
        // The pick is saved under pre_jb_mr_2_color and sent under key 97 with 1 under key 103,
        // and then the dialog closes.
        assertEquals( picked, prefs.getInt( MBConstants.pre_jb_mr_2_color, 0 ) );
        PebbleDictionary colour = lastSent( 97 );
        assertEquals( picked, colour.getInteger( 97 ).intValue() );
        assertEquals( 1L, colour.getUnsignedIntegerAsLong( 103 ).longValue() );
        assertFalse( d.isShowing() );
    }
}
