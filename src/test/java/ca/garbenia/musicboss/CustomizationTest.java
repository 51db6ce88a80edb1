/*
 * Tests the customization screen and each gate that checks the expansion pack. Helpers open
 * CustomizationAddonActivity on a tab chosen by the intent action, reach a pager page through the
 * fragment tag FragmentPagerAdapter uses, and work the latest AlertDialog. The paid tests call
 * Paid.expansionPack on the PlayStoreStandIn from TestHost.setUp. They then check what is saved to
 * file and preferences and what reaches the watch. Watch-side gates are driven by delivering a
 * command byte under key 0 and reading back the app's broadcasts.
 */
package ca.garbenia.musicboss;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import standin.Paid;
import standin.PebbleAppStandIn;
import standin.PlayStoreStandIn;

import static ca.garbenia.musicboss.TestHost.lastSent;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The customization screen and the gates that refuse an unpaid user. */
@RunWith( RobolectricTestRunner.class )
public class CustomizationTest {
    private PlayStoreStandIn store;
    private Application app;

    @Before
    public void setUp() {
        store = TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    static void idle( long ms ) {
        // idleFor advances the looper's clock, so tasks posted with a delay of up to ms also run.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) );
    }

    static CustomizationAddonActivity open( String tab ) {
        // The tab to show is passed as the intent's action, such as "tab_2".
        CustomizationAddonActivity a = Robolectric.buildActivity( CustomizationAddonActivity.class, new Intent( tab ) ).setup().get();
        idle( 100 );
        return a;
    }

    static View page( CustomizationAddonActivity a, int i ) {
        // Returns null-safe only if the page's fragment exists; an uncreated page makes getView
        // throw a NullPointerException.
        return a.getSupportFragmentManager().findFragmentByTag( "android:switcher:" + R.id.pager + ":" + i ).getView();
    }

    private static AlertDialog dialog() {
        // Returns null when no dialog has been shown.
        return ( AlertDialog ) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click( int button ) {
        dialog().getButton( button ).performClick();
        // The 1.5-second idle lets work that the button posts with a delay finish before the next
        // check.
        idle( 1500 );
    }

    /**
     * Works on the latest dialog only, so the dialog that holds the field must be the one just
     * opened.
     */
    private static void answer( int field, String text ) {
        ( ( EditText ) dialog().findViewById( field ) ).setText( text );
        click( BUTTON_POSITIVE );
    }

    private static String name( ListView list, int i ) {
        // getChildAt counts laid-out rows, not adapter positions, so the row must be on screen;
        // the tall h2000dp configuration below relies on this.
        return ( ( TextView ) list.getChildAt( i ).findViewById( R.id.tv_customization_name ) ).getText().toString();
    }

    // Three tabs; the billing check answers unpaid, the upsell and a one-time notice show;
    // a purchase is refused; the drawer's tab actions open their tab.
    @Test
    public void unpaidCustomizationScreenShowsUpsellAndPurchaseIsRefused() {
        // The notice dialog is the latest one right after opening, before anything else is
        // clicked.
        CustomizationAddonActivity a = open( "tab_0" );
        ViewPager pager = ( ViewPager ) a.findViewById( R.id.pager );
        assertEquals( 3, pager.getAdapter().getCount() );
        assertEquals( "PROFILES INTERACTIVE SPORT", pager.getAdapter().getPageTitle( 0 ) + " "
                + pager.getAdapter().getPageTitle( 1 ) + " " + pager.getAdapter().getPageTitle( 2 ) );
        AlertDialog notice = dialog();
        assertEquals( "Optional Addon", shadowOf( notice ).getTitle() );
        View profiles = page( a, 0 );
        assertEquals( View.VISIBLE, profiles.findViewById( R.id.notPurchasedLayout ).getVisibility() );
        assertEquals( View.GONE, profiles.findViewById( R.id.lv_customizations ).getVisibility() );

        profiles.findViewById( R.id.b_upgrade_cust_purchase ).performClick();
        idle( 100 );
        // No IntentSender request means no purchase flow was launched for the upgrade button.
        assertNull( shadowOf( a ).getLastIntentSenderRequest() );
        assertFalse( MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack( app ) );
        assertEquals( View.VISIBLE, profiles.findViewById( R.id.notPurchasedLayout ).getVisibility() );

        click( BUTTON_NEGATIVE ); // "No Thanks" leaves; the notice shows on the first visit only
        assertTrue( a.isFinishing() );
        CustomizationAddonActivity again = open( "tab_2" );
        // The latest dialog is still the first visit's notice, so the second visit showed none.
        assertSame( notice, dialog() );
        // The action "tab_2" selects the third page.
        assertEquals( 2, ( ( ViewPager ) again.findViewById( R.id.pager ) ).getCurrentItem() );
    }

    // With the expansion pack paid: add, sort, edit options, make current, rename, delete; the
    // current profile reaches the watch.
    @Test
    @Config( qualifiers = "h2000dp" ) // room for every row, one of them open
    public void paidProfilesAreEditedAndTheCurrentOneReachesTheWatch() throws Exception {
        ArrayList<PInfo> apps = new ArrayList<PInfo>();
        apps.add( new PInfo( "Player", "com.example.player", "1", 1, false, false, false, false, false, false, new Customization() ) );
        FileIOService.saveUserAppListToFile( apps, app );
        PreferenceManager.getDefaultSharedPreferences( app ).edit().putString( "current_responding_app_package", "com.example.player" ).commit();
        // Marking the pack as paid before the screen opens means the billing check answers paid,
        // so no notice appears.
        Paid.expansionPack( store );

        CustomizationAddonActivity a = open( "tab_0" );
        assertNull( dialog() );
        View profiles = page( a, 0 );
        ListView list = ( ListView ) profiles.findViewById( R.id.lv_customizations );
        assertEquals( View.GONE, profiles.findViewById( R.id.notPurchasedLayout ).getVisibility() );
        profiles.findViewById( R.id.b_empty_list_add_customization ).performClick();
        answer( R.id.et_custom_name, "zed" );
        assertTrue( shadowOf( a ).clickMenuItem( R.id.b_add_app ) );
        answer( R.id.et_custom_name, "alpha" );
        shadowOf( a ).clickMenuItem( R.id.b_add_app );
        answer( R.id.et_custom_name, "Beta" );
        // The last name added shows in the first row.
        assertEquals( "Beta", name( list, 0 ) );

        // By name without regard to case; the first one added stays current.
        shadowOf( a ).clickMenuItem( R.id.b_sort );
        idle( 100 );
        assertEquals( "alpha Beta zed", name( list, 0 ) + " " + name( list, 1 ) + " " + name( list, 2 ) );
        assertTrue( ( ( CompoundButton ) list.getChildAt( 2 ).findViewById( R.id.rb_current_customization ) ).isChecked() );

        // An option of a profile that is not current is kept; making it current sends it.
        list.getChildAt( 0 ).findViewById( R.id.cb_use_dark_theme ).performClick();
        list.performItemClick( list.getChildAt( 0 ), 0, 0 );
        idle( 100 );
        // Making the profile current sends its options. The message carrying key 37 also carries
        // key 72, both 1.
        PebbleDictionary sent = lastSent( 37 );
        assertEquals( 1L, ( long ) sent.getInteger( 37 ) );
        assertEquals( 1L, ( long ) sent.getInteger( 72 ) );
        list.getChildAt( 0 ).findViewById( R.id.cb_hide_artist ).performClick();
        idle( 100 );
        // Now that the profile is current, a change to one of its options is sent at once.
        assertEquals( 1L, ( long ) lastSent( 51 ).getInteger( 51 ) );

        // Rename "Beta"; delete the current "alpha": the first left becomes current.
        list.getOnItemLongClickListener().onItemLongClick( list, list.getChildAt( 1 ), 1, 1 );
        answer( R.id.et_customization_name, "Gamma" );
        assertEquals( "Gamma", name( list, 1 ) );
        list.getOnItemLongClickListener().onItemLongClick( list, list.getChildAt( 0 ), 0, 0 );
        // Neutral on the long-press dialog, then positive on the latest dialog, deletes the
        // profile.
        click( BUTTON_NEUTRAL );
        click( BUTTON_POSITIVE );
        ArrayList<Customization> saved = FileIOService.loadUserCustomizationsFromFile( app );
        assertEquals( 2, saved.size() );
        assertEquals( "Gamma", saved.get( 0 ).getName() );
        assertTrue( saved.get( 0 ).isCurrentCustomization() );
        // After the delete, the options of the new current profile are sent, both read as 0.
        sent = lastSent( 37 );
        assertEquals( 0L, ( long ) sent.getInteger( 37 ) );
        assertEquals( 0L, ( long ) sent.getInteger( 51 ) );
    }

    // With the expansion pack paid: the interactive options go to the watch; the Sport tab
    // installs the watch app and keeps the auto-launch box.
    @Test
    public void paidInteractiveOptionsAndSportTab() throws Exception {
        Paid.expansionPack( store );
        CustomizationAddonActivity a = open( "tab_1" );
        View interactive = page( a, 1 );
        // With the pack paid, the art-only options layout is visible.
        assertEquals( View.VISIBLE, interactive.findViewById( R.id.layout_art_only_app_options ).getVisibility() );
        interactive.findViewById( R.id.cb_always_show_date ).performClick();
        idle( 100 );
        PebbleDictionary sent = lastSent( 116 );
        // One message carries keys 115, 116 and 117 together; the click sets only 115.
        assertEquals( "1 0 0", sent.getInteger( 115 ) + " " + sent.getInteger( 116 ) + " " + sent.getInteger( 117 ) );
        interactive.findViewById( R.id.cb_change_date_format ).performClick();
        idle( 100 );
        assertEquals( 1L, ( long ) lastSent( 117 ).getInteger( 117 ) );

        View sport = page( a, 2 );
        sport.findViewById( R.id.b_sport_app_button ).performClick();
        Intent install = shadowOf( a ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, install.getAction() );
        assertEquals( Uri.parse( MBConstants.MUSIC_BOSS_SPORT_PAS_LINK ), install.getData() );
        CompoundButton autoLaunch = ( CompoundButton ) sport.findViewById( R.id.cb_auto_launch_sport_app );
        assertEquals( View.VISIBLE, autoLaunch.getVisibility() );
        // The auto-launch box is checked before any click, and one click stores false.
        assertTrue( autoLaunch.isChecked() );
        autoLaunch.performClick();
        assertFalse( MyPreferenceFragment.getAutoLaunchSportsApp( app ) );
    }

    // Gates on the customization screen and Tasker's customization list refuse an unpaid user.
    @Test
    public void unpaidIsRefusedOnEveryCustomizationGate() {
        CustomizationAddonActivity a = open( "tab_0" );
        AlertDialog before = dialog();
        shadowOf( a ).clickMenuItem( R.id.b_add_app );
        assertEquals( a.getString( R.string.must_purchase_expansion ), ShadowToast.getTextOfLatestToast() );
        // The refused add opens no dialog; the latest is still the notice from opening.
        assertSame( before, dialog() );
        View interactive = page( a, 1 );
        assertEquals( View.GONE, interactive.findViewById( R.id.layout_art_only_app_options ).getVisibility() );
        assertEquals( View.VISIBLE, interactive.findViewById( R.id.layoutMusicTimeDetailPurchaseButton ).getVisibility() );
        View sport = page( a, 2 );
        assertEquals( "GET OPTIONAL ADDON", ( ( Button ) sport.findViewById( R.id.b_sport_app_button ) ).getText().toString() );
        assertEquals( View.GONE, sport.findViewById( R.id.cb_auto_launch_sport_app ).getVisibility() );

        TaskerPluginActivity tasker = Robolectric.buildActivity( TaskerPluginActivity.class,
                new Intent( MBConstants.TASKER_EDIT_SETTING ) ).setup().get();
        Spinner cust = ( Spinner ) tasker.findViewById( R.id.sp_tasker_customization_list );
        // Unpaid, Tasker's customization spinner holds only this one placeholder row.
        assertEquals( 1, cust.getAdapter().getCount() );
        assertEquals( "Customization Pack Not Purchased", cust.getAdapter().getItem( 0 ) );
    }

    // Watch-side gates: an unpaid user's art-only and sport watch apps are closed with an alert;
    // the art-only app's buttons only alert.
    @Test
    public void unpaidWatchAppsAreClosedWithAnAlert() {
        fromWatch( PebbleWatchappReceiver.ART_ONLY_APP_UUID, 19 );
        assertTrue( sent( "SEND_NOTIFICATION", null ).getStringExtra( "notificationData" ).contains( "Music Time Interactive" ) );
        assertNotNull( sent( "app.STOP", PebbleWatchappReceiver.ART_ONLY_APP_UUID ) );
        // Closing the art-only app resets the stored current app to the Music Boss watch app's
        // UUID.
        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, MyPreferenceFragment.getUUIDOfCurrentApp( app ) );

        fromWatch( PebbleWatchappReceiver.MUSIC_BOSS_SPORT_UUID, 19 );
        assertTrue( sent( "SEND_NOTIFICATION", null ).getStringExtra( "notificationData" ).contains( "Music Boss Sport" ) );
        assertNotNull( sent( "app.STOP", PebbleWatchappReceiver.MUSIC_BOSS_SPORT_UUID ) );

        // Clearing first means the next check cannot match the alerts raised above.
        shadowOf( app ).clearBroadcastIntents();
        fromWatch( PebbleWatchappReceiver.ART_ONLY_APP_UUID, 9 ); // play/pause
        assertNotNull( sent( "SEND_NOTIFICATION", null ) );
        // The button press sends nothing to the watch app, only the alert.
        assertTrue( PebbleAppStandIn.getSent().isEmpty() );
    }

    private void fromWatch( UUID uuid, int cmd ) {
        PebbleDictionary d = new PebbleDictionary();
        // The command goes under key 0 as an unsigned byte; deliver then hands it to the app as if
        // from the watch, and the idle runs the work it queues.
        d.addUint8( 0, ( byte ) cmd );
        PebbleAppStandIn.deliver( app, uuid, 7, d );
        idle( 100 );
    }

    // The last broadcast of com.getpebble.action.<action> (for uuid, when given), or null.
    private Intent sent( String action, UUID uuid ) {
        Intent last = null;
        for ( Intent i : shadowOf( app ).getBroadcastIntents() ) {
            // Each match overwrites the last, so the final matching broadcast wins; the uuid is
            // compared with the intent's "uuid" extra.
            if ( ( "com.getpebble.action." + action ).equals( i.getAction() ) && ( uuid == null || uuid.equals( i.getSerializableExtra( "uuid" ) ) ) )
                last = i;
        }
        return last;
    }
}
