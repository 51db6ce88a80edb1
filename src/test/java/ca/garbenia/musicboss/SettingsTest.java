package ca.garbenia.musicboss;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import standin.PebbleAppStandIn;

import static ca.garbenia.musicboss.CustomizationTest.idle;
import static ca.garbenia.musicboss.TestHost.lastSent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and the Pebble Time screen layout. */
@RunWith( RobolectricTestRunner.class )
public class SettingsTest {
    /**
     * Replaced by setUp before each test.
     */
    private Application app;
    /**
     * Null until open is called.
     */
    private PreferenceActivity activity;
    /**
     * The fragment open finds under android.R.id.content; pref and summary fail with a
     * NullPointerException if open was skipped.
     */
    private MyPreferenceFragment settings;

    @Before
    public void setUp() {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // before it is looked up.
        activity = Robolectric.buildActivity( PreferenceActivity.class ).setup().get();
        settings = ( MyPreferenceFragment ) activity.getFragmentManager().findFragmentById( android.R.id.content );
    }

    /**
     * findPreference returns null for an unknown key, so a mistyped key shows up as a
     * NullPointerException in the caller.
     */
    private Preference pref( String key ) {
        return settings.findPreference( key );
    }

    /**
     * Also throws if the preference has no summary set.
     */
    private String summary( String key ) {
        return pref( key ).getSummary().toString();
    }

    // What the list's dialog does with the user's choice.
    private static void choose( Preference list, String value ) {
        // The listener's return value is ignored and setValue is not called here, so any getValue
        // check after choose sees only what the listener itself stores.
        list.getOnPreferenceChangeListener().onPreferenceChange( list, value );
    }

    // The computed summaries; a change that shapes the watch screen is re-sent, and an
    // unpaid user gets the default screen, not a saved profile.
    @Test
    public void summariesShowAndChangesAreResentToTheWatch() throws Exception {
        // A saved profile marked current; the checks on the sent dictionary further down expect
        // the unpaid user's screen not to use it.
        Customization dark = new Customization( "Dark", true, false, 0, 0, 0, false, false, false, false, false );
        dark.setisCurrentCustomization( true );
        // Written before open so the file exists when the screen is built.
        FileIOService.saveUserCustomizationsToFile( app, new ArrayList<Customization>( Collections.singletonList( dark ) ) );
        open();
        // Each pair is a key and the start of its expected summary; prefixes are used because some
        // summaries go on past a blank line, as the double-press ones do with "\n\nDisable".
        String[][] summaries = {
                { "back_button_option", "Go Back" }, { "tasker_close_option", "Go Back" },
                { "double_press_timeout", "1.0 second (fast)\n\nDisable" }, { "double_press_playpause_timeout", "1.0 second (fast)\n\nDisable" },
                { "default_up_double_press", "Volume Up One Step" }, { "default_down_double_press", "Volume Down One Step" },
                { "default_up_triple_press", "Volume Mode" }, { "default_down_triple_press", "Volume Mode" },
                { "pandora_flash_time", "The time Music Boss will wait" }, { "key_close_when_media_paused_option", "Never" },
                { "auto_switch_to_detected_app", activity.getString( R.string.requires_na_jbmr2 ) },
                { "key_launch_when_media_starts", activity.getString( R.string.summary_launch_when_media_starts ) } };
        // The key doubles as the assertion message, so a failure names the preference.
        for ( String[] s : summaries )
            assertTrue( s[0], summary( s[0] ).startsWith( s[1] ) );
        // The summary ends with the current value after a blank line.
        assertTrue( summary( "pandora_flash_time" ).endsWith( "\n\n10 seconds" ) );
        // Shown, but disabled, with its requirement text as the summary.
        assertFalse( pref( "auto_switch_to_detected_app" ).isEnabled() );
        // The test's own message: for an unpaid user these options stay the user's own to set.
        assertTrue( "unpaid: the user's own", pref( "reverse_vol_skip" ).isEnabled() && pref( "flash_watch_on_z" ).isEnabled() );

        ( ( ListPreference ) pref( "double_press_timeout" ) ).setValue( "0.0" );
        assertTrue( summary( "double_press_timeout" ).startsWith( "Next/Previous Double Press Actions Disabled" ) );
        assertFalse( pref( "volume_mode_state_display" ).isEnabled() );

        ( ( CheckBoxPreference ) pref( "reverse_vol_skip" ) ).setChecked( true );
        idle( 100 );
        // lastSent returns null when nothing holding key 38 was sent, so a missing resend fails as
        // a NullPointerException on the next line.
        PebbleDictionary sent = lastSent( 38 );
        // Checking reverse_vol_skip makes key 38 carry 1.
        assertEquals( 1L, ( long ) sent.getInteger( 38 ) );
        // Key 37 in the same dictionary stays 0 although the Dark profile was saved as current.
        assertEquals( "not the saved profile", 0L, ( long ) sent.getInteger( 37 ) );
        assertEquals( 0L, ( long ) sent.getInteger( 72 ) );
        ( ( CheckBoxPreference ) pref( "dynamic_play_pause_button" ) ).setChecked( false );
        idle( 100 );
        // Unchecking dynamic_play_pause_button sends a dictionary whose key 82 holds 99.
        assertEquals( 99L, ( long ) lastSent( 82 ).getInteger( 82 ) );
    }

