/*
 * Screen that lets the user pick a Pebble Time watch layout, or open the interactive watchface
 * details. onCreate loads preview images and starts the watch app. A tap on a layout first checks
 * notification access and the watch connection, then shows a spinner, schedules a 10-second
 * failure timeout and sends the chosen configuration. If the watch confirms with a
 * SHOW_LAUNCH_WATCH_APP broadcast while the screen is resumed, the receiver hides the spinner,
 * cancels the timeout and offers to launch the app. Otherwise the timeout hides the spinner and
 * shows a failure toast.
 */
package ca.garbenia.musicboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;
import com.google.analytics.tracking.android.EasyTracker;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;

public class PebbleTimeConfigurationSelection extends ActionBarActivity implements OnClickListener {
	/**
	 * This is set to the activity in onCreate and used by the usage-metric calls and the launch
	 * snackbar's resource lookups.
	 */
	Context context;
	private static final String TAG = "PTConfigSelection";

	/**
	 * Indeterminate spinner that is visible only while a configuration request is waiting for the
	 * watch to answer.
	 */
	ProgressBar pBar;

	/**
	 * Created in onCreate on the main thread. It holds the pending timeout so the broadcast
	 * receiver can cancel it.
	 */
	Handler mHandler;

	/**
	 * 10 * 1000L ms = 10 seconds between sending a configuration and reporting failure.
	 */
	private static final long FAIL_DELAY = 10 * 1000L;

	// Listens for the watch app configuration completing
	private broadcastListener myBroadcastListener;

	/**
	 * This runs only if the timeout was not removed by the receiver, that is, if no completion
	 * broadcast arrived within FAIL_DELAY.
	 */
	Runnable cancelConfigAttemptRunnable = new Runnable() {
		@Override
		public void run() {
			hideProgressBar(true);
			showFailToast();
		}
	};

