package ca.garbenia.musicboss;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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
        return store;
    }
}
