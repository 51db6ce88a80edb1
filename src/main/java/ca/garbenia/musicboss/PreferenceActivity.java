package ca.garbenia.musicboss;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The settings screen: shows MyPreferenceFragment, and stores the default Chromecast device id in
 * the default SharedPreferences.
 */
public class PreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if ( savedInstanceState == null )
            getFragmentManager().beginTransaction().add( android.R.id.content, new MyPreferenceFragment() ).commit();
    }

    /** Returns the string "null" when no device has been stored. */
    public static String getDefaultChromeCastDeviceId( Context context ) {
        return PreferenceManager.getDefaultSharedPreferences( context ).getString( MBConstants.default_chromecast_id, "null" );
    }

    public static void setDefaultChromeCastDeviceId( Context context, String id ) {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( MBConstants.default_chromecast_id, id ).apply();
    }
}