    // The 3x Select and back-button pickers; Catapult chooses the watch app.
    @Test
    public void buttonPickersChooseAWatchAppWithCatapult() {
        open();
        ListPreference triple = ( ListPreference ) pref( "app_close_setting" );
        choose( triple, "9" );
        // The listener stored "9" itself, since choose never calls setValue.
        assertEquals( "9", triple.getValue() );
        choose( triple, "5" ); // without Catapult the first entry comes back
        assertEquals( "0", triple.getValue() );
        // Only the start of the toast text is matched.
        assertTrue( ShadowToast.getTextOfLatestToast().startsWith( "Catapult for Pebble is not installed" ) );

        // A PackageInfo with Catapult's package name is enough for it to count as installed;
        // Robolectric records the result request below without resolving an activity for it.
        PackageInfo catapult = new PackageInfo();
        catapult.packageName = MBConstants.CATAPULT_PACKAGE;
        shadowOf( app.getPackageManager() ).installPackage( catapult );
        ListPreference back = ( ListPreference ) pref( "back_button_option" );
        // With Catapult installed, "5" starts Catapult's picker for a result instead of being
        // refused.
        choose( back, "5" );
        ShadowActivity.IntentForResult pick = shadowOf( activity ).getNextStartedActivityForResult();
        assertEquals( new ComponentName( MBConstants.CATAPULT_PACKAGE, MBConstants.CATAPULT_TASKER_ACTIVITY ), pick.intent.getComponent() );
        // The request asks the picker for an item of type "pebble-app".
        assertEquals( "pebble-app", pick.intent.getBundleExtra( MBConstants.TASKER_BUNDLE ).getString( "type" ) );
        // receiveResult delivers the answer to the activity's onActivityResult as if Catapult had
        // returned.
        shadowOf( activity ).receiveResult( pick.intent, Activity.RESULT_OK, catapultAnswer( "pebble-app" ) );
        idle( 100 );
        assertEquals( "5", back.getValue() );
        // The picked UUID is read back through getButtonAppUUID with 11111.
        assertEquals( "1b1b1b1b-0000-0000-0000-000000000001", MyPreferenceFragment.getButtonAppUUID( app, 11111 ) );
        // The picker's blurb becomes the back button's summary.
        assertEquals( "Launch Foo", summary( "back_button_option" ) );

        // A pick that is not a watch app is refused and the list goes back to its first entry.
        choose( triple, "5" );
        // The triple picker now also goes to Catapult, because the package is installed.
        pick = shadowOf( activity ).getNextStartedActivityForResult();
        // Same UUID and blurb as before, but the type is "watchface".
        shadowOf( activity ).receiveResult( pick.intent, Activity.RESULT_OK, catapultAnswer( "watchface" ) );
        idle( 100 );
        assertEquals( "Please try again, you did not select a Pebble App", ShadowToast.getTextOfLatestToast() );
        assertEquals( "0", triple.getValue() );
        // The refused pick stores nothing, so the value read with 22222 stays empty.
        assertEquals( "", MyPreferenceFragment.getButtonAppUUID( app, 22222 ) );
    }

    /**
     * Builds Catapult's reply: the blurb under TASKER_BLURB and a bundle under TASKER_BUNDLE with
     * type and uuid; only the type varies between calls, so it alone decides whether a pick is
     * accepted.
     */
    private static Intent catapultAnswer( String type ) {
        Bundle b = new Bundle();
        b.putString( "type", type );
        b.putString( "uuid", "1b1b1b1b-0000-0000-0000-000000000001" );
        return new Intent().putExtra( MBConstants.TASKER_BLURB, "Launch Foo" ).putExtra( MBConstants.TASKER_BUNDLE, b );
    }

