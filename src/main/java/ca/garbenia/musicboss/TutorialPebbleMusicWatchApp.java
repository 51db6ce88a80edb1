/*
 * Presents a swipeable tutorial for setting up the watch app, with a RadioGroup marking the
 * current page and a button that opens the Pebble app. The activity records the x position on
 * press and compares it on release. A move to the right goes back unless the first page is shown,
 * and a move to the left goes forward unless child index 5 is shown. Each page change calls
 * updateRadioButton so the indicator matches the displayed child. The exit button just finishes,
 * and analytics runs only when the preference allows it.
 */
package ca.garbenia.musicboss;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;

public class TutorialPebbleMusicWatchApp extends BaseActivity {

    private static final String TAG = "TutorialActivity";
    private ViewFlipper viewFlipper;
    private float lastX;
    RadioGroup tutRadioGroup;
    Button bExitTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_main);

        viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
        tutRadioGroup = (RadioGroup) this.findViewById(R.id.tut_radioGroup);
        bExitTutorial = (Button) this.findViewById(R.id.bExitTutorial);

        bExitTutorial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button bOpenPebbleManager = (Button) this.findViewById(R.id.bTutPebbleManager);
        bOpenPebbleManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // If the package is missing or the launch fails, the exception is caught and a
                    // toast reports that the app isn't installed.
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.getpebble.android"));
                }   catch(Exception e) {
                    triggerToastMessage(TutorialPebbleMusicWatchApp.this, "Pebble app isn't installed");
                }
            }
        });

        tutRadioGroup.setClickable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {

        // Only press and release matter, and lastX carries the x position from one to the other.
        switch (touchevent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                lastX = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                float currentX = touchevent.getX();
                // A release to the right of the press goes back. Its break leaves the whole
                // switch, so the forward check is skipped on the first page.
                if (lastX < currentX)
                {
                    // need check if it's not 0 since it's the start
                    if(viewFlipper.getDisplayedChild() == 0)
                        break;

                    viewFlipper.setInAnimation(this, R.anim.in_from_left);
                    viewFlipper.setOutAnimation(this, R.anim.out_to_right);

                    viewFlipper.showPrevious();
                    updateRadioButton();
                }
                if (lastX > currentX)
                {
                    // 5 is the last page
                    if(viewFlipper.getDisplayedChild() != 5)
                    {
                        viewFlipper.setInAnimation(this, R.anim.in_from_right);
                        viewFlipper.setOutAnimation(this, R.anim.out_to_left);
                        viewFlipper.showNext();
                        updateRadioButton();
                    }

                }
                break;
            }
        }
        return false;
    }

    private void updateRadioButton() {
        int id = viewFlipper.getDisplayedChild();

        AlphaAnimation alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaInAnimation.setDuration(1000);

        AlphaAnimation alphaOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaOutAnimation.setDuration(1000);

        // Button i is checked only when i equals the displayed child index. For example, child 5
        // checks the sixth button and fades it in over one second.
        for (int i = 0; i < tutRadioGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) tutRadioGroup.getChildAt(i);

            if (i == id) {
                rb.setChecked(true);
                rb.startAnimation(alphaInAnimation);
            } else {
                rb.setChecked(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analytics starts only when the preference allows it, and tracker exceptions are ignored.
        if (MyPreferenceFragment.collectGoogleAnalytics(this)) {
            try {
                EasyTracker.getInstance(this).activityStart(this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (MyPreferenceFragment.collectGoogleAnalytics(this)) {
            try {
                // Ends tracking for this activity; errors from the tracker are ignored.
                EasyTracker.getInstance(this).activityStop(this);
            } catch (Exception e) {
            }
        }
    }
}
