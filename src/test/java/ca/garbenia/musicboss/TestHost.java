package ca.garbenia.musicboss;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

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

    /** The messages sent to the watch whose dictionary holds the key, oldest first. */
    public static List<PebbleAppStandIn.Message> sentWith( int key ) throws Exception {
        List<PebbleAppStandIn.Message> found = new ArrayList<PebbleAppStandIn.Message>();
        for ( PebbleAppStandIn.Message m : PebbleAppStandIn.getSent() ) {
            if ( m.getDictionary().contains( key ) ) {
                found.add( m );
            }
        }
        return found;
    }

    /** The last dictionary sent to the watch that holds the key, or null. */
    public static PebbleDictionary lastSent( int key ) throws Exception {
        List<PebbleAppStandIn.Message> found = sentWith( key );
        return found.isEmpty() ? null : found.get( found.size() - 1 ).getDictionary();
    }

    /** The last broadcast the app sent with the action, or null. */
    public static Intent lastBroadcast( String action ) {
        Intent last = null;
        for ( Intent i : Shadows.shadowOf( RuntimeEnvironment.getApplication() ).getBroadcastIntents() ) {
            if ( action.equals( i.getAction() ) ) {
                last = i;
            }
        }
        return last;
    }
}
