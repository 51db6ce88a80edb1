/*
 * Lets the user choose between two tutorials, one button each. Either button starts its tutorial
 * activity and finishes this chooser, so going back from the tutorial does not return here. Google
 * Analytics activity tracking starts and stops with the activity only when the user's preference
 * allows it.
 */
package ca.garbenia.musicboss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

public class ChooseTutorial extends BaseActivity {
    private static final String TAG = "ChooseTutorialActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_tutorial);

        Button bLaunchPMWAT = (Button) findViewById(R.id.bLaunchPebbleMusicWatchAppTutorial);
        Button bLaunchMBWAT = (Button) findViewById(R.id.bLaunchMBWatchAppTutorial);
        

        bLaunchPMWAT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(ChooseTutorial.this, TutorialPebbleMusicWatchApp.class);
            	ChooseTutorial.this.startActivity(myIntent);
            	ChooseTutorial.this.finish();
            }
        });


        bLaunchMBWAT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(ChooseTutorial.this, TutorialMusicBossWatchApp.class);
            	ChooseTutorial.this.startActivity(myIntent);
            	ChooseTutorial.this.finish();
            }
        });

    }

    // Google Analytics
    @Override
    public void onStart() {
        super.onStart();

        // The preference is checked again in onStop. Any exception from the tracker is caught and
        // ignored, so a tracker failure does not escape onStart or onStop.
        if(MyPreferenceFragment.collectGoogleAnalytics(this)) {
            try{
                EasyTracker.getInstance(this).activityStart(this);
            } catch (Exception e){}
        }
    }

    // Google Analytics
    @Override
    public void onStop() {
        super.onStop();

        if(MyPreferenceFragment.collectGoogleAnalytics(this)) {
            try{
                EasyTracker.getInstance(this).activityStop(this);
            } catch (Exception e){}

        }
    }
}
