/*
 * Walks the user through granting notification access in a three-page swipeable tutorial. A button
 * opens the system notification listener settings on Android 4.3 and later. When that screen
 * returns RESULT_OK, a broadcast is sent with the BRING_TO_FRONT action. On each resume the
 * activity asks NLService whether access is active; if so, it swaps the icon and hides the enable
 * button and the first text. An intent extra can open it directly on the tutPage1 page, and
 * swiping moves between pages up to child index 2.
 */
package ca.garbenia.musicboss;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;

public class TutorialNotificationCapture extends BaseActivity {

    private static final String TAG = "TutorialActivity";
    private ViewFlipper viewFlipper;
    private float lastX;
    RadioGroup tutRadioGroup;
    Button bExitTutorial;
    Button bNotificationAccess;
    TextView tvTut1;
    ImageView iNotificationAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_notification_capture);

        viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
        tutRadioGroup = (RadioGroup) this.findViewById(R.id.tut_radioGroup);
        bExitTutorial = (Button) this.findViewById(R.id.bExitTutorial);
        bNotificationAccess = (Button) this.findViewById(R.id.bEnableNotificationCapture);
        iNotificationAccess = (ImageView) this.findViewById(R.id.ivEnableNotificationCapture);
        tvTut1 = (TextView) this.findViewById(R.id.tvTut1);


        bExitTutorial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Exit opens MainActivity instead of finishing. FLAG_ACTIVITY_NEW_TASK is added
                // because the start is made from the base context rather than from the activity.
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(i);

            }
        });

        bNotificationAccess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // JELLY_BEAN_MR2 is API 18, Android 4.3, the first level that offers the
                // notification listener settings.
                if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                    try {
                        Intent noti = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        // Request code 33333 is matched again in onActivityResult to recognise the
                        // return from this settings screen.
                        startActivityForResult(noti, 33333);
                        // The toast is shown right after the settings screen launches, so the
                        // instructions appear over that screen.
                        triggerLongToastMessage("Put a CHECK MARK in MUSIC BOSS then press OK then press BACK");
                    } catch (Exception e) {
                        // Reached when launching the settings screen throws, for example when no
                        // activity handles the action.
                        BaseActivity.triggerLongToastMessage(getBaseContext(), "Error: Please go to Android Settings/Security/Notification Access");
                    }
                }
                else
                {
                    triggerLongToastMessage("Only supported by Android 4.3 and above");
                }
            }
        });

        tutRadioGroup.setClickable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK return from request 33333 sends the broadcast; any other result is just
        // passed to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 33333)
            {
                sendBroadcast(new Intent("ca.garbenia.musicboss.BRING_TO_FRONT"));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the screen updates after the user returns from settings.
        // Each view is null-checked because findViewById returns null if the layout lacks that id.
        if (iNotificationAccess != null && NLService.isNotificationAccessActive(this))
            iNotificationAccess.setImageResource(R.drawable.ic_notification_access_enabled);

        if (bNotificationAccess != null && NLService.isNotificationAccessActive(this))
            bNotificationAccess.setVisibility(View.GONE);

        if (tvTut1 != null && NLService.isNotificationAccessActive(this))
            tvTut1.setVisibility(View.GONE);

        // if the intent has page_two=true, jump straight to the tutPage1 page
        try{
            // The extra defaults to false, so a plain launch keeps the flipper on its current
            // page.
            boolean shouldLoadPageTwo = getIntent().getBooleanExtra("page_two",false);
            if(shouldLoadPageTwo) {
                // Finds the page by its view id rather than a fixed index. Any exception in this
                // block is caught and only logged.
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.tutPage1)));
                updateRadioButton();
            }

        } catch (Exception e) {
            Log.d(TAG, "Not loading page 2");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {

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
                // A rightward release goes back; the break below leaves the whole switch when the
                // first page is already shown.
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
                    // 2 is the last page
                    if(viewFlipper.getDisplayedChild() != 2)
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
        // Returning false reports the touch as not consumed.
        return false;
    }

    private void updateRadioButton() {
        int id = viewFlipper.getDisplayedChild();

        AlphaAnimation alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaInAnimation.setDuration(1000);

        AlphaAnimation alphaOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaOutAnimation.setDuration(1000);

        // Button i is checked only when i equals the displayed child; for example, child 1 checks
        // the second button and fades it in.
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

    /**
     * Shows a long toast using this activity as context. The catch block above uses BaseActivity's
     * static variant with the base context instead.
     */
    public void triggerLongToastMessage(String m) {
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analytics start is skipped when the preference is off, and any tracker exception is
        // ignored.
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
                EasyTracker.getInstance(this).activityStop(this);
            } catch (Exception e) {
            }
        }
    }
}
