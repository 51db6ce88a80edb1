/*
 * Robolectric tests that feed the service track data in the ways players give it, then check what
 * reaches the watch. The sources are notifications posted to NLService, media-session controllers
 * registered with the shadow MediaSessionManager, RemoteController metadata editors and
 * broadcasts. Before each test the shared host is reset through TestHost.setUp, any art transfer
 * is cancelled, and a user app list is saved whose first entry is the controlled player. Track
 * strings are polled for up to 5 s because they leave from a wall-clock Timer; art is checked
 * after two seconds of main-looper time. Two tests change Build.VERSION.SDK_INT for a single step
 * and restore it in a finally block, so later tests see the real level.
 */
package ca.garbenia.musicboss;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.MediaMetadataEditor;
import android.media.Rating;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import standin.PebbleAppStandIn;

import static ca.garbenia.musicboss.TestHost.lastSent;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track data from the controlled app's notification (auto-switch, Netflix art), media sessions
 * (the Android 4.3 provider's launch rule, the 4.4 RemoteController's rating) and track
 * broadcasts (Spotify).
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class MediaTest {
    private static final String PLAYER = "com.player";
    private static final String NETFLIX = "com.netflix.mediaclient";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Resets the state that lastSent reads and cancels any art transfer a previous test
        // started, so an earlier test's values can't satisfy this test's assertions.
        TestHost.setUp();
        MainService.cancelCurrentImageTransfer();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences( app );
    }

    static PInfo player( String name, String packageName ) {
        // Every boolean flag is false; each test turns on the track-data method it needs through
        // the setter on the returned entry.
        return new PInfo( name, packageName, "1", 1, false, false, false, false, false, false, new Customization() );
    }

    // The user's app list; the first app is the controlled one.
    static void useApps( Context context, PInfo... apps ) throws Exception {
        FileIOService.saveUserAppListToFile( new ArrayList<PInfo>( Arrays.asList( apps ) ), context );
        // apps[0] is read without a check, so at least one app must be passed; an empty call
        // throws ArrayIndexOutOfBoundsException.
        PreferredAppManager.saveCurrentRespondingApp( apps[ 0 ], context, "test" );
    }

    // The track goes to the watch app (key 83: artist|track|album|app) from the java.util.Timer of
    // RemoteControlReceiver.songDataUpdate, 500 ms later on the wall clock: wait for it, 5 s at most.
    static void assertTrackOnWatch( String expected ) throws Exception {
        String last = null;
        // 250 rounds of 20 ms give the 5 s bound. The loop ends as soon as the expected string is
        // seen, and each round also drains the main looper.
        for ( int i = 0; i < 250 && !expected.equals( last ); i++ ) {
            shadowOf( getMainLooper() ).idle();
            Thread.sleep( 20 );
            // Stays null while nothing has been sent under key 83, so the final assertion reports
            // null instead of throwing a NullPointerException.
            last = lastSent( 83 ) == null ? null : lastSent( 83 ).getString( 83 );
        }
        assertEquals( expected, last );
    }

    private static void post( NLService service, String packageName, String title, String text, Bitmap largeIcon ) {
        Notification.Builder builder = new Notification.Builder( service ).setContentTitle( title ).setContentText( text )
                .setSmallIcon( android.R.drawable.ic_media_play );
        Notification n = builder.build();
        // As a player's notification carried them before Android 7.
        n.contentView = builder.createContentView();
        n.largeIcon = largeIcon;
        // The notification goes straight to the listener callback, with the same package as both
        // package and op package; idling afterwards runs whatever the service posted to the main
        // thread.
        service.onNotificationPosted( new StatusBarNotification( packageName, packageName, 1, null, 1, 1, n,
                Process.myUserHandle(), null, 0L ) );
        shadowOf( getMainLooper() ).idle();
    }

    // The art transfer begins: the watch is told the size of the PNG encoded for it.
    private void assertArtOnWatch() throws Exception {
        // Two seconds of looper time let the art be encoded to encodedAlbumArt.png and the
        // transfer begin before the file's length is read.
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
        File encoded = new File( FileIOService.getDataDir( app ), "encodedAlbumArt.png" );
        assertTrue( encoded.length() > 0 );
        assertEquals( encoded.length(), ( long ) lastSent( 154 ).getUnsignedIntegerAsLong( 154 ) );
    }

    private static Bitmap picture( int colour ) {
        // A solid 120×120 bitmap; the colour only needs to give the image some content.
        Bitmap b = Bitmap.createBitmap( 120, 120, Bitmap.Config.ARGB_8888 );
        b.eraseColor( colour );
        return b;
    }

    @Test
    public void notificationTrackDataReachesTheWatchAndItsAppIsSwitchedTo() throws Exception {
        PInfo player = player( "Player", PLAYER );
        player.setUseNotificationTrackDataMethod( true );
        // Player is listed first, so it is the controlled app; Other is listed but not controlled.
        useApps( app, player, player( "Other", "com.other" ) );
        NLService service = Robolectric.buildService( NLService.class ).create().get();
        post( service, PLAYER, "Song T", "Artist A", null );
        // The notification's title goes to the track slot and its text to the artist slot, and
        // with no album the third field is empty.
        assertTrackOnWatch( "Artist A|Song T||Player" );

        // With auto-switch off, a notification from another listed app leaves the controlled app
        // as it was.
        post( service, "com.other", "x", "y", null );
        assertEquals( PLAYER, MyPreferenceFragment.getCurrentRespondingAppPackage( app ) );
        prefs.edit().putBoolean( "auto_switch_to_detected_app", true ).commit();
        // With auto-switch on, an app missing from the user's list is still ignored, while the
        // listed com.other is switched to on its next notification.
        post( service, "com.unlisted", "x", "y", null );
        assertEquals( PLAYER, MyPreferenceFragment.getCurrentRespondingAppPackage( app ) );
        post( service, "com.other", "x", "y", null );
        assertEquals( "com.other", MyPreferenceFragment.getCurrentRespondingAppPackage( app ) );
    }

    @Test
    public void netflixTitleAndTextSwapAndItsImageGoesAsArt() throws Exception {
        // Only the tests that check art, play state or track broadcasts create MainService.
        Robolectric.buildService( MainService.class ).create();
        PInfo netflix = player( "Netflix", NETFLIX );
        netflix.setUseNotificationTrackDataMethod( true );
        useApps( app, netflix );
        MyPreferenceFragment.setNetflixSpecialControls( app, true );
        NLService service = Robolectric.buildService( NLService.class ).create().get();
        // The notification's large icon is the image that later goes to the watch as art.
        post( service, NETFLIX, "Show", "Episode 3", picture( Color.rgb( 200, 20, 20 ) ) );
        // With the Netflix handling on, title and text swap places compared with the first test:
        // title "Show" comes first and text "Episode 3" second.
        assertTrackOnWatch( "Show|Episode 3||Netflix" );
        assertArtOnWatch();
    }

    @Test
    public void mediaSessionMetadataPlayStateAndArtReachTheWatch() throws Exception {
        Robolectric.buildService( MainService.class ).create();
        PInfo player = player( "Player", PLAYER );
        player.setCaptureLockScreenMediaData( true );
        useApps( app, player );
        // With this preference set, the watch app ends up running once the session reports
        // playing.
        prefs.edit().putBoolean( app.getString( R.string.key_launch_when_media_starts ), true ).commit();
        NLService service = Robolectric.buildService( NLService.class ).create().get();

        // A real session's token backs the controller; the shadow gives it the player's package,
        // and the shadow manager then lists it as an active session.
        MediaController controller = new MediaController( app, new MediaSession( app, "player" ).getSessionToken() );
        shadowOf( controller ).setPackageName( PLAYER );
        shadowOf( ( MediaSessionManager ) app.getSystemService( Context.MEDIA_SESSION_SERVICE ) ).addController( controller );
        MediaMetadata meta = new MediaMetadata.Builder().putString( MediaMetadata.METADATA_KEY_ARTIST, "Sess Artist" )
                .putString( MediaMetadata.METADATA_KEY_TITLE, "Sess Track" ).putString( MediaMetadata.METADATA_KEY_ALBUM, "Sess Album" )
                .putLong( MediaMetadata.METADATA_KEY_DURATION, 200000 ).build();
        shadowOf( controller ).setMetadata( meta );
        // setMetadata makes the controller return this metadata and executeOnMetadataChanged fires
        // the registered callbacks; the 200000 ms duration is not part of the checked string.
        shadowOf( controller ).executeOnMetadataChanged( meta );
        assertTrackOnWatch( "Sess Artist|Sess Track|Sess Album|Player" );

        for ( int state : new int[]{ PlaybackState.STATE_PAUSED, PlaybackState.STATE_PLAYING } ) {
            // Paused, then playing: the last state leaves 1 under key 82.
            shadowOf( controller ).executeOnPlaybackStateChanged( new PlaybackState.Builder().setState( state, 5000, 1f ).build() );
        }
        shadowOf( getMainLooper() ).idle();
        assertEquals( 1L, ( long ) lastSent( 82 ).getInteger( 82 ) );
        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, PebbleAppStandIn.getRunningApp() );

        // Another player's session comes first: the one before no longer reports its state.
        ShadowMediaSessionManager sessions = shadowOf( ( MediaSessionManager ) app.getSystemService( Context.MEDIA_SESSION_SERVICE ) );
        sessions.clearControllers();
        // Clearing the list and adding a controller with no package leaves the player's controller
        // out of first place; a paused state fired on it then leaves key 82 at 1.
        sessions.addController( new MediaController( app, new MediaSession( app, "other" ).getSessionToken() ) );
        shadowOf( controller ).executeOnPlaybackStateChanged( new PlaybackState.Builder().setState( PlaybackState.STATE_PAUSED, 6000, 1f ).build() );
        shadowOf( getMainLooper() ).idle();
        assertEquals( 1L, ( long ) lastSent( 82 ).getInteger( 82 ) );

        // The session's art reaches NLService through Android's RemoteController, which NLService
        // registers; here the test plays that part.
        RemoteController.MetadataEditor art = new RemoteController( app, service ).editMetadata();
        // The editor comes from a RemoteController built with the service as its listener, and
        // only artwork is put in it.
        art.putBitmap( MediaMetadataEditor.BITMAP_KEY_ARTWORK, picture( Color.rgb( 20, 20, 200 ) ) );
        service.onClientMetadataUpdate( art );
        assertArtOnWatch();
    }

    @Test
    public void androidFourThreeProviderStartsTheWatchAppOnlyWhenPlayingStarts() throws Exception {
        prefs.edit().putBoolean( app.getString( R.string.key_launch_when_media_starts ), true ).commit();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 18 only while MainService is created, so the service takes the Android 4.3
        // provider path; finally restores the real level even if creation throws.
        ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", 18 );
        try {
            Robolectric.buildService( MainService.class ).create();
        } finally {
            ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", sdk );
        }
        // The listener that MainService set on the provider's singleton is called directly.
        OnPlaybackStateChangeListener player = RemoteMetadataProvider.getInstance( app ).getOnPlaybackStateChangeListener();
        // Paused, then playing, starts the watch app. After the reset, a second playing at 2000 ms
        // starts nothing. A paused before the next playing makes it start the app again.
        player.onPlaybackStateChanged( PlayState.PAUSED, 0, 1f );
        player.onPlaybackStateChanged( PlayState.PLAYING, 1000, 1f );
        shadowOf( getMainLooper() ).idle();
        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, PebbleAppStandIn.getRunningApp() );
        PebbleAppStandIn.reset();
        player.onPlaybackStateChanged( PlayState.PLAYING, 2000, 1f );
        shadowOf( getMainLooper() ).idle();
        assertNull( PebbleAppStandIn.getRunningApp() );
        player.onPlaybackStateChanged( PlayState.PAUSED, 3000, 1f );
        player.onPlaybackStateChanged( PlayState.PLAYING, 3000, 1f );
        shadowOf( getMainLooper() ).idle();
        assertEquals( PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID, PebbleAppStandIn.getRunningApp() );
    }

    @Test
    public void androidFourFourRatingIsReadFromThePlayersMetadata() throws Exception {
        NLService service = Robolectric.buildService( NLService.class ).create().get();
        RemoteController.MetadataEditor meta = new RemoteController( app, service ).editMetadata();
        // A thumb-up rating stored under the by-user rating key is what the service keeps as the
        // current song's rating.
        meta.putObject( MediaMetadataEditor.RATING_KEY_BY_USER, Rating.newThumbRating( true ) );
        service.onClientMetadataUpdate( meta );
        int sdk = Build.VERSION.SDK_INT;
        // The rating is read with SDK_INT at 19, the Android 4.4 path, and comes back as
        // MBConstants.RATED_THUMB_UP.
        ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", 19 );
        try {
            assertEquals( MBConstants.RATED_THUMB_UP, NLService.getCurrentSongRating() );
        } finally {
            ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", sdk );
        }
    }

    private void sendTrack( String action, String artist, String track ) {
        // Every broadcast sent here carries the album "Album", so that slot is filled unless the
        // keys differ.
        app.sendBroadcast( new Intent( action ).putExtra( "artist", artist ).putExtra( "track", track ).putExtra( "album", "Album" ) );
    }

    @Test
    public void trackBroadcastsReachTheWatch() throws Exception {
        Robolectric.buildService( MainService.class ).create();
        useApps( app, player( "Player", PLAYER ) );
        // The app's own track action fills all four fields.
        sendTrack( "ca.garbenia.MusicBoss.NEW_TRACK_DATA", "Band", "Tune" );
        assertTrackOnWatch( "Band|Tune|Album|Player" );
        sendTrack( MainService.SPOTIFY_METADATA_CHANGED, "Sp Artist", "Sp Track" );
        assertTrackOnWatch( "Sp Artist|Sp Track|Album|Player" );
        // Spotify's play state goes false, then true, leaving 1 under key 82 after the looper
        // drains.
        for ( boolean playing : new boolean[]{ false, true } ) {
            app.sendBroadcast( new Intent( MainService.SPOTIFY_PLAYBACK_STATE_CHANGED ).putExtra( "playing", playing ) );
        }
        shadowOf( getMainLooper() ).idle();
        assertEquals( 1L, ( long ) lastSent( 82 ).getInteger( 82 ) );
        // Players' own metadata broadcasts, one with another player's keys.
        sendTrack( "com.android.music.metachanged", "Own", "Own Tune" );
        assertTrackOnWatch( "Own|Own Tune|Album|Player" );
        // Amazon names the artist with its own package-prefixed key and the track with TRACK_NAME,
        // and gives no album, so the third field is empty.
        app.sendBroadcast( new Intent( "com.amazon.mp3.metachanged" )
                .putExtra( "com.amazon.mp3.artist", "Amz" ).putExtra( "TRACK_NAME", "Amz Tune" ) );
        assertTrackOnWatch( "Amz|Amz Tune||Player" );
        // The older capture takes the artist out of a track name that holds it.
        prefs.edit().putBoolean( "alternate_meta_capture", false ).commit();
        // With the older capture, artist "Band" is cut out of track "Band - Song", leaving " -
        // Song" with its leading space and dash.
        sendTrack( "ca.garbenia.MusicBoss.NEW_TRACK_DATA", "Band", "Band - Song" );
        assertTrackOnWatch( "Band| - Song|Album|Player" );
    }
}
