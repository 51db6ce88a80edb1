/*
 * Robolectric tests that hand watch button presses to RemoteControlReceiver one key-down and
 * key-up pair at a time. Between presses they advance main-looper time, so its press counting can
 * join presses or time out. They then check the keys forwarded to the controlled player, the text
 * broadcast to the Pebble's music app, the controlled app, the phone's music volume and the watch
 * readout. Setup resets the host and drops the Chromecast client. It saves Player then Other as
 * the user's apps and unregisters the app's own media-button receivers. Press counts span separate
 * receiver instances, so they live outside the receiver object.
 */
package ca.garbenia.musicboss;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static ca.garbenia.musicboss.TestHost.lastBroadcast;
import static ca.garbenia.musicboss.TestHost.lastSent;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.KEYCODE_MEDIA_NEXT;
import static android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
import static android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media buttons from the Pebble's own music app (single, double, triple presses, volume mode)
 * with RemoteControlReceiver's press counting, and the volume (steps, half, max, Retune, readout
 * on the watch) as those presses drive VolumeService.
 */
@RunWith( RobolectricTestRunner.class )
public class RemoteControlReceiverTest {
    private static final String PLAYER = "com.player";
    private static final String OTHER = "com.other";

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        MainService.cancelCurrentImageTransfer();
        // No Chromecast: the volume is the phone's.
        MainActivity.setGoogleApiClient( null );
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences( app );
        audio = ( AudioManager ) app.getSystemService( Context.AUDIO_SERVICE );
        // Player first makes com.player the controlled app; Other is the app a cycle moves to.
        MediaTest.useApps( app, MediaTest.player( "Player", PLAYER ), MediaTest.player( "Other", OTHER ) );
        // Robolectric gives a broadcast to every receiver of the app whatever package it names, so
        // the keys sent to the player would come back to the manifest's receiver as presses: the
        // test takes that one off and gives the watch's presses to the receiver as Android does.
        for ( BroadcastReceiver r : shadowOf( app ).getReceiversForIntent( new Intent( Intent.ACTION_MEDIA_BUTTON ) ) ) {
            app.unregisterReceiver( r );
        }
    }

    // One press on the watch (key down and key up), then the time until the next.
    private void press( int code, long thenMs ) {
        for ( int action : new int[]{ KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP } ) {
            // A new receiver takes each event, so presses can only be counted through state kept
            // outside the instance.
            new RemoteControlReceiver().onReceive( app, new Intent( Intent.ACTION_MEDIA_BUTTON )
                    .putExtra( Intent.EXTRA_KEY_EVENT, new KeyEvent( action, code ) ) );
        }
        // 0 ms keeps the next press inside the count; 1100 ms lets the count resolve.
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( thenMs ) );
    }

    // The keys pressed for the player.
    private List<Integer> keysToPlayer() {
        List<Integer> keys = new ArrayList<Integer>();
        // Only media-button intents aimed at the player's package are kept, and only their
        // key-down events, so each forwarded press appears once.
        for ( Intent i : shadowOf( app ).getBroadcastIntents() ) {
            if ( Intent.ACTION_MEDIA_BUTTON.equals( i.getAction() ) && PLAYER.equals( i.getPackage() ) ) {
                KeyEvent e = i.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
                if ( e.getAction() == KeyEvent.ACTION_DOWN ) {
                    keys.add( e.getKeyCode() );
                }
            }
        }
        return keys;
    }

    // What the Pebble's own music app shows.
    private String shown() {
        Intent last = lastBroadcast( "com.getpebble.action.NOW_PLAYING" );
        // These tests use artist and track as heading and value, e.g. "Volume Mode/Enabled".
        return last.getStringExtra( "artist" ) + "/" + last.getStringExtra( "track" );
    }

    @Test
    public void pressesCountOnlyWithinTheTimeout() {
        // After 900 ms nothing has been forwarded yet; 200 ms more lets the timeout pass, and
        // play/pause (85) goes out alone.
        press( KEYCODE_MEDIA_PLAY_PAUSE, 900 );
        assertTrue( keysToPlayer().isEmpty() );
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 200 ) );
        // Each next press resolves alone, giving 87 and 87.
        press( KEYCODE_MEDIA_NEXT, 1100 );
        press( KEYCODE_MEDIA_NEXT, 1100 );
        // A double press (one volume step), then a third press too late for a triple.
        press( KEYCODE_MEDIA_PREVIOUS, 300 );
        // Presses at 0 and 300 ms make a double, which is a volume step, so nothing is forwarded.
        // The third press, 600 ms later, is forwarded alone as previous (88).
        press( KEYCODE_MEDIA_PREVIOUS, 600 );
        press( KEYCODE_MEDIA_PREVIOUS, 1100 );
        assertFalse( prefs.getBoolean( "volume_mode_state", false ) );
        // A timeout of 0 turns the counting off.
        prefs.edit().putString( "double_press_timeout", "0" ).commit();
        // With timeout 0 each next press goes out at once, giving the final 87, 87 of [85, 87, 87,
        // 88, 87, 87].
        press( KEYCODE_MEDIA_NEXT, 0 );
        press( KEYCODE_MEDIA_NEXT, 0 );
        assertEquals( "[85, 87, 87, 88, 87, 87]", keysToPlayer().toString() );
    }

    @Test
    public void playPauseDoubleShowsThenCyclesTheAppAndTripleLaunchesIt() {
        press( KEYCODE_MEDIA_PLAY_PAUSE, 400 );
        // The first double press only shows the current app on the watch; the controlled app stays
        // Player.
        press( KEYCODE_MEDIA_PLAY_PAUSE, 1100 );
        assertEquals( "Current App/Player", shown() );
        assertEquals( PLAYER, MyPreferenceFragment.getCurrentRespondingAppPackage( app ) );
        press( KEYCODE_MEDIA_PLAY_PAUSE, 0 );
        // A second double press moves the controlled app from Player to Other.
        press( KEYCODE_MEDIA_PLAY_PAUSE, 1100 );
        assertEquals( OTHER, MyPreferenceFragment.getCurrentRespondingAppPackage( app ) );

        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = OTHER;
        main.activityInfo.name = "Main";
        // The launcher entry lets Other's main activity resolve, so the triple press has an
        // activity to start.
        shadowOf( app.getPackageManager() ).addResolveInfoForIntent( new Intent( Intent.ACTION_MAIN )
                .addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( OTHER ), main );
        press( KEYCODE_MEDIA_PLAY_PAUSE, 0 );
        press( KEYCODE_MEDIA_PLAY_PAUSE, 0 );
        press( KEYCODE_MEDIA_PLAY_PAUSE, 1100 );
        assertEquals( OTHER, shadowOf( app ).getNextStartedActivity().getComponent().getPackageName() );
        // None of the play/pause presses reached the player as keys.
        assertTrue( keysToPlayer().isEmpty() );
    }

    @Test
    public void upDownDoubleStepsTheVolumeAndTripleEntersVolumeMode() {
        audio.setStreamVolume( STREAM_MUSIC, 5, 0 );
        press( KEYCODE_MEDIA_PREVIOUS, 0 );
        // Previous is volume up: a double press raises 5 to 6.
        press( KEYCODE_MEDIA_PREVIOUS, 1100 );
        assertEquals( 6, audio.getStreamVolume( STREAM_MUSIC ) );
        press( KEYCODE_MEDIA_NEXT, 0 );
        press( KEYCODE_MEDIA_NEXT, 0 );
        press( KEYCODE_MEDIA_NEXT, 1100 );
        // A triple next press switches volume mode on.
        assertEquals( "Volume Mode/Enabled", shown() );
        // In volume mode each press is a volume step at once; play/pause leaves the mode.
        press( KEYCODE_MEDIA_PREVIOUS, 0 );
        press( KEYCODE_MEDIA_PREVIOUS, 0 );
        press( KEYCODE_MEDIA_NEXT, 0 );
        // From 6: up, up, down ends at 7.
        assertEquals( 7, audio.getStreamVolume( STREAM_MUSIC ) );
        press( KEYCODE_MEDIA_PLAY_PAUSE, 1100 );
        assertEquals( "Volume Mode/Disabled", shown() );
        assertTrue( keysToPlayer().isEmpty() );
    }

    @Test
    public void volumeStepsHalfMaxRetuneAndReadout() throws Exception {
        // Volume mode is set directly, so every press is one step at once, with up steps at 3 and
        // down steps at 7.
        prefs.edit().putBoolean( "volume_mode_state", true ).putString( "volume_up_steps", "3" )
                .putString( "volume_down_steps", "7" ).commit();
        audio.setStreamVolume( STREAM_MUSIC, 4, 0 );
        press( KEYCODE_MEDIA_PREVIOUS, 0 );
        // 4 + 3 = 7. As a share of Robolectric's music maximum of 15 that is 46.67%, cut to the 46
        // sent under key 24 and shown on the watch.
        assertEquals( 7, audio.getStreamVolume( STREAM_MUSIC ) );
        assertEquals( 46L, ( long ) lastSent( 24 ).getInteger( 24 ) );
        assertEquals( "Current Volume/46%", shown() );
        prefs.edit().putString( "volume_up_steps", "6" ).commit();
        press( KEYCODE_MEDIA_PREVIOUS, 0 );
        // With the setting at 6, one press from 7 lands on 8, about half of 15, and not on 13.
        assertEquals( 8, audio.getStreamVolume( STREAM_MUSIC ) );
        prefs.edit().putString( "volume_up_steps", "7" ).commit();
        press( KEYCODE_MEDIA_PREVIOUS, 0 );
        // At 7 the press goes to the maximum, 15. Down steps is also 7, so the next press drops
        // straight to 0.
        assertEquals( 15, audio.getStreamVolume( STREAM_MUSIC ) );
        press( KEYCODE_MEDIA_NEXT, 0 );
        assertEquals( 0, audio.getStreamVolume( STREAM_MUSIC ) );

        PackageInfo retune = new PackageInfo();
        retune.packageName = "com.squallydoc.retune";
        shadowOf( app.getPackageManager() ).installPackage( retune );
        MediaTest.useApps( app, MediaTest.player( "Retune", retune.packageName ) );
        // With Retune installed and controlled, volume up goes to Retune as a broadcast, and the
        // phone's volume stays at 0.
        press( KEYCODE_MEDIA_PREVIOUS, 0 );
        assertEquals( retune.packageName, lastBroadcast( "com.squallydoc.retune.intent.volume_up" ).getPackage() );
        assertEquals( 0, audio.getStreamVolume( STREAM_MUSIC ) );
    }
}
