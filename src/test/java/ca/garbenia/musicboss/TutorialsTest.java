/*
 * Robolectric tests drive the tutorial activities with made-up swipes, then check the tutorial
 * chooser, Help, the Commands screen and the add-on detail and help pages through the intents they
 * start and the URLs their web views load. Each test starts with TestHost.setUp. swipeThrough
 * checks a tutorial page by page: the flipper's displayed child and the radio button at the same
 * index.
 */
package ca.garbenia.musicboss;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Tutorials, the tutorial chooser, Help, Commands and the add-on help and details pages. */
@RunWith( RobolectricTestRunner.class )
public class TutorialsTest {
    private Application app;

    @Before
    public void setUp() {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A down at fromX and an up at toX ten milliseconds later, both at y 100, with no move events
     * between; the tests take 50 to 250 as going back and 250 to 50 as going forward.
     */
    private static void swipe( Activity a, float fromX, float toX ) {
        a.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0 ) );
        a.dispatchTouchEvent( MotionEvent.obtain( 0, 10, MotionEvent.ACTION_UP, toX, 100, 0 ) );
    }

    // Right of the first page and left past the last change nothing; the radio marks the page.
    private static void swipeThrough( Activity a, int flipperId, int groupId, int lastPage ) {
        // The ids are passed in because the tutorials do not all use the same flipper and radio
        // group.
        ViewFlipper flipper = ( ViewFlipper ) a.findViewById( flipperId );
        RadioGroup group = ( RadioGroup ) a.findViewById( groupId );
        // Going back from the first page leaves it at page 0.
        swipe( a, 50, 250 );
        assertEquals( 0, flipper.getDisplayedChild() );
        // One more forward swipe than there are pages, so the last one tries to go past the end;
        // with lastPage 5, i runs 1 to 6 and the expected pages are 1, 2, 3, 4, 5, 5.
        for ( int i = 1; i <= lastPage + 1; i++ ) {
            swipe( a, 250, 50 );
            int page = Math.min( i, lastPage );
            assertEquals( page, flipper.getDisplayedChild() );
            // Takes the group's children to be its radio buttons in page order.
            assertTrue( ( ( RadioButton ) group.getChildAt( page ) ).isChecked() );
        }
        // One step back from the last page lands on lastPage - 1 and unmarks the last radio
        // button.
        swipe( a, 50, 250 );
        assertEquals( lastPage - 1, flipper.getDisplayedChild() );
        assertFalse( ( ( RadioButton ) group.getChildAt( lastPage ) ).isChecked() );
    }

    @Test
    public void tutorialsSwipeThroughTheirPages() {
        TutorialPebbleMusicWatchApp music = Robolectric.buildActivity( TutorialPebbleMusicWatchApp.class ).setup().get();
        // Pages 0 to 5.
        swipeThrough( music, R.id.view_flipper, R.id.tut_radioGroup, 5 );
        music.findViewById( R.id.bTutPebbleManager ).performClick();
        // The Pebble app is not installed here, so the button only shows a toast.
        assertEquals( "Pebble app isn't installed", ShadowToast.getTextOfLatestToast() );
        music.findViewById( R.id.bExitTutorial ).performClick();
        assertTrue( music.isFinishing() );

        // This tutorial uses its own w-prefixed ids and has pages 0 to 6.
        swipeThrough( Robolectric.buildActivity( TutorialMusicBossWatchApp.class ).setup().get(),
                R.id.wview_flipper, R.id.wtut_radioGroup, 6 );
        swipeThrough( Robolectric.buildActivity( TutorialNotificationCapture.class ).setup().get(),
                R.id.view_flipper, R.id.tut_radioGroup, 2 );
    }

    // The notification-access tutorial can open on its second page, opens the access settings,
    // brings Music Boss to the front on return and exits to the main screen.
    @Test
    public void notificationTutorialOpensAccessSettings() {
        // With page_two set, the tutorial opens on the view with id tutPage1.
        Intent pageTwo = new Intent( app, TutorialNotificationCapture.class ).putExtra( "page_two", true );
        TutorialNotificationCapture a = Robolectric.buildActivity( TutorialNotificationCapture.class, pageTwo ).setup().get();
        assertEquals( R.id.tutPage1, ( ( ViewFlipper ) a.findViewById( R.id.view_flipper ) ).getCurrentView().getId() );

        a.findViewById( R.id.bEnableNotificationCapture ).performClick();
        ShadowActivity.IntentForResult settings = shadowOf( a ).getNextStartedActivityForResult();
        assertEquals( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction() );
        // Returning from the settings screen sends the BRING_TO_FRONT broadcast, the last one
        // sent.
        shadowOf( a ).receiveResult( settings.intent, Activity.RESULT_OK, new Intent() );
        List<Intent> sent = shadowOf( app ).getBroadcastIntents();
        assertEquals( "ca.garbenia.musicboss.BRING_TO_FRONT", sent.get( sent.size() - 1 ).getAction() );

        a.findViewById( R.id.bExitTutorial ).performClick();
        // Exit starts MainActivity.
        assertEquals( MainActivity.class.getName(), shadowOf( app ).getNextStartedActivity().getComponent().getClassName() );
    }

    @Test
    public void chooserHelpAndCommandsOpenWhatTheyShow() {
        ChooseTutorial chooser = Robolectric.buildActivity( ChooseTutorial.class ).setup().get();
        chooser.findViewById( R.id.bLaunchMBWatchAppTutorial ).performClick();
        assertEquals( TutorialMusicBossWatchApp.class.getName(), shadowOf( chooser ).getNextStartedActivity().getComponent().getClassName() );
        // The chooser finishes itself after starting the tutorial.
        assertTrue( chooser.isFinishing() );

        Help help = Robolectric.buildActivity( Help.class ).setup().get();
        help.findViewById( R.id.ib_music_boss_volume_mode_video ).performClick();
        Intent video = shadowOf( help ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, video.getAction() );
        // The video opens through ACTION_VIEW on its URL.
        assertEquals( Uri.parse( "http://www.help-videos.example/volume-mode-video" ), video.getData() );
        help.findViewById( R.id.bCloseHelpPage ).performClick();
        assertTrue( help.isFinishing() );

        MusicBossCommandsActivity commands = Robolectric.buildActivity( MusicBossCommandsActivity.class ).setup().get();
        // The content view's first child is a container whose first child is the heading text.
        ViewGroup content = ( ViewGroup ) ( ( ViewGroup ) commands.findViewById( android.R.id.content ) ).getChildAt( 0 );
        assertTrue( ( ( TextView ) content.getChildAt( 0 ) ).getText().toString().startsWith( "Watch commands" ) );
    }

    // The customization screen opens the add-on details and help pages; they load their pages,
    // send other sites to the browser and lead back to the customization screen.
    @Test
    public void addonDetailsAndHelpPagesLeadBackToCustomization() {
        // open and page are helpers of CustomizationTest; page 0 is the profiles page, which holds
        // the details button.
        CustomizationAddonActivity cust = CustomizationTest.open( "tab_0" );
        android.view.View profiles = CustomizationTest.page( cust, 0 );
        profiles.findViewById( R.id.b_upgrade_cust_details ).performClick();
        Intent details = shadowOf( cust ).getNextStartedActivity();
        assertEquals( WebViewWithButton.class.getName(), details.getComponent().getClassName() );
        shadowOf( cust ).clickMenuItem( R.id.action_cep_help );
        assertEquals( CEPHelp.class.getName(), shadowOf( cust ).getNextStartedActivity().getComponent().getClassName() );

        // The recorded intent is reused, so the page gets whatever extras the customization screen
        // put in it.
        WebViewWithButton page = Robolectric.buildActivity( WebViewWithButton.class, details ).setup().get();
        WebView web = ( WebView ) page.findViewById( R.id.web_view_top );
        ShadowWebView shadowWeb = shadowOf( web );
        assertEquals( MBConstants.customization_expansion_pack_url, shadowWeb.getLastLoadedUrl() );
        // true means the client handled the link itself: the other site's URL goes to a started
        // activity, which the next check reads.
        assertTrue( shadowWeb.getWebViewClient().shouldOverrideUrlLoading( web, "https://elsewhere.example/" ) );
        assertEquals( Uri.parse( "https://elsewhere.example/" ), shadowOf( app ).getNextStartedActivity().getData() );
        page.findViewById( R.id.b_open_customization ).performClick();
        assertEquals( CustomizationAddonActivity.class.getName(), shadowOf( page ).getNextStartedActivity().getComponent().getClassName() );

        CEPHelp cep = Robolectric.buildActivity( CEPHelp.class ).setup().get();
        WebView cepWeb = ( WebView ) ( ( ViewGroup ) cep.findViewById( android.R.id.content ) ).getChildAt( 0 );
        assertEquals( "http://www.addonhelp.example/n/help-with-optional-addon/", shadowOf( cepWeb ).getLastLoadedUrl() );
        // false for a link on the help site, so it keeps loading in the web view.
        assertFalse( shadowOf( cepWeb ).getWebViewClient().shouldOverrideUrlLoading( cepWeb, "http://www.addonhelp.example/n/more/" ) );
        // The up button is handled by starting the customization screen.
        assertTrue( cep.onOptionsItemSelected( new RoboMenuItem( android.R.id.home ) ) );
        assertEquals( CustomizationAddonActivity.class.getName(), shadowOf( cep ).getNextStartedActivity().getComponent().getClassName() );
    }
}