    // Switching on launch-when-media-starts without notification access asks for it.
    @Test
    public void launchWhenMediaStartsAsksForNotificationAccess() {
        open();
        CheckBoxPreference launch = ( CheckBoxPreference ) pref( "key_launch_when_media_starts" );
        launch.setChecked( true );
        // getLatestAlertDialog returns the most recently shown dialog; its custom view holds
        // tvAppSpecificText.
        AlertDialog d = ( AlertDialog ) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( activity.getString( R.string.remote_control_for_launch_on_media_start ),
                ( ( TextView ) d.findViewById( R.id.tvAppSpecificText ) ).getText().toString() );
        // Dismissing with the negative button must not switch the reminder off, which the next
        // check confirms.
        d.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
        idle( 100 );
        assertFalse( MyPreferenceFragment.getRemindRemoteControlDisabled( app ) );

        // Turning the option off and on again brings the dialog back.
        launch.setChecked( false );
        launch.setChecked( true );
        ( ( AlertDialog ) ShadowAlertDialog.getLatestAlertDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        idle( 100 );
        // The positive button opens the system's notification listener settings.
        assertEquals( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf( app ).getNextStartedActivity().getAction() );
    }

    // A layout goes to the watch app, which confirms it; without an answer the attempt
    // fails after ten seconds. Notification access and a connected watch are checked first.
    @Test
    public void pebbleTimeLayoutIsSentAndConfirmedByTheWatch() throws Exception {
        PebbleTimeConfigurationSelection a = Robolectric.buildActivity( PebbleTimeConfigurationSelection.class ).setup().get();
        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, PebbleAppStandIn.getRunningApp() );
        // Refused first: NLService is not yet among the running services.
        a.findViewById( R.id.layout_use_classic_screen ).performClick();
        assertEquals( "Enable Notification Access for Music Boss", ShadowToast.getTextOfLatestToast() );
        // Listing NLService as a running service is what gets past the notification access check
        // here.
        ActivityManager.RunningServiceInfo nl = new ActivityManager.RunningServiceInfo();
        nl.service = new ComponentName( app, NLService.class );
        shadowOf( ( ActivityManager ) app.getSystemService( Context.ACTIVITY_SERVICE ) ).setServices( Collections.singletonList( nl ) );
        // The first argument of setWatch is whether the watch is connected.
        PebbleAppStandIn.setWatch( false, 3, 12, 0, "v3.12.0" );
        a.findViewById( R.id.layout_use_classic_screen ).performClick();
        assertEquals( "Please connect your Pebble Time/Time Round", ShadowToast.getTextOfLatestToast() );
        // Nothing is queued for the disconnected watch, even after waiting.
        idle( 3000 );
        assertTrue( PebbleAppStandIn.getSent().isEmpty() );

        // Connected, so the next choice is sent.
        PebbleAppStandIn.setWatch( true, 3, 12, 0, "v3.12.0" );
        View progress = a.findViewById( R.id.progressBar );
        a.findViewById( R.id.layout_use_album_art_screen ).performClick();
        // The progress bar stays visible while the watch's answer is awaited.
        assertEquals( View.VISIBLE, progress.getVisibility() );
        // The layout goes out after a delay; the album-art choice carries 2 under key 102, the
        // classic one carries 0 further down.
        idle( 2100 );
        assertEquals( 2L, ( long ) lastSent( 102 ).getInteger( 102 ) );
        // The watch confirms by sending back key 0 holding 102, the key of the message it
        // received.
        PebbleDictionary confirm = new PebbleDictionary();
        confirm.addUint8( 0, ( byte ) 102 );
        PebbleAppStandIn.deliver( app, PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, 5, confirm );
        idle( 100 );
        // The confirmation hides the progress bar.
        assertEquals( View.INVISIBLE, progress.getVisibility() );
        // Waiting out the ten seconds leaves the toast count at two, the two refusals above, so
        // the confirmation cancelled the failure timer.
        idle( 10000 );
        assertEquals( 2, ShadowToast.shownToastCount() ); // no failure toast

        a.findViewById( R.id.layout_use_classic_screen ).performClick();
        // No confirmation is delivered this time.
        idle( 2100 );
        assertEquals( 0L, ( long ) lastSent( 102 ).getInteger( 102 ) );
        // 2100 plus 8000 ms puts the wait past ten seconds from the click, so the failure toast
        // has been shown and the bar hidden.
        idle( 8000 );
        assertEquals( "Configuration Failed. Please try again", ShadowToast.getTextOfLatestToast() );
        assertEquals( View.INVISIBLE, progress.getVisibility() );
    }
}
