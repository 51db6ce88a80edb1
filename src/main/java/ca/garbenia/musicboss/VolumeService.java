/*
 * Raises or lowers the media volume on request and reports the new level to a Pebble watch. Each
 * of the four entry points first checks whether the app now handling controls is one hard-coded
 * package, and if so only broadcasts a volume intent to it. Otherwise it reads a step count from
 * preferences and either repeats single steps through raiseVolume or lowerVolume, which choose
 * Cast, an alternate broadcast or the system stream, or sets the music stream outright. Below
 * Lollipop the new level is then reported: as display text by volumeUp and volumeDown, or as a
 * dictionary to the watch app by the watchApp variants.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;

public class VolumeService {
    private static final String TAG = "VolumeService";
    /**
     * Step-preference value meaning jump straight to the top when raising, or to silence when
     * lowering; values above it match no branch and change nothing.
     */
    private static final int MAX_VOLUME_STEP = 7;
    /**
     * Step-preference value meaning jump to just above the middle of the stream range; values 1 to
     * 5 mean that many single steps.
     */
    private static final int HALF_VOLUME_STEP = 6;
    
    public static void volumeUp( Context context ) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );

        // When the hard-coded package is the responding app, only an intent scoped to that package
        // is broadcast; if it is not installed nothing happens at all, and no watch update is sent
        // either way.
        if ( MyPreferenceFragment.getCurrentRespondingAppPackage( context ).equals( "com.squallydoc.retune" ) ) {
		    if ( FileIOService.appInstalledOrNot( context, "com.squallydoc.retune" ) ) {
			    Intent retuneIntent = new Intent( "com.squallydoc.retune.intent.volume_up" );
			    retuneIntent.setPackage( "com.squallydoc.retune" );
                context.sendBroadcast( retuneIntent );
			    Log.d( TAG, "Retune volume up" );
		    }
	    } else {
            AudioManager am = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );

            // The preference is stored as a string defaulting to "1"; Integer.parseInt throws
            // NumberFormatException on a non-numeric value, which is not caught here, and zero or
            // negative values make the loop run no times.
            int steps = Integer.parseInt( mSharedPreferences.getString( "volume_up_steps", "1" ) );

            // Values 1 to 5 go through raiseVolume so each step follows its Cast and
            // alternate-volume routing; only the 6 and 7 branches set the phone's music stream
            // directly.
            if ( steps < HALF_VOLUME_STEP ) {
                for ( int i = 0; i < steps; i++ ) {
                    raiseVolume( context );
                }
            } else if ( steps == HALF_VOLUME_STEP ) {
                int id = AudioManager.STREAM_MUSIC;
                int maxVol = am.getStreamMaxVolume( id );
                // Integer division then plus one: with a maximum of 15 this sets 15 / 2 + 1 = 8,
                // with 16 it sets 9, so the level lands at or just above half.
                am.setStreamVolume( id, ( ( maxVol / 2 ) + 1 ), AudioManager.FLAG_SHOW_UI );
            } else if ( steps == MAX_VOLUME_STEP ) {
                int id = AudioManager.STREAM_MUSIC;
                int maxVol = am.getStreamMaxVolume( id );
                Log.d( TAG, "Stream Max: " + String.valueOf( maxVol ) );
                // Uses the stream's own maximum, so the top level is reached whatever range the
                // device reports.
                am.setStreamVolume( id, maxVol, AudioManager.FLAG_SHOW_UI );
            }

            // On Lollipop and newer no report is sent here; false makes sendVolumeUpdateToPebble
            // read the level itself, so -1 is ignored.
            if ( !FileIOService.isSDKHighEnough( android.os.Build.VERSION_CODES.LOLLIPOP ) )
                sendVolumeUpdateToPebble( context, false, -1 );
        }
    }
    
    public static void volumeDown( Context context ) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );

        if ( MyPreferenceFragment.getCurrentRespondingAppPackage( context ).equals( "com.squallydoc.retune" ) ) {
		    if ( FileIOService.appInstalledOrNot( context, "com.squallydoc.retune" ) ) {
			    Intent retuneIntent = new Intent( "com.squallydoc.retune.intent.volume_down" );
			    retuneIntent.setPackage( "com.squallydoc.retune" );
                context.sendBroadcast( retuneIntent );
			    Log.d( TAG, "Retune volume down" );
		    }
	    } else {
            AudioManager am = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );

            // Same string preference and parse rules as volumeUp, under its own key.
            int steps = Integer.parseInt( mSharedPreferences.getString( "volume_down_steps", "1" ) );

            //Step down one notch at a time
            if ( steps < HALF_VOLUME_STEP ) {
                for ( int i = 0; i < steps; i++ ) {
                    lowerVolume( context );
                }
            }
            //Jump to halfway
            else if ( steps == HALF_VOLUME_STEP ) {
                int id = AudioManager.STREAM_MUSIC;
                int maxVol = am.getStreamMaxVolume( id );
                am.setStreamVolume( id, ( ( maxVol / 2 ) + 1 ), AudioManager.FLAG_SHOW_UI );
            }
            //Complete silence
            else if ( steps == MAX_VOLUME_STEP ) {
                int id = AudioManager.STREAM_MUSIC;
                // Level 0 mutes the music stream, so no maximum is needed in this branch.
                am.setStreamVolume( id, 0, AudioManager.FLAG_SHOW_UI );
            }

            // Reported the same way as in volumeUp, and only below Lollipop.
            if ( !FileIOService.isSDKHighEnough( android.os.Build.VERSION_CODES.LOLLIPOP ) )
                sendVolumeUpdateToPebble( context, false, -1 );
        }
    }

    /**
     * Shows the volume as a percentage through PebbleDisplayManager unless the display preference,
     * on by default, is off. With useVolumeArgument true, volumeArg is shown as given; otherwise
     * the music stream is read, or, with a Cast device connected, reporting is handed to the Cast
     * handler and this method returns.
     */
    public static void sendVolumeUpdateToPebble( Context context, Boolean useVolumeArgument, int volumeArg ) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
        if ( mSharedPreferences.getBoolean( "display_current_volume_on_pebble", true ) ) {
            int per;
            //Use the supplied volume value
            if ( useVolumeArgument )
                per = volumeArg;
            //Otherwise read the current music volume
            else {
                if ( PebbleDisplayManager.chromecastDeviceConnected() ) {
                    PebbleDisplayManager.chromeCastVolumeChanged( context, MainActivity.getApiClient() );
                    return;
                }
                AudioManager mAudioManager = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );
                double vol = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
                double maxVol = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
                // Doubles keep the fraction before truncation: level 7 of 15 gives 7 / 15 * 100 =
                // 46.67, shown as 46%.
                per = ( int ) ( ( vol / maxVol ) * 100 );
            }


            // The third line tells the user how to leave or enter volume mode, chosen by the
            // stored volume-mode flag.
            if ( mSharedPreferences.getBoolean( "volume_mode_state", false ) )
                PebbleDisplayManager.updatePebbleDisplay( context, "Current Volume", String.valueOf( per ) +
                        "%", ">|| to Disable VM", mSharedPreferences );
            else
                PebbleDisplayManager.updatePebbleDisplay( context, "Current Volume", String.valueOf( per ) +
                        "%", "3x<</>> for VM", mSharedPreferences );
        }
    }

    //Send directly to Watch App
    public static void watchAppVolumeUpdate( Context context, Boolean useVolumeArgument, byte volume,
                                             boolean guaranteedDelivery ) {

        // Unlike sendVolumeUpdateToPebble, this sends a raw value under key 24 for the watch app
        // to draw, and only while the watch-app display preference, on by default, is set.
        if ( PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( "use_music_boss_watch_app_display", true ) ) {
            PebbleDictionary data = new PebbleDictionary();

            //Use the supplied volume value
            if ( useVolumeArgument ) {
                // The supplied byte is sent unchanged as a signed 8-bit value; a percentage from 0
                // to 100 fits without change.
                data.addInt8( 24, volume );
                Log.d( TAG, "Updating watch app with Retune Volume: " + String.valueOf( volume ) );
            }
            //Otherwise read the current music volume
            else {
                if ( PebbleDisplayManager.chromecastDeviceConnected() ) {
                    PebbleDisplayManager.chromeCastVolumeChanged( context, MainActivity.getApiClient() );
                    return;
                }

                // A percentage from 0 to 100 fits in a byte, so the narrowing in
                // getCurrentVolumePercentageByte loses nothing here.
                byte currentVol = getCurrentVolumePercentageByte( context );
                data.addInt8( 24, ( currentVol ) );
                Log.d( TAG, "Updating watch app: Volume: " + String.valueOf( currentVol ) );
            }

            // Checked delivery goes through MainService with transaction id 2; otherwise the
            // dictionary is sent once, unchecked, to the UUID of the currently selected watch app.
            if ( guaranteedDelivery )
                MainService.sendCheckedDataToPebbleWithTransactionId( context, data, 2 );

            else
                PebbleKit.sendDataToPebble( context, MyPreferenceFragment.getUUIDOfCurrentApp( context ), data );
        }
    }

    protected static String getCurrentVolumeString( Context context ) {
        AudioManager mAudioManager = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );
        double vol = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        double maxVol = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        int per = ( int ) ( ( vol / maxVol ) * 100 );
        // per + "%" is already a String, so valueOf only returns it; level 10 of 15 gives 66.67,
        // returned as "66%".
        return String.valueOf( per + "%" );
    }

    protected static Byte getCurrentVolumePercentageByte( Context context ) {
        AudioManager mAudioManager = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );
        double vol = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        double maxVol = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        // Truncates the same way as getCurrentVolumeString: 15 of 15 gives 100, well inside the
        // byte range.
        return ( byte ) ( ( vol / maxVol ) * 100 );
    }


    /**
     * Same routing and step handling as volumeUp, but the step count comes from the preferences
     * passed in and the report goes through watchAppVolumeUpdate instead of display text.
     */
    public static void watchAppVolumeUp( Context context, SharedPreferences mSharedPreferences ) {
        if ( MyPreferenceFragment.getCurrentRespondingAppPackage( context ).equals( "com.squallydoc.retune" ) ) {
            if ( FileIOService.appInstalledOrNot( context, "com.squallydoc.retune" ) ) {
                Intent retuneIntent = new Intent( "com.squallydoc.retune.intent.volume_up" );
                retuneIntent.setPackage( "com.squallydoc.retune" );
                context.sendBroadcast( retuneIntent );
                Log.d( TAG, "Retune volume up" );
            }
        } else {
            AudioManager am = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );

            int steps = Integer.parseInt( mSharedPreferences.getString( "volume_up_steps", "1" ) );

            if ( steps < HALF_VOLUME_STEP ) {
                for ( int i = 0; i < steps; i++ ) {
                    raiseVolume( context );
                }
            } else if ( steps == HALF_VOLUME_STEP ) {
                int id = AudioManager.STREAM_MUSIC;
                int maxVol = am.getStreamMaxVolume( id );
                am.setStreamVolume( id, ( ( maxVol / 2 ) + 1 ), AudioManager.FLAG_SHOW_UI );
            } else if ( steps == MAX_VOLUME_STEP ) {
                int id = AudioManager.STREAM_MUSIC;
                int maxVol = am.getStreamMaxVolume( id );
                Log.d( TAG, "Stream Max: " + String.valueOf( maxVol ) );
                am.setStreamVolume( id, maxVol, AudioManager.FLAG_SHOW_UI );
            }

            // No watch-app update is sent from here while a Cast device is connected, nor on
            // Lollipop and newer.
            if ( !PebbleDisplayManager.chromecastDeviceConnected() ) {
                // 0xFF narrows to the byte -1; it is ignored because useVolumeArgument is false,
                // and delivery is unchecked.
                if ( !FileIOService.isSDKHighEnough( android.os.Build.VERSION_CODES.LOLLIPOP ) )
                    watchAppVolumeUpdate( context, false, ( byte ) 0xFF, false );
            }
        }
    }

    /**
     * Lowering counterpart of watchAppVolumeUp, with 7 meaning silence as in volumeDown.
     */
    public static void watchAppVolumeDown( Context context, SharedPreferences mSharedPreferences ) {
        if ( MyPreferenceFragment.getCurrentRespondingAppPackage( context ).equals( "com.squallydoc.retune" ) ) {
            if ( FileIOService.appInstalledOrNot( context, "com.squallydoc.retune" ) ) {
                Intent retuneIntent = new Intent( "com.squallydoc.retune.intent.volume_down" );
                retuneIntent.setPackage( "com.squallydoc.retune" );
                context.sendBroadcast( retuneIntent );
                Log.d( TAG, "Retune volume down" );
            }
        } else {
            AudioManager am = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );

            int steps = Integer.parseInt( mSharedPreferences.getString( "volume_down_steps", "1" ) );

            //Step down one notch at a time
            if ( steps < HALF_VOLUME_STEP ) {
                for ( int i = 0; i < steps; i++ ) {
                    lowerVolume( context );
                }
            }
            //Jump to halfway
            else if ( steps == HALF_VOLUME_STEP ) {
                int id = AudioManager.STREAM_MUSIC;
                int maxVol = am.getStreamMaxVolume( id );
                Log.d( TAG, "Stream Max: " + String.valueOf( maxVol ) );
                am.setStreamVolume( id, ( ( maxVol / 2 ) + 1 ), AudioManager.FLAG_SHOW_UI );
            }
            //Complete silence
            else if ( steps == MAX_VOLUME_STEP ) {
                int id = AudioManager.STREAM_MUSIC;
                am.setStreamVolume( id, 0, AudioManager.FLAG_SHOW_UI );
            }
            if ( !PebbleDisplayManager.chromecastDeviceConnected() ) {
                if ( !FileIOService.isSDKHighEnough( android.os.Build.VERSION_CODES.LOLLIPOP ) )
                    watchAppVolumeUpdate( context, false, ( byte ) 0xFF, false );
            }
        }
    }


    /**
     * One step up, routed by priority: a connected Cast device first, then the alternate-volume
     * broadcast if the current app needs it, then the system music stream.
     */
    private static void raiseVolume( Context context ) {
        AudioManager am = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );

        if ( PebbleDisplayManager.chromecastDeviceConnected() )
            adjustChromecastVolume( context, true );

        else if ( MyPreferenceFragment.getCurrentAppRequiresAlternateVolume( context ) ) {
            // Optionally launches the responding app before broadcasting; any launch failure is
            // swallowed so the broadcast still goes out.
            if ( MyPreferenceFragment.getLaunchAppBeforeVolumeIntent( context ) ) {
                try {
                    FileIOService.checkIfInstalledAndLaunch( context,
                            MyPreferenceFragment.getCurrentRespondingAppPackage( context ) );
                } catch ( Exception e ) {
                }

            }
            // The custom action goes out with no package set, to whatever receiver listens for it.
            context.sendBroadcast( new Intent( "ca.garbenia.musicboss.VOL_UP" ) );
        }
        //Just do a standard volume method
        else {
            try {
                // From Lollipop the step goes through NLService; earlier versions adjust
                // STREAM_MUSIC directly with the system volume UI shown. Any exception is logged
                // and that step is lost.
                if ( FileIOService.isSDKHighEnough( android.os.Build.VERSION_CODES.LOLLIPOP ) )
                    NLService.adjustLollipopVolume( context, AudioManager.ADJUST_RAISE );
                else
                    am.adjustStreamVolume( AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI );
            } catch ( Exception e ) {
                Log.d( TAG, "Error raising volume: " + e.toString() );
            }
        }
    }

    /**
     * Downward twin of raiseVolume, with the same routing order and the VOL_DOWN action.
     */
    private static void lowerVolume( Context context ) {
        AudioManager am = ( AudioManager ) context.getSystemService( Context.AUDIO_SERVICE );


        if ( PebbleDisplayManager.chromecastDeviceConnected() )
            adjustChromecastVolume( context, false );


        else if ( MyPreferenceFragment.getCurrentAppRequiresAlternateVolume( context ) ) {
            if ( MyPreferenceFragment.getLaunchAppBeforeVolumeIntent( context ) ) {
                try {
                    FileIOService.checkIfInstalledAndLaunch( context,
                            MyPreferenceFragment.getCurrentRespondingAppPackage( context ) );
                } catch ( Exception e ) {
                }

            }
            context.sendBroadcast( new Intent( "ca.garbenia.musicboss.VOL_DOWN" ) );
        }
        //Just do a standard volume method
        else {
            try {
                if ( FileIOService.isSDKHighEnough( android.os.Build.VERSION_CODES.LOLLIPOP ) )
                    NLService.adjustLollipopVolume( context, AudioManager.ADJUST_LOWER );
                else
                    am.adjustStreamVolume( AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI );
            } catch ( Exception e ) {
                Log.d( TAG, "Error lowering volume: " + e.toString() );
            }
        }
    }

    /**
     * Moves the Cast receiver volume by one tenth of its 0.0 to 1.0 scale per call: 0.5 becomes
     * 0.6 when raising or 0.4 when lowering, and five single steps from volumeUp add 0.5 in total.
     */
    private static void adjustChromecastVolume( Context context, boolean volUp ) {
        final double VOLUME_INCREMENT = 0.1;
        GoogleApiClient mApiClient = null;

        try {
            // If the lookup throws, mApiClient stays null and the Cast calls below run with it.
            mApiClient = MainActivity.getApiClient();
        } catch ( Exception e ) {
            Log.d( TAG, "+++++Failed to get getApiClient from MainActivity+++++" );
        }


        // The connection is checked again here; when none is reported the user gets a toast and
        // the watch is sent the connection status.
        if ( PebbleDisplayManager.chromecastDeviceConnected() ) {

            try {
                double currentVolume = Cast.CastApi.getVolume( mApiClient );
                if ( volUp ) {
                    try {
                        Cast.CastApi.setVolume( mApiClient, currentVolume + VOLUME_INCREMENT );
                    } catch ( Exception e ) {
                        Log.e( TAG, "Unable to set volume INCREASE", e );
                    }
                } else {
                    try {
                        Cast.CastApi.setVolume( mApiClient, currentVolume - VOLUME_INCREMENT );
                    } catch ( Exception e ) {
                        Log.e( TAG, "Unable to set volume DECREASE", e );
                    }
                }
            } catch ( Exception e ) {
                // Reached when reading the current volume fails; a failed set is caught and only
                // logged above, without telling the user or the watch.
                Log.e( TAG, "Error adjusting volume, device must not be connected" );
                BaseActivity.triggerLongToastMessage( context, "No Chromecast device connected" );
                PebbleDisplayManager.sendChromeCastConnectionStatus( context );
            }


        } else {
            BaseActivity.triggerLongToastMessage( context, "No Chromecast device connected" );
            PebbleDisplayManager.sendChromeCastConnectionStatus( context );
        }

    }

}