	/**
	 * Any exception from building or showing the toast is caught and printed, so a failed toast
	 * can't crash the timeout path.
	 */
	private void showFailToast() {
		try {
			Toast.makeText(getApplicationContext(), "Configuration Failed. Please try again", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Passing true makes the bar INVISIBLE, so it keeps its layout space; false makes it VISIBLE.
	 * The null check lets the timeout or receiver call this safely even if the bar was never
	 * found.
	 */
	private void hideProgressBar(boolean hide) {
		if (pBar != null) {
			if (hide) {
				pBar.setVisibility(View.INVISIBLE);
			} else {
				pBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// The receiver is only built here. It is registered in onResume and unregistered in
		// onPause.
		myBroadcastListener = new broadcastListener();

		setContentView(R.layout.pebble_time_option_selection);

		mHandler = new Handler();

		LinearLayout classic = (LinearLayout) findViewById(R.id.layout_use_classic_screen);
		LinearLayout idle = (LinearLayout) findViewById(R.id.layout_use_idle_album_art_screen);
		LinearLayout art = (LinearLayout) findViewById(R.id.layout_use_album_art_screen);
		LinearLayout mt_interactive = (LinearLayout) findViewById(R.id.layout_music_time_interactive_details);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		pBar.setIndeterminate(true);

		ImageView classicIm = (ImageView) findViewById(R.id.pt_config_classic_im);
		ImageView classicIdleIm = (ImageView) findViewById(R.id.pt_config_classic_idle_im);
		ImageView artIm = (ImageView) findViewById(R.id.pt_config_art_im);
		ImageView mtInteractiveIV = (ImageView) findViewById(R.id.iv_mt_interactive);

		Picasso.with(this).load(R.drawable.pt_classic_screen_config).into(classicIm);
		Picasso.with(this).load(R.drawable.pt_classic_screen_idle_art_config).into(classicIdleIm);
		Picasso.with(this).load(R.drawable.pt_art_screen_config).into(artIm);
		Picasso.with(this).load(R.drawable.music_time_interactive_watchface).into(mtInteractiveIV);

		// The spinner starts hidden and appears only once a layout option is tapped.
		hideProgressBar(true);

		classic.setOnClickListener(this);
		idle.setOnClickListener(this);
		art.setOnClickListener(this);
		mt_interactive.setOnClickListener(this);

		// The watch app is started on open, with its UUID, so it is already running when a
		// configuration is sent.
		PebbleKit.startAppOnPebble(getBaseContext(), PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID);
	}

	@Override
	public void onClick(View v) {
		// Checks run in order: notification access first, then the watch connection. Only when
		// both pass does a tap reach the option branches; otherwise the user gets only a toast.
		if (!NLService.isNotificationAccessActive(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), "Enable Notification Access for Music Boss", Toast.LENGTH_SHORT).show();
		} else if (!PebbleKit.isWatchConnected(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), "Please connect your Pebble Time/Time Round", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.layout_use_classic_screen) {

			hideProgressBar(false);
			// Each tap posts the timeout again without removing earlier posts. Two taps 3 seconds
			// apart leave two pending runs, and the first fires 10 seconds after the first tap
			// unless the receiver's removeCallbacks clears them all first.
			mHandler.postDelayed(cancelConfigAttemptRunnable, FAIL_DELAY);

			PebbleDisplayManager.sendPebbleTimeConfiguration(getApplicationContext(), MBConstants.PT_CLASSIC_SCREEN);

			MainActivity.collectUsageMetric(context, MBConstants.pebble_time_category, MBConstants.pebble_time_screen_configuration, "CLASSIC");

		} else if (v.getId() == R.id.layout_use_idle_album_art_screen) {

			hideProgressBar(false);
			mHandler.postDelayed(cancelConfigAttemptRunnable, FAIL_DELAY);

			PebbleDisplayManager.sendPebbleTimeConfiguration(getApplicationContext(), MBConstants.PT_IDLE_ART_SCREEN);

			MainActivity.collectUsageMetric(context, MBConstants.pebble_time_category, MBConstants.pebble_time_screen_configuration, "CLASSIC_WITH_IDLE_ART");

		} else if (v.getId() == R.id.layout_use_album_art_screen) {

			hideProgressBar(false);
			mHandler.postDelayed(cancelConfigAttemptRunnable, FAIL_DELAY);

			PebbleDisplayManager.sendPebbleTimeConfiguration(getApplicationContext(), MBConstants.PT_ALBUM_ART_SCREEN);

			MainActivity.collectUsageMetric(context, MBConstants.pebble_time_category, MBConstants.pebble_time_screen_configuration, "ART");

		} else if (v.getId() == R.id.layout_music_time_interactive_details) {
			// The activity class is looked up by name at run time. If it is missing, the error is
			// only printed and nothing is shown to the user.
			Class ourClass;
			try {
				ourClass = Class.forName("ca.garbenia.musicboss.CustomizationAddonActivity");
				Intent ourIntent = new Intent(this, ourClass);
				ourIntent.setAction("tab_1");
				startActivity(ourIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without notification access, an indefinite snackbar asks for it on every resume. Once
		// access is granted, any snackbar still showing is dismissed.
		if (!NLService.isNotificationAccessActive(getApplicationContext())) {
			showNotificationAccessSnackBar(getApplicationContext());
		} else {
			try {
				SnackbarManager.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Registration here pairs with unregisterReceiver in onPause. A completion broadcast sent
		// while the activity is paused is missed, so the timeout reports failure instead.
		registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musicboss.SHOW_LAUNCH_WATCH_APP"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This unregisters the receiver that onResume registered; the pairing relies on the
		// lifecycle always calling onResume before onPause.
		unregisterReceiver(myBroadcastListener);
	}

	private void showNotificationAccessSnackBar(Context context) {
		// The snackbar stays until dismissed in code and can't be swiped away. Its ENABLE action
		// opens the system notification listener settings.
		SnackbarManager.show(Snackbar.with(getApplicationContext()).type(SnackbarType.MULTI_LINE)
				.text(context.getResources().getString(R.string.notification_access_snack_bar_text)).actionLabel("ENABLE")
				.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE).animation(true).actionColor(Color.RED).swipeToDismiss(false)
				.actionListener(new ActionClickListener() {
					@Override
					public void onActionClicked(Snackbar snackbar) {
						Intent noti = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						startActivity(noti);

					}
				}), this);
	}

	private void showLaunchAppSnackBar() {
		// This snackbar is shown at the top for 5 * 1000L ms = 5 seconds. Its LAUNCH action starts
		// the watch app through PebbleDisplayManager, using the snackbar's context.
		SnackbarManager.show(Snackbar.with(getApplicationContext())
				.text(context.getResources().getString(R.string.show_watch_app_configured_launch)).actionLabel("LAUNCH").duration(5 * 1000L)
				.animation(true).position(Snackbar.SnackbarPosition.TOP).actionColor(context.getResources().getColor(R.color.MBGreen))
				.actionListener(new ActionClickListener() {
					@Override
					public void onActionClicked(Snackbar snackbar) {
						PebbleDisplayManager.startWatchApp(snackbar.getContext());
					}
				}), this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop only when the preference allows it, and any exception from the
		// tracker is swallowed so the screen's lifecycle is not affected.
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

	/**
	 * onReceive runs on the main thread, so it can change the progress bar and show a snackbar
	 * directly. It cancels every pending timeout post so no failure toast follows a success.
	 */
	private class broadcastListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ca.garbenia.musicboss.SHOW_LAUNCH_WATCH_APP")) {
				Log.i(TAG, "Configured watch app complete");
				hideProgressBar(true);
				showLaunchAppSnackBar();
				mHandler.removeCallbacks(cancelConfigAttemptRunnable);
			}
		}
	}
}
