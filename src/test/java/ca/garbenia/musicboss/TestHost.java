package ca.garbenia.musicboss;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import standin.PebbleAppStandIn;
import standin.PlayStoreStandIn;

/**
 * The host's part before the app runs: the Pebble app stand-in with a connected watch, and the
 * billing stand-in bound as the Play Store (both from stubs/).
 */
public class TestHost {

    public static PlayStoreStandIn setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PebbleAppStandIn.reset();
        Robolectric.setupContentProvider( PebbleAppStandIn.Provider.class, PebbleAppStandIn.AUTHORITY );
        PebbleAppStandIn.register( app );
        PlayStoreStandIn store = new PlayStoreStandIn();
        Intent bind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
        Shadows.shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind,
                new ComponentName( "com.android.vending", "PlayStore" ), store );
        // As in a new process: these statics keep what the test that made them was given.
        for ( String field : new String[] { "ratingRunnable", "ratingSupportedRunnable", "sendAlbumArtBeginMessageRunnable" } ) {
            ReflectionHelpers.setStaticField( MainService.class, field, null );
        }
        ReflectionHelpers.setStaticField( PebbleWatchappReceiver.class, "resumeMusicBossRunnable", null );
        ReflectionHelpers.setStaticField( RemoteControlReceiver.class, "currentTrackProgressRunnable", null );
        ReflectionHelpers.setStaticField( NLService.class, "mMediaController", null );
        return store;
    }
}
