package ca.garbenia.musicboss;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class VoiceActions {
    private static final String TAG = "VoiceActions";
    private static final String[] spokenNumbers = new String[] { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen" };
    private static final Integer[] translatedNumbers = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };


	public static void handleVoiceAction( final Context context, String voiceString ) {
        Log.i( TAG, "handleVoiceAction: " + voiceString );

        Boolean launch = false;
        Boolean play = false;
        Boolean switchTo = false;
        Boolean launchWatchApp = false;
        Integer appIndex = -1;
        // Lowercasing and stripping spaces lets keywords match however the recogniser spaced them,
        // so resource keywords containing a space can never match.
        voiceString = voiceString.toLowerCase().replace( " ", "" );

        // "start" sets both launch and play, so "start X" launches the app and later also sends
        // play.
        if ( voiceString.contains( context.getResources().getString( R.string.launch ) ) ||
                voiceString.contains( context.getResources().getString( R.string.launching ) ) ||
                voiceString.contains( context.getResources().getString( R.string.open ) ) ||
                voiceString.contains( "lunch" ) ||
                voiceString.contains( context.getResources().getString( R.string.start ) ) )
            launch = true;
        if ( voiceString.contains( context.getResources().getString( R.string.play ) ) ||
                voiceString.contains( context.getResources().getString( R.string.start ) ) ||
                voiceString.contains( context.getResources().getString( R.string.listen ) ) ) {
            play = true;
            switchTo = true;
        }
        if ( voiceString.contains( context.getResources().getString( R.string.switchTo ) ) ||
                voiceString.contains( context.getResources().getString( R.string.change ) ) ||
                voiceString.contains( context.getResources().getString( R.string.control ) ) )
            switchTo = true;

        //First get the application and attempt to launch or switch to it
        String packageName = FileIOService.getPackageFromText( context, voiceString );

        if ( packageName == null ) {
            if ( voiceString.contains( context.getResources().getString( R.string.indexString ) ) ) {
                // The number is looked for after the index word only, so words before it, such as
                // "listen" with its "ten", are no number.
                String numberString = voiceString.substring( voiceString.indexOf( context.getResources().getString( R.string.indexString ) ) );
                // The loop does not stop at the first match, so later entries win: "fourteen"
                // matches "four" (4), then "fourteen" (14), giving 14. Digits such as "3" never
                // match.
                for ( int x = 0; x < spokenNumbers.length; x++ ) {
                    if ( numberString.contains( spokenNumbers[x] ) )
                        appIndex = translatedNumbers[x];
                }
                // appIndex stays -1 when no number word was heard, and then no index lookup
                // happens.
                if ( appIndex >= 0 ) {
                    // The list is zero-based; "one" is its first app.
                    packageName = FileIOService.getPackageFromIndex( context, appIndex - 1 );
                }
            }
        }

        if ( packageName != null || launchWatchApp ) {

            if ( launch ) {
                //Switch to the applicaton and launch it
                PreferredAppManager.switchToAppWithPackage( packageName, context );
                FileIOService.checkIfInstalledAndLaunch( context, packageName );
            }
            else if ( play || switchTo ) {
                //Since we were not asked to launch it, we will only switch to it
                PreferredAppManager.switchToAppWithPackage( packageName, context );
                //Nothing further to do once we switch to the new app unless we wanted to play
                if ( !play && !launchWatchApp && switchTo )
                    return;
            }

            if ( play || launchWatchApp ) {
                Runnable playRunnable = new Runnable() {
                    @Override
                    public void run() {
                        //Send play/pause toggle (KEYCODE_MEDIA_PLAY_PAUSE) to the media app
                        MediaCommandManager.mediaCommand( context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );
                    }
                };

                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the main thread.
                Handler mHandler = new Handler();

                if ( play ) {
                    //We will delay for a short time to attempt to let the media app launch
                    mHandler.postDelayed( playRunnable, 2500 );
                }
            }
        }
    }

}
