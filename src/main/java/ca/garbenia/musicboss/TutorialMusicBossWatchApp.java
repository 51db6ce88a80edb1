/*
 * Shows a swipeable tutorial of pages in a ViewFlipper, with a RadioGroup acting as a page
 * indicator. onTouchEvent records the x position on press and compares it on release: a move to
 * the right goes back a page, and a move to the left goes forward, bounded by the first page and
 * child index 6. After each page change, updateRadioButton checks the button whose index matches
 * the displayed child. Analytics tracking starts and stops with the activity only when the user
 * preference allows it.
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

public class TutorialMusicBossWatchApp extends BaseActivity {

    private static final String TAG = "TutorialActivity";
    private ViewFlipper viewFlipper;
    /**
     * Holds the x coordinate from the last ACTION_DOWN. ACTION_UP compares against it, so a
     * release without a prior press uses the older stored value.
     */
    private float lastX;
    private RadioGroup tutRadioGroup;
    private Button bExitTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_watch_app_main);

        viewFlipper = (ViewFlipper) this.findViewById(R.id.wview_flipper);
        tutRadioGroup = (RadioGroup) this.findViewById(R.id.wtut_radioGroup);
        bExitTutorial = (Button) this.findViewById(R.id.wBExitTutorial);

        bExitTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tutRadioGroup.setClickable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {

        // Only press and release are handled; move events fall through, and the method returns
        // false for every event.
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
                // Equal x values, as in a plain tap, match neither branch and leave the page
                // unchanged.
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
                    // 6 is the last page
                    if(viewFlipper.getDisplayedChild() != 6)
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

        // Relies on the radio buttons being ordered like the flipper's children. For example,
        // displayed child 3 checks the fourth button and fades it in over 1000 ms.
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

        // Any exception from the tracker is swallowed, so an analytics failure does not stop the
        // activity from starting.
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
                // Stops tracking for this activity under the same preference check, again ignoring
                // tracker exceptions.
                EasyTracker.getInstance(this).activityStop(this);
            } catch (Exception e) {
            }
        }
    }
}
