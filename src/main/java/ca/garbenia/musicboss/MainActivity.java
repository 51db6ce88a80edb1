/*
 * Runs the app's main screen: it reads the user's chosen media apps from storage into a list, lets
 * the user mark one as the app that answers watch commands, and sends each change to the Pebble
 * watch through PebbleDisplayManager and to disk through FileIOService. onCreate wires the views,
 * the drawer, a one-off audio focus probe and Chromecast route discovery; onResume reloads the
 * list from file and decides which reminder dialogs to show. A broadcast receiver lets other
 * components ask for a header refresh, a list reload, a watch app update prompt or a remote
 * control reminder. userSelectedApps is the shared in-memory list that the tap, add, remove and
 * sort paths all edit before checkForEmptyListThenSave writes it back. Chromecast client, device
 * and play state live in static fields, so MainService and other classes can read and replace them
 * through the static accessors.
 */
package ca.garbenia.musicboss;

import static ca.garbenia.musicboss.FileIOService.isSDKHighEnough;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.graphics.Palette;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.PebbleKit.FirmwareVersionInfo;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class MainActivity extends ActionBarActivity {

	/**
	 * Control category given to the route selector in onCreate, so route discovery and the toolbar
	 * route button only offer Google Cast receivers.
	 */
	public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
	/**
	 * Choices shown in each row's customization dropdown. buildCustomizationList rebuilds it on
	 * every list load with a default Customization in the first slot.
	 */
	ArrayList<Customization> customizations = new ArrayList<Customization>();
	ImageView ivPreferredAppIcon;
	ListView userAppMyListView;
	TextView tvPreferredAppDisplay;
	TextView tvLaunchAppText;
	List<String> custStringList;
	UserAppsBaseAdapter adapter;
	/**
	 * Static and reassigned to this activity in several methods, so static helpers and the
	 * anonymous callbacks always use the latest instance as their context.
	 */
	static Context context;
	SlideExpandableListAdapter selAdapter;
	/**
	 * Shared cast device and API client. A route selection fills them and hands them to
	 * MainService; teardown sets both back to null; the static getters and setters below expose
	 * them to other classes.
	 */
	static CastDevice mSelectedDevice = null;
	static GoogleApiClient mApiClient = null;

	/**
	 * Decided once in onCreate from the audio focus probe. When false, the media router, selector
	 * and cast listeners are never created, and onStart, onStop and onCreateOptionsMenu skip their
	 * Chromecast steps because those objects stay null.
	 */
	Boolean setupChromecast = true;
	MediaRouter mMediaRouter = null;
	MediaRouteSelector mMediaRouteSelector = null;
	private MediaRouter.Callback mCallback = null;
	Cast.Listener mCastListener;
	Cast.Listener mCastClientListener = null;
	ConnectionCallbacks mConnectionCallbacks = null;
	ConnectionFailedListener mConnectionFailedListener = null;
	/**
	 * True while the cast connection is suspended; onConnected and teardown both clear it.
	 */
	Boolean mWaitingForReconnect = false;
	/**
	 * Static play state of the remote player, written by its status listener and read through
	 * getIsChromeCastMediaPlayer.
	 */
	static Boolean isPlaying = false;

	/**
	 * Request code for the storage permission asked before side-loading the watch app;
	 * onRequestPermissionsResult matches on it to know the answer belongs to that request.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 5891;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mDrawerTitles;

	private ListView mDrawerList;
	AlertDialog remoteControlDialog;
	AlertDialog noNotiAccessWarningDialog;
	Button emptyListButton;
	Button emptyListTutorialButton;
	LinearLayout emptyListLayout;
	RelativeLayout launchAppLayout;

	String sessionId;
	/**
	 * installedApps and mediaReceiverApps are pick lists filled by background threads and read by
	 * chooseAppDialog; userSelectedApps is the user's own list, loaded from file and saved back to
	 * it.
	 */
	ArrayList<PInfo> installedApps;
	ArrayList<PInfo> mediaReceiverApps;
	ArrayList<PInfo> userSelectedApps;
	SharedPreferences mainActivityPrefs, mSharedPreferences;
	AudioManager am;
	AudioManager.OnAudioFocusChangeListener afChangeListener;
	private RemoteMediaPlayer mRemoteMediaPlayer;
	private Menu menu;

	/**
	 * Version string of the running package and the one stored at the previous launch;
	 * checkFirstRun compares them to tell first install, update and normal launch apart.
	 */
	String VersionName;
	public String musicBossAppPackageName = "ca.garbenia.musicboss";
	public String musicBossAppName = "Music Boss";
	String StoredVersionname = "";
	AlertDialog updateWADialog;

	private broadcastListener myBroadcastListener;
	/**
	 * These action strings must stay identical to the ones compared in
	 * broadcastListener.onReceive, or the broadcast is delivered but ignored.
	 */
	IntentFilter updateDisplayIntentFilter = new IntentFilter(
			"ca.garbenia.musicboss.UPDATE_PREFERRED_APP_DISPLAY");
	IntentFilter refreshListIntentFilter = new IntentFilter(
			"ca.garbenia.musicboss.REFRESH_LIST");
	IntentFilter checkWatchAppFilter = new IntentFilter("CHECK_WATCH_APP_VERSION");
	private static final String TAG = "MainActivity";

	/**
	 * Builds the whole screen. The order matters: mSharedPreferences must exist before the
	 * one-time fixes and loadPreferences, am must exist before the focus probe, the views must be
	 * found before the listeners that touch them, and checkFirstRun runs last because its update
	 * branch opens the drawer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
		context = this;
		// Starts the watch app now and asks it for its version 3000 ms later on the main thread,
		// so the probe is sent after the start request instead of at the same moment.
		PebbleDisplayManager.startWatchApp(context);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				PebbleDisplayManager.probeForWatchAppVersion(context);
			}
		}, 3000);

		// Light typeface for the header's app name, loaded from the app's assets.
		Typeface robotoLight = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// One-time migrations of stored per-app flags; they run before setContentView and before
		// any list load, so the first display already sees the changed settings.
		fixSpotifyFirstRun();
		fixNetflixFirstRun();

		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		toolbar.setTitleTextColor(getResources().getColor(R.color.White));
		// Pushes the current play state to MainService as soon as the activity starts.
		MainService.sendUpdatedPlayState(this,
				PebbleDisplayManager.getCurrentPlayState(context, false));
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// On either kind of focus loss the listener gives focus back at once, so this activity
		// does not keep holding audio focus after the probe.
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					am.abandonAudioFocus(afChangeListener);
					Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					am.abandonAudioFocus(afChangeListener);
					Log.e(TAG, "AUDIOFOCUS_LOSS");
				}
			}
		};

		// Transient focus is requested only as a test: a grant enables Chromecast setup, a refusal
		// disables it for the life of this activity, and focus is abandoned right after the setup
		// block either way.
		int result = am.requestAudioFocus(afChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			setupChromecast = true;
			Log.e(TAG, "OBTAINED AUDIO FOCUS__ALLOWING CHROMECAST CONNECTION.");
		} else {
			setupChromecast = false;
			Log.e(TAG,
					"DID NOT OBTAINED AUDIO FOCUS__NOT ALLOWING CHROMECAST CONNECTION.");
		}

		if (setupChromecast) {

			mMediaRouter = MediaRouter.getInstance(getApplicationContext());
			mMediaRouteSelector = new MediaRouteSelector.Builder()
					.addControlCategory(CATEGORY_CAST).build();
			// Cast callbacks forward receiver app status and volume changes to the watch; a
			// disconnect of the receiver app goes through teardown so the static client and device
			// are cleared.
			mCastClientListener = new Cast.Listener() {

				@Override
				public void onApplicationStatusChanged() {
					PebbleDisplayManager.sendChromeCastConnectionStatus(context);
				}

				@Override
				public void onVolumeChanged() {
					// mApiClient is static and is null before any route is chosen and after
					// teardown, so the volume forward is skipped in those states.
					if (mApiClient != null) {
						PebbleDisplayManager.chromeCastVolumeChanged(context,
								mApiClient);
					}
				}

				@Override
				public void onApplicationDisconnected(int statusCode) {
					teardown();
				}
			};

			mCallback = new MyMediaRouterCallback();
			mConnectionCallbacks = new ConnectionCallbacks();
			mConnectionFailedListener = new ConnectionFailedListener();
			mRemoteMediaPlayer = new RemoteMediaPlayer();
			// Each remote status update recomputes isPlaying as whether the player state equals
			// PLAYER_STATE_PLAYING, so paused, buffering and idle all count as not playing.
			mRemoteMediaPlayer
					.setOnStatusUpdatedListener(
							new RemoteMediaPlayer.OnStatusUpdatedListener() {
								@Override
								public void onStatusUpdated() {
									MediaStatus mediaStatus = mRemoteMediaPlayer
											.getMediaStatus();
									isPlaying = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
									Log.i(TAG, "mRemoteMediaPlayer State Change: "
											+ isPlaying.toString());
								}
							});
		}

		// Focus is released here unconditionally, closing the probe that began with
		// requestAudioFocus above.
		am.abandonAudioFocus(afChangeListener);
		// While this screen is in front, the hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// One receiver instance is registered for four actions; onDestroy unregisters it once,
		// which removes all four registrations together.
		myBroadcastListener = new broadcastListener();
		registerReceiver(myBroadcastListener, updateDisplayIntentFilter);
		registerReceiver(myBroadcastListener, refreshListIntentFilter);
		registerReceiver(myBroadcastListener, checkWatchAppFilter);
		registerReceiver(myBroadcastListener, new IntentFilter(
				"REMIND_REMOTE_CONTROL_REQUIRED"));
		tvPreferredAppDisplay = (TextView) findViewById(R.id.tv_preferred_app_display);
		tvPreferredAppDisplay.setTypeface(robotoLight);
		ivPreferredAppIcon = (ImageView) findViewById(R.id.iv_preferred_app_icon);
		launchAppLayout = (RelativeLayout) findViewById(R.id.launch_app_background_layout);
		emptyListLayout = (LinearLayout) findViewById(R.id.emptyListLayout);
		emptyListButton = (Button) findViewById(R.id.b_empty_list_add_app);
		emptyListTutorialButton = (Button) findViewById(R.id.b_open_tutorial);
		tvLaunchAppText = (TextView) findViewById(R.id.tv_launch_app_text);
		tvLaunchAppText.setAllCaps(true);
		userAppMyListView = (ListView) findViewById(R.id.lv_customizations);
		userAppMyListView.setLongClickable(true);
		// Clears the watch button press counters, the preferred app select counter and the volume
		// mode flag every time the activity is created.
		loadPreferences();
		setUpDeleteOnLongPressforListView();
		// mDrawerTitle and mTitle both start as the activity title; setTitle later updates mTitle
		// and the action bar together.
		mTitle = mDrawerTitle = getTitle();
		mDrawerTitles = getResources().getStringArray(R.array.drawer_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// set up the drawer's list view with items and click listener
		mDrawerList.setAdapter(new DrawerAdapter(context,mDrawerList));

		// Drawer rows are handled by position in selectItem.
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		toolbar, /* Toolbar */
		R.string.navigation_drawer_open, /*
										 * "open drawer" description for
										 * accessibility
										 */
		R.string.navigation_drawer_close /*
										 * "close drawer" description for
										 * accessibility
										 */
		);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		if (getSupportActionBar() != null) {
			/**
			 * Manage button behaviour
			 */
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// Reports the watch firmware tag to analytics only when it differs from the tag stored
		// last time, then stores it, so each firmware tag is counted once; for example a first
		// read of any tag other than "0" differs from the default and is sent. Failures reading
		// the firmware are ignored.
		try {
			FirmwareVersionInfo fwInfo = PebbleKit
					.getWatchFWVersion(getApplicationContext());
			String fwTag = fwInfo.getTag();
			if (fwTag != null) {
				if (!mSharedPreferences.getString("register_watch_fw_version",
						"0").equals(fwTag)) {
					collectUsageMetric(getApplicationContext(), "PEBBLE_FW",
							"VERSION", fwTag);
					mSharedPreferences
							.edit()
							.putString("register_watch_fw_version", fwTag)
							.apply();
				}
			}
		} catch (Exception e) {
		}

		// Tapping the header opens the current responding app, unless the stored name equals the
		// placeholder text. When no package is stored the default is this app's own package.
		launchAppLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!mSharedPreferences.getString(
						"current_responding_app_name", "Sample")
						.equals(getResources()
								.getString(R.string.dummy_app_text))) {
					String respondingPackage = mSharedPreferences.getString(
							"current_responding_app_package",
							"ca.garbenia.musicboss");
					// The not-installed case gets its own toast; an installed app can still fail
					// to start from here, for example when it has no launch intent, and that
					// failure gets the longer toast.
					if (FileIOService.appInstalledOrNot(context, respondingPackage)) {

						try {
							startActivity(getPackageManager()
									.getLaunchIntentForPackage(
											respondingPackage));
						} catch (Exception e) {
							triggerLongToastMessage("This app doesn't seem to want to open from Music Boss, please open it using your launcher");
							Log.d(TAG, "Launching app failed: " + e.toString());
						}
					} else {
						triggerToastMessage("App not installed.");
					}
				}
			}
		});
		// Tapping a row makes it the preferred app; tapping the row that is already preferred only
		// redraws the list.
		userAppMyListView
		.setOnItemClickListener(new ListView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if (!userSelectedApps.get(position)
						.getIsPreferedApp()) {
					userSelectedApps.get(position).setPreferredStatus(true);
					// PreferredAppManager updates the stored preferred app, then the list is read
					// back from file and a new adapter built so every row shows the new preferred
					// flag, and finally the watch is sent the new current app index.
					PreferredAppManager.updatePreferredApp(context, position,
							userSelectedApps);
					updateCurrentAppDisplay();
					userSelectedApps = FileIOService
							.loadUserAppListFromFile(context,
									"userAppMyListView.setOnItemClickListener");
					loadUserAppList();
					userAppMyListView.invalidateViews();
					PebbleDisplayManager.sendCurrentAppIndexToWatch(getApplicationContext());
				} else {
					userAppMyListView.invalidateViews();
				}
			}
		});
		// Runs after all views and the drawer exist, because its update branch opens the drawer
		// and its first-run branch starts other screens.
		checkFirstRun();
	}

	/**
	 * Handles only the storage request made by the side-load option: a grant reopens the install
	 * choices so the user can pick side-load again, a refusal shows a toast, and any other request
	 * code is passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				installWatchAppDialog();
			} else {
				Toast.makeText(this,
						"WRITE_EXTERNAL_STORAGE Denied. Cannot save offline watch app", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * One-time migration, guarded by the fix_spotify flag and run only on API 18 and up: for two
	 * listed package names it switches track data to lock-screen capture and turns the
	 * notification method off, saves the whole list, and sets the flag so it does not run again
	 * while the flag stays set.
	 */
	private void fixSpotifyFirstRun() {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			if (!mSharedPreferences.getBoolean("fix_spotify", false)) {

				ArrayList<PInfo> apps = FileIOService
						.loadUserAppListFromFile(getApplicationContext(),
								"fixSpotifyFirstRun");
				for (int i = 0; i < apps.size(); i++) {
					if (apps.get(i).getPackageName()
							.equals("com.spotify.music")
							|| apps.get(i).getPackageName()
									.equals("com.spotify.mobile.android.ui")) {
						apps.get(i).setCaptureLockScreenMediaData(true);
						apps.get(i).setUseNotificationTrackDataMethod(false);
					}

					// For every entry, if its package equals the current responding app's package,
					// that entry is stored again as the responding app, so the responding app's
					// stored copy carries the changed flags too.
					if (MyPreferenceFragment.getCurrentRespondingAppPackage(
							getApplicationContext()).equals(
							apps.get(i).getPackageName())) {
						PreferredAppManager.saveCurrentRespondingApp(apps.get(i),
								getApplicationContext(), "fixSpotifyFirstRun");
					}
				}
				try {
					FileIOService.saveUserAppListToFile(apps,
							getApplicationContext());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// The flag is set even when saving failed, so a failed save is not retried on the
				// next launch.
				mSharedPreferences.edit().putBoolean("fix_spotify", true)
						.apply();
			}
		}
	}

	/**
	 * Same pattern as fixSpotifyFirstRun under its own flag: one listed package is moved from
	 * lock-screen capture to notification-based track data, the responding app copy is refreshed,
	 * the list is saved and the flag set.
	 */
	private void fixNetflixFirstRun() {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			if (!mSharedPreferences.getBoolean(
					"fix_netflix_post_special_controls_mediainfo", false)) {

				ArrayList<PInfo> apps = FileIOService
						.loadUserAppListFromFile(getApplicationContext(),
								"fixNetflixFirstRun");
				for (int i = 0; i < apps.size(); i++) {
					if (apps.get(i).getPackageName()
							.equals("com.netflix.mediaclient")) {
						apps.get(i).setCaptureLockScreenMediaData(false);
						apps.get(i).setUseNotificationTrackDataMethod(true);
					}

					if (MyPreferenceFragment.getCurrentRespondingAppPackage(
							getApplicationContext()).equals(
							apps.get(i).getPackageName())) {
						PreferredAppManager.saveCurrentRespondingApp(apps.get(i),
								getApplicationContext(), "fixNetflixFirstRun");
					}
				}
				try {
					FileIOService.saveUserAppListToFile(apps,
							getApplicationContext());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				mSharedPreferences
						.edit()
						.putBoolean(
								"fix_netflix_post_special_controls_mediainfo",
								true).apply();
			}
		}
	}

	/**
	 * Redraws the rows from the current adapter without reading the file again; used by the
	 * REFRESH_LIST broadcast.
	 */
	@SuppressLint("NewApi")
	public void refreshAppList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rereads the list from file and builds a new adapter on every call, replacing any in-memory
	 * edits that were not yet saved; the adapter is wrapped so each row can expand a dropdown
	 * area.
	 */
	public void loadUserAppList() {
		userSelectedApps = FileIOService.loadUserAppListFromFile(context,
				"main loadUserAppList");
		buildCustomizationList();
		adapter = new UserAppsBaseAdapter(this, userSelectedApps,
				userAppMyListView, customizations, custStringList,
				mSharedPreferences);
		// expandButton is the view in each row that toggles the expansion and dropdown_row is the
		// view that expands.
		selAdapter = new SlideExpandableListAdapter(adapter, R.id.expandButton, R.id.dropdown_row);
		userAppMyListView.setAdapter(selAdapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Produces the dropdown choices in this order: a default Customization, then the currently
	 * selected customization if there is one, then every saved customization. Example: two saved
	 * entries and one selected gives four entries. If loading returns null only the default entry
	 * remains. custStringList is derived from the finished list.
	 */
	private void buildCustomizationList() {
		ArrayList<Customization> rawCustList = FileIOService
				.loadUserCustomizationsFromFile(context);
		// The second load only serves as a container: its contents are cleared and refilled from
		// rawCustList below.
		customizations = FileIOService.loadUserCustomizationsFromFile(context);
		if (customizations != null) {
			customizations.clear();
			customizations.add(new Customization());

			if (PreferredAppManager.getCurrentSelectedCustomization(context) != null) {
				customizations.add(PreferredAppManager.getCurrentSelectedCustomization(context));
			}
			for (int i = 0; i < rawCustList.size(); i++) {
				customizations.add(rawCustList.get(i));
			}
		} else {
			customizations = new ArrayList<Customization>();
			customizations.add(new Customization());
		}
		custStringList = FileIOService.getEnhancedCustomizationListStringArray(
				context, customizations);
	}

	/**
	 * Saving on pause keeps the file current when the user leaves, and MainService is started
	 * again so it keeps running after this screen is gone.
	 */
	protected void onPause() {
		super.onPause();
		checkForEmptyListThenSave();
		startExternalActionService(getBaseContext());
	}

	/**
	 * Starts rebuilding both pick lists in the background, reloads the user list from file, saves
	 * it back (adding a placeholder if empty), then refreshes the header through the broadcast.
	 * The reminder dialogs come last so their checks see the freshly loaded list.
	 */
	protected void onResume() {
		super.onResume();
		NotificationPost.postDebuggingHelperNotification(getApplication());
		buildDeviceAppListThread();
		buildMediaReceiverListThread();

		startExternalActionService(getBaseContext());
		loadUserAppList();
		checkForEmptyListThenSave();
		// The listener registered in onCreate receives this broadcast and runs
		// updateCurrentAppDisplay and loadUserAppList again.
		Intent i = new Intent("ca.garbenia.musicboss.UPDATE_PREFERRED_APP_DISPLAY");
		sendBroadcast(i);
		// Stores the watch firmware major version, or 1 when the watch cannot be queried, for
		// later checks such as firstPebbleTimeLaunchCheck.
		saveCurrentWatchFWVersion();
		updateMenuTitles();
		// The notification capture reminder only applies on API 18 and up, the level where
		// notification listener access is available.
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			notificationAccessWarningMessage(getResources().getString(
					R.string.notification_dialog_message_some_apps));
		}
		remoteControlWarningMessage();
		androidVersionSpecialFeaturesMessage();
	}

	/**
	 * Each call starts a new thread that replaces installedApps when it finishes; chooseAppDialog
	 * builds the list itself if it is still null at that moment.
	 */
	private void buildDeviceAppListThread() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				installedApps = getPackages();
				Log.d("DeviceAppListThread", "Device App List Thread, found apps: " + String.valueOf(installedApps.size()));
			}
		};
		thread.start();
	}

	/**
	 * Same as buildDeviceAppListThread, but for apps with media button receivers.
	 */
	private void buildMediaReceiverListThread() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				mediaReceiverApps = getMediaReceivers();
			}
		};
		thread.start();
	}

	/**
	 * True as soon as any chosen app reads track data from notifications; a null list counts as
	 * having none.
	 */
	@SuppressLint("NewApi")
	private boolean userHasAppsWithNotiCaptureMethod() {
		if (userSelectedApps != null) {
			for (int i = 0; i < userSelectedApps.size(); i++) {
				if (userSelectedApps.get(i).getUseNotificationTrackDataMethod()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Shows the notification access reminder only when access is off, the reminder preference is
	 * still on and at least one chosen app uses notification capture. Dismiss turns the preference
	 * off so it stops appearing; Remind me later leaves it on so the next resume shows it again.
	 */
	@SuppressLint("NewApi")
	private void notificationAccessWarningMessage(String message) {
		context = this;
		Boolean notificationQueryingEnabled = false;
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			notificationQueryingEnabled = NLService
					.isNotificationAccessActive(context);
		}

		if (!notificationQueryingEnabled
				&& MyPreferenceFragment
						.getRemindNotificationAccessDisabled(context)
				&& userHasAppsWithNotiCaptureMethod()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View adView = getLayoutInflater().inflate(
					R.layout.app_specific_dialog_layout, null);
			ImageView ivAppRowPicture = (ImageView) adView
					.findViewById(R.id.ivAppSpecificImage);
			TextView tvAppRowText = (TextView) adView
					.findViewById(R.id.tvAppSpecificText);
			ivAppRowPicture.setImageResource(R.drawable.notification_capture_method);
			tvAppRowText.setText(message);

			builder.setView(adView)
					.setPositiveButton("Help",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Help opens the notification capture tutorial by class name
									// on API 18 and up, then closes the reminder.
									if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
										try {
											Class ourClass = Class
													.forName("ca.garbenia.musicboss.TutorialNotificationCapture");
											Intent ourIntent = new Intent(
													MainActivity.this, ourClass);
											startActivity(ourIntent);
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
										}
									}
									dialog.dismiss();

								}
							})
					.setNeutralButton("Remind me later",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

								}
							})
					.setNegativeButton("Dismiss",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MyPreferenceFragment
											.setRemindNotificationAccessDisabled(
													context, false);
									dialog.dismiss();
								}
							});
			// Only one copy of this reminder is kept: a visible earlier one is closed before the
			// field is replaced by the new dialog.
			if (noNotiAccessWarningDialog != null
					&& noNotiAccessWarningDialog.isShowing()) {
				noNotiAccessWarningDialog.dismiss();
			}

			noNotiAccessWarningDialog = builder.create();
			if (MyPreferenceFragment
					.getRemindNotificationAccessDisabled(context)) {
				noNotiAccessWarningDialog.show();
			}

		}
	}
	AlertDialog advancedFeatureDialog = null;

	/**
	 * Picks the warning text for the highest level the device reaches among Lollipop, KitKat and
	 * 4.3, and shows it while notification access is off and the reminder preference is on;
	 * otherwise a visible copy is closed. It runs after the other two reminders in onResume and
	 * closes both before showing, so this dialog is the one left on screen when several apply.
	 */
	@SuppressLint("NewApi")
	private void androidVersionSpecialFeaturesMessage() {
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)
				&& !NLService.isNotificationAccessActive(this)
				&& MyPreferenceFragment
						.getRemindAndroidVersionSpecialFeatures(this)) {

			String title;
			String message;
			if (isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP)) {
				title = getResources().getString(R.string.lollipop_warning_title);
				message = getResources().getString(R.string.lollipop_warning_message);
			} else if (isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
				title = getResources().getString(R.string.kitkat_warning_title);
				message = getResources().getString(R.string.kitkat_warning_message);
			} else {
				title = getResources().getString(R.string.jb_mr2_warning_title);
				message = getResources().getString(R.string.jb_mr2_warning_message);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(title).setMessage(message )
					.setPositiveButton("Enable",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Opening the notification listener settings can fail on
									// devices without that screen; the failure is ignored and the
									// dialog still closes.
									try {
										Intent noti = new Intent(
												"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
										startActivity(noti);
									} catch (Exception e) {
									}
									dialog.dismiss();

								}
							})
					.setNeutralButton("Remind me later",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

								}
							})
					.setNegativeButton("Dismiss",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MyPreferenceFragment
											.setRemindAndroidVersionSpecialFeatures(
													MainActivity.this, false);
									dialog.dismiss();
								}
							});

			if (noNotiAccessWarningDialog != null
					&& noNotiAccessWarningDialog.isShowing()) {
				noNotiAccessWarningDialog.dismiss();
			}
			if (remoteControlDialog != null && remoteControlDialog.isShowing()) {
				remoteControlDialog.dismiss();
			}
			if (advancedFeatureDialog != null && advancedFeatureDialog.isShowing()) {
				advancedFeatureDialog.dismiss();
			}

			advancedFeatureDialog = builder.create();

			if (!NLService.isNotificationAccessActive(this)
					&& MyPreferenceFragment
							.getRemindAndroidVersionSpecialFeatures(this)) {

				advancedFeatureDialog.show();
			}
		} else {
			if (advancedFeatureDialog != null && advancedFeatureDialog.isShowing()) {
				advancedFeatureDialog.dismiss();
			}
		}
	}

	/**
	 * Remote control reminder for API 19 and up, shown while notification access is off, the
	 * reminder preference is on, and a chosen app uses the remote controller or separate play and
	 * pause commands. Dismiss turns the preference off; Remind me later keeps it.
	 */
	@SuppressLint("NewApi")
	private void remoteControlWarningMessage() {
		context = this;

		if (isSDKHighEnough(Build.VERSION_CODES.KITKAT) && !NLService.isNotificationAccessActive(this)
				&& MyPreferenceFragment.getRemindRemoteControlDisabled(context)
				&& userHasAppsWithRemoteControl()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View adView = getLayoutInflater().inflate(
					R.layout.app_specific_dialog_layout, null);
			ImageView ivAppRowPicture = (ImageView) adView
					.findViewById(R.id.ivAppSpecificImage);
			TextView tvAppRowText = (TextView) adView
					.findViewById(R.id.tvAppSpecificText);
			ivAppRowPicture.setImageResource(R.drawable.notification_access);
			tvAppRowText.setText(context.getResources().getString(
					R.string.remind_remote_control));

			builder.setView(adView)
					.setPositiveButton("Enable",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										Intent noti = new Intent(
												"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
										startActivity(noti);
									} catch (Exception e) {
									}
									dialog.dismiss();

								}
							})
					.setNeutralButton("Remind me later",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

								}
							})
					.setNegativeButton("Dismiss",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MyPreferenceFragment
											.setRemindRemoteControlDisabled(
													context, false);
									dialog.dismiss();
								}
							});
			if (remoteControlDialog != null && remoteControlDialog.isShowing()) {
				remoteControlDialog.dismiss();
			}

			remoteControlDialog = builder.create();
			// The dialog is shown only when the notification access reminder is absent or not
			// visible, so the two never stack. Example: if notificationAccessWarningMessage just
			// showed its dialog in the same onResume, that field is non-null and showing, both
			// branches fail, and this dialog is created but not shown.
			if ((MyPreferenceFragment
					.getRemindRemoteControlDisabled(context)
					&& !NLService.isNotificationAccessActive(this) && noNotiAccessWarningDialog != null && !noNotiAccessWarningDialog
						.isShowing())
					|| (MyPreferenceFragment
							.getRemindRemoteControlDisabled(context)
							&& !NLService.isNotificationAccessActive(this) && noNotiAccessWarningDialog == null)) {

				remoteControlDialog.show();
			}
		}

	}

	/**
	 * True as soon as any chosen app uses the remote controller or needs separate play and pause
	 * commands; a null list counts as none.
	 */
	@SuppressLint("NewApi")
	private boolean userHasAppsWithRemoteControl() {
		if (userSelectedApps != null) {
			for (int i = 0; i < userSelectedApps.size(); i++) {
				if (userSelectedApps.get(i).getUseRemoteController()
						|| userSelectedApps.get(i).getSeparatePlayPause()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * The menu exists only after onCreateOptionsMenu, so a call from onResume before that does
	 * nothing; onCreateOptionsMenu calls this again. On API 18 and up the item's title shows
	 * whether notification access is currently granted. Any error is only logged.
	 */
	private void updateMenuTitles() {
		try {
			if (menu != null) {
				if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
					MenuItem menuItem = menu
							.findItem(R.id.action_notification_service);

					if (NLService.isNotificationAccessActive(context)) {
						menuItem.setTitle(getResources().getString(
								R.string.action_notification_service_enabled));
					} else {
						menuItem.setTitle(getResources().getString(
								R.string.action_notification_service));
					}
				}
			}
		}

		catch (Exception e) {
			Log.e(TAG, "Error updating Menu titles");
		}

	}

	/**
	 * Stores the major firmware version when the watch answers; if the query throws or returns
	 * null, 1 is stored instead.
	 */
	private void saveCurrentWatchFWVersion() {
		FirmwareVersionInfo fi = null;
		try {
			fi = PebbleKit.getWatchFWVersion(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (fi != null) {
			MyPreferenceFragment.saveWatchFWVersion(context, fi.getMajor());
		} else {
			MyPreferenceFragment.saveWatchFWVersion(context, 1);
		}
	}

	/**
	 * Unregisters the single receiver instance, which removes all four filters registered in
	 * onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myBroadcastListener);
	}

	/**
	 * Route discovery runs only while the activity is started: onStart adds the callback with
	 * active discovery and onStop removes it. Analytics activity tracking is started and stopped
	 * the same way, only when the user allows collection.
	 */
	@Override
	public void onStart() {

		super.onStart();
		if (MyPreferenceFragment.collectGoogleAnalytics(this)) {
			EasyTracker.getInstance(this).activityStart(this);
		}
		if (setupChromecast) {
			mMediaRouter.addCallback(mMediaRouteSelector, mCallback,
					MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (MyPreferenceFragment.collectGoogleAnalytics(this)) {
			EasyTracker.getInstance(this).activityStop(this);
		}
		if (setupChromecast) {

			mMediaRouter.removeCallback(mCallback);
		}
	}

	/**
	 * Actions are matched against the strings in the filters registered in onCreate, and both must
	 * stay identical. CHECK_WATCH_APP_VERSION reads the "current_ver" and "avail_ver" extras, and
	 * any failure while showing that dialog is ignored.
	 */
	private class broadcastListener extends BroadcastReceiver {
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent arg1) {
			String action = arg1.getAction();
			Log.d(TAG, "MAIN ACTIVITY BC Receiver: " + action);
			// Reloading the list after the header update makes the rows reflect anything another
			// component wrote to the file.
			if (action.equals("ca.garbenia.musicboss.UPDATE_PREFERRED_APP_DISPLAY")) {
				updateCurrentAppDisplay();
				loadUserAppList();

			} else if (action.equals("ca.garbenia.musicboss.REFRESH_LIST")) {
				refreshAppList();
			} else if (action.equals("CHECK_WATCH_APP_VERSION")) {
				try {
					checkWatchAppVersion(arg1.getStringExtra("current_ver"), arg1.getStringExtra("avail_ver"));
				} catch (Exception e) {
					
				}
			} else if (action
					.equals("REMIND_REMOTE_CONTROL_REQUIRED")) {
				remoteControlWarningMessage();
			}
		}
	}

	/**
	 * Header shows the stored responding app name. When the first list entry is the placeholder,
	 * it shows the launcher icon and prompt texts instead. Otherwise it shows the responding app's
	 * icon and colors the launch label with the icon's vibrant color, falling back to black when
	 * the palette finds none. An empty list changes only the name text.
	 */
	private void updateCurrentAppDisplay() {
		tvPreferredAppDisplay.setText(mSharedPreferences.getString(
				"current_responding_app_name", "No App Selected"));

		if (!userSelectedApps.isEmpty()) {

			if (userSelectedApps.get(0).getAppName()
					.equals(getResources().getString(R.string.dummy_app_text))) {
				ivPreferredAppIcon.setImageResource(R.mipmap.ic_launcher);
				tvPreferredAppDisplay.setText("Active App will show here");
				tvLaunchAppText.setText("Press + to add one");
			} else {

				Drawable appIcon = null;

				// A stored package that is not installed keeps the launcher icon and leaves
				// appIcon null, so the label color stays as it was and only a log line is written.
				try {
					ivPreferredAppIcon
							.setImageDrawable(context
									.getPackageManager()
									.getApplicationIcon(
											mSharedPreferences.getString(
													"current_responding_app_package",
													"")));
					appIcon = context.getPackageManager()
							.getApplicationIcon(
									mSharedPreferences.getString(
											"current_responding_app_package",
											""));
				} catch (PackageManager.NameNotFoundException e) {

					ivPreferredAppIcon.setImageResource(R.mipmap.ic_launcher);
				}
				tvLaunchAppText.setText("Launch App");

				if (appIcon != null) {
					Bitmap bitmap = drawableToBitmap(appIcon);
					Palette palette = Palette.generate(bitmap);
					tvLaunchAppText.setTextColor(palette
							.getVibrantColor(getResources().getColor(
									R.color.Black)));
				} else {
					Log.e(TAG, "Drawable d was null");
				}
			}
		}
	}

	/**
	 * Returns the drawable's own bitmap when it is a BitmapDrawable; any other drawable is drawn
	 * onto a new ARGB_8888 bitmap of its intrinsic size. Example: a 96 by 96 non-bitmap drawable
	 * gets bounds 0,0,96,96 and fills the new bitmap exactly.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * Below API 18 a reduced menu is inflated. The route button gets the cast selector only when
	 * Chromecast setup ran, since mMediaRouteSelector is null otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			inflater.inflate(R.menu.main, menu);
		} else {
			inflater.inflate(R.menu.main_below_4_3, menu);
		}
		// Kept so updateMenuTitles can retitle the notification item later, for example from
		// onResume.
		this.menu = menu;
		updateMenuTitles();
		if (setupChromecast) {
			MenuItem mediaRouteMenuItem = menu
					.findItem(R.id.media_route_menu_item);
			MediaRouteButton mediaRouteButton = (MediaRouteButton) MenuItemCompat
					.getActionView(mediaRouteMenuItem);
			mediaRouteButton.setRouteSelector(mMediaRouteSelector);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The drawer toggle sees the click first, so the home icon opens or closes the drawer; the
	 * remaining items open dialogs, sort the list, open settings, share text or open links.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// FLAG_ACTIVITY_CLEAR_TOP brings the existing MainActivity back and removes activities
			// above it instead of stacking a new one.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.b_add_app:
			chooseAppDialog();
			return true;
		case R.id.b_sort:
			sortAppsAlphabetically();
			return true;
		case R.id.action_notification_service:
			// The notification listener settings screen exists from API 18; older devices get a
			// toast instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Intent noti = new Intent(
						"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				startActivity(noti);
			} else {
				triggerLongToastMessage("Only supported by Android 4.3 and above");
			}
			return true;
		case R.id.action_share:
			// Plain text share through the system chooser, with the share text from resources and
			// a fixed subject.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I am using #MusicBoss for @Pebble");
			startActivity(Intent.createChooser(sharingIntent, "Share using"));
			return true;
		case R.id.action_heart:
			// A missing handler for the store link gives a toast instead of a crash.
			try {
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse(MBConstants.PAS_LINK));
				startActivity(viewIntent);
			} catch (Exception e) {
				triggerToastMessage("Cannot open the Pebble App Store. Is it installed?");
			}
			return true;
		case R.id.action_contact_developer:
			socialFollowDialog();
			return true;
		case R.id.action_about:
			try {
				Class ourClass = Class.forName("ca.garbenia.musicboss.About");
				Intent ourIntent = new Intent(MainActivity.this, ourClass);
				startActivity(ourIntent);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			return true;
		case R.id.action_privacy:
			callThisMethodWhenPrivacyButtonClicked();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Shows the privacy page in a WebView inside a dialog; links clicked in it load in the same
	 * WebView rather than opening a browser.
	 */
	private void callThisMethodWhenPrivacyButtonClicked() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Privacy Policy");
		WebView wv = new WebView(this);
		wv.loadUrl(MBConstants.privacy_url);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);

				return true;
			}
		});
		alert.setView(wv);
		alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Sorts the shared list by app name, then saves it and sends the list to the watch so the
	 * watch shows the same order; the preferred flag moves with its entry.
	 */
	private void sortAppsAlphabetically() {
		BeanComparator bc = new BeanComparator(PInfo.class, "getAppName");
		Collections.sort(userSelectedApps, bc);
		checkForEmptyListThenSave();
		PebbleDisplayManager.sendAppListToWatchApp(context);
	}

	/**
	 * Installed apps without system packages, sorted by label ignoring case.
	 */
	private ArrayList<PInfo> getPackages() {
		ArrayList<PInfo> apps = getInstalledApps(false);
		Collections.sort(apps, new Comparator<PInfo>() {
			@Override
			public int compare(PInfo p1, PInfo p2) {
				return p1.getAppName().compareToIgnoreCase(p2.getAppName());
			}
		});
		return apps;
	}

	/**
	 * With getSysPackages false, packages whose versionName is null are skipped. Each remaining
	 * package becomes a PInfo with all flags false; it is kept only if it is not already
	 * collected, not in the user's list and not named Music Boss, and is inserted at the front, so
	 * the caller's sort decides the final order.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (!getSysPackages && (p.versionName == null)) {
				continue;
			}
			PInfo newInfo = new PInfo(p.applicationInfo.loadLabel(
					getPackageManager()).toString(), p.packageName,
					p.versionName, p.versionCode, false, false, false, false,
					false, false, new Customization());

			if (!doesListContainPkg(res, newInfo.getPackageName())
					&& !isAppAlreadyInList(newInfo.getPackageName())
					&& !newInfo.getAppName().equals(musicBossAppName)) {
				res.add(0, newInfo);
			}

		}
		return res;
	}

	/**
	 * Collects apps that have receivers for ACTION_MEDIA_BUTTON, skipping packages already
	 * collected, packages already in the user's list and this app's own package, then sorts them
	 * by label ignoring case.
	 */
	private ArrayList<PInfo> getMediaReceivers() {
		ArrayList<PInfo> mRec = new ArrayList<PInfo>();
		final PackageManager pm = getPackageManager();
		List<ResolveInfo> rawList = pm.queryBroadcastReceivers(new Intent(
				Intent.ACTION_MEDIA_BUTTON), 85);

		// newInfo is declared outside the loop, so when building an entry throws, newInfo still
		// holds the entry from the previous pass, and the duplicate check then keeps it from being
		// added again.
		PInfo newInfo = new PInfo();
		for (int i = 0; i < rawList.size(); i++) {
			ResolveInfo resolveInfo = rawList.get(i);
			try {

				PackageManager packageManager = getPackageManager();
				ApplicationInfo ai;
				ai = packageManager.getApplicationInfo(
						resolveInfo.activityInfo.packageName, 0);
				// The label comes from ApplicationInfo when it was found; the resolve info's own
				// label is the fallback.
				final String applicationName = (String) (ai != null ? packageManager
						.getApplicationLabel(ai) : resolveInfo.loadLabel(
						getPackageManager()).toString());
				final String packageName = ai.packageName;

				newInfo = new PInfo(applicationName, packageName, "", 0, false,
						false, false, false, false, false, new Customization());
			} catch (Exception e) {
				Log.d(TAG, "Error adding app to media receiver list: "
						+ e.toString());
			}

			if (!doesListContainPkg(mRec, newInfo.getPackageName())
					&& !isAppAlreadyInList(newInfo.getPackageName())
					&& !newInfo.getPackageName().equals(
							"ca.garbenia.musicboss")) {
				mRec.add(0, newInfo);
			}
		}

		Collections.sort(mRec, new Comparator<PInfo>() {
			@Override
			public int compare(PInfo p1, PInfo p2) {
				return p1.getAppName().compareToIgnoreCase(p2.getAppName());
			}
		});
		return mRec;
	}

	/**
	 * Compares trimmed package names, so surrounding spaces in a stored name do not hide a match;
	 * a null or empty user list means the package is not present.
	 */
	private Boolean isAppAlreadyInList(String pkg) {
		if (userSelectedApps == null || userSelectedApps.size() == 0) {
			return false;
		}
		for (int i = 0; i < userSelectedApps.size(); i++) {
			if (userSelectedApps.get(i).getPackageName().trim()
					.equals(pkg.trim())) {
				Log.d(TAG, pkg + " already in list");
				return true;
			}
		}
		return false;
	}

	/**
	 * Same trimmed comparison against any given list; a null or empty list returns false.
	 */
	private Boolean doesListContainPkg(ArrayList<PInfo> list, String pkg) {

		if (list == null || list.size() == 0) {
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPackageName().trim().equals(pkg.trim())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * If a background thread has not yet filled a pick list, it is built here on the calling
	 * thread, so the dialog does not open with a null list.
	 */
	private void chooseAppDialog() {

		if (installedApps == null) {
			installedApps = getPackages();
			Log.d(TAG, "Device App List was empty, building list");
		}

		if (mediaReceiverApps == null) {
			mediaReceiverApps = getMediaReceivers();
			Log.d(TAG, "Media Receiver List was empty, building list");
		}
		Log.d(TAG, "Choose App Dialog: Installed Packages Count: " + String.valueOf(installedApps.size()));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.app_list_dialog,
				null);
		ListView choiceList = (ListView) adView
				.findViewById(R.id.lv_app_list);
		// The adapter gets both the media receivers and all installed apps; the checkbox narrows
		// it to receivers and the search box filters by typed text.
		final ChooseAppListAdapter choiceAdapter = new ChooseAppListAdapter(context,
				mediaReceiverApps, installedApps, true);
		choiceList.setAdapter(choiceAdapter);
		SearchView svSearchApps = (SearchView) adView
				.findViewById(R.id.sb_app_search);
		final CheckBox cbOnlyReceivers = (CheckBox) adView
				.findViewById(R.id.cb_only_media_receivers);

		builder.setView(adView)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

								PInfo selectedApp = choiceAdapter
										.getSelectedApp();
								// With nothing picked, Ok only shows a toast and the list is
								// unchanged.
								if (selectedApp != null) {
									selectedApp.setPreferredStatus(false);
									// A currently selected customization is copied onto the new
									// app and marked as user-chosen, so the new app starts with
									// the same watch look.
									Customization currentSelected = PreferredAppManager
											.getCurrentSelectedCustomization(context);
									if (currentSelected != null) {
										selectedApp
												.setWatchAppCustomization(currentSelected);
										selectedApp
												.setUseUserSelectedCustomization(true);
									}

									Log.d(TAG,
											"Selected: "
													+ selectedApp.getAppName()
													+ " "
													+ selectedApp
															.getPackageName());

									// A list holding only the placeholder is emptied first, so the
									// real app replaces the placeholder instead of sitting next to
									// it.
									if (userSelectedApps.size() == 1
											&& userSelectedApps
													.get(0)
													.getAppName()
													.equals(getResources()
															.getString(
																	R.string.dummy_app_text))) {
										userSelectedApps.clear();
									}
									String name = selectedApp.getAppName();
									// Package-specific defaults are applied before the app is
									// inserted at the top of the list.
									selectedApp = customizeAppSettings(selectedApp);
									userSelectedApps.add(0, selectedApp);

									// Only the first real app becomes preferred automatically.
									// Example: adding to a placeholder-only list clears it, the
									// size becomes 1, and the new app is made preferred and stored
									// as the responding app; adding to a list of two keeps the
									// existing preferred app.
									if (userSelectedApps.size() == 1) {
										userSelectedApps.get(0)
												.setPreferredStatus(true);
										PreferredAppManager
												.saveCurrentRespondingApp(
														userSelectedApps.get(0),
														context,
														"chooseAppDialog");
									}

									triggerToastMessage(selectedApp.getAppName()
											+ " added to your list");
									collectUsageMetric(
											context,
											MBConstants.app_management_category,
											MBConstants.app_added_action,
											selectedApp.getAppName());

									// After adding: redraw, save, refresh the header, send the
									// list to the watch, show the capture and remote control
									// reminders if they apply, and rebuild both pick lists so the
									// added app drops out of them.
									adapter.notifyDataSetChanged();
									checkForEmptyListThenSave();
									updateCurrentAppDisplay();
									PebbleDisplayManager
											.sendAppListToWatchApp(context);
									if (selectedApp
											.getUseNotificationTrackDataMethod()
											&& isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
										notificationAccessWarningMessage(getResources()
												.getString(
														R.string.notification_dialog_message_new_app));
									}
									remoteControlWarningMessage();
									buildMediaReceiverListThread();
									buildDeviceAppListThread();
									dialog.dismiss();
								} else {
									triggerToastMessage("No App selected");
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								dialog.dismiss();
							}
						});
		AlertDialog alertdialog = builder.create();
		alertdialog.show();

		// Listeners are attached after show, on the views already inflated into the dialog's
		// layout.
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				choiceAdapter.updateFilter(newText);

				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}
		};

		cbOnlyReceivers
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						choiceAdapter.onlyShowReceivers(isChecked);
					}

				});

		svSearchApps.setOnQueryTextListener(queryTextListener);
		choiceList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				choiceAdapter.updateSelectedItemPosition(position);
			}
		});
	}

	/**
	 * Applies per-package defaults for known media apps: previous-press behaviour, fast-forward
	 * and rewind in place of next and previous, an alternate media method, the track data source,
	 * remote control, wake requirement, shorter display names, progress display, simulated
	 * position and rating support. Only matching packages get these flags; the wake flag is the
	 * one written for every app.
	 */
	protected PInfo customizeAppSettings(PInfo app) {
		PInfo selectedApp = app;
		if (selectedApp.getPackageName().equals("com.maxmpz.audioplayer")
				|| selectedApp.getPackageName().equals(
						"com.google.android.youtube")
				|| selectedApp.getPackageName()
						.equals("com.google.android.videos")
				|| selectedApp.getPackageName().equals(
						"com.doubleTwist.androidPlayer")) {
			selectedApp.setDoublePreviousRequirement(false);
		}
		if (selectedApp.getPackageName().equals("com.audible.application")) {
			selectedApp.setReplaceNextPrevWFfwRwd(true);
		}
		if (selectedApp.getPackageName().equals("com.ad60.songza")
				|| selectedApp.getPackageName().equals("com.songza.android")) {
			selectedApp.setRequiresAltMediaMethod(true);
		}if (selectedApp.getPackageName().equals("com.pandora.android")
				|| selectedApp.getPackageName().equals("com.spotify.mobile.android.ui")
				|| selectedApp.getPackageName().equals("com.spotify.music")
				|| selectedApp.getPackageName().equals("com.google.android.youtube")
				|| selectedApp.getPackageName().equals("com.google.android.videos")
				|| selectedApp.getPackageName().equals("com.microsoft.xboxmusic")
				|| selectedApp.getPackageName().equals("com.audible.application")
				|| selectedApp.getPackageName().equals("com.ad60.songza")
				|| selectedApp.getPackageName().equals("com.songza.android")
				|| selectedApp.getPackageName().equals("fm.player")
				|| selectedApp.getPackageName().equals("com.slacker.radio")
				|| selectedApp.getPackageName().equals("com.netflix.mediaclient")
				|| selectedApp.getPackageName().equals("com.apple.android.music")) {
			// Among the listed packages, on API 18 and up most get lock-screen capture, while four
			// named packages get notification-based track data; below API 18 every listed package
			// gets notification-based track data.
			if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2) && !selectedApp.getPackageName().equals("com.spotify.music")
					&& !selectedApp.getPackageName().equals("com.slacker.radio")
					&& !selectedApp.getPackageName().equals("com.pandora.android")
					&& !selectedApp.getPackageName().equals("com.netflix.mediaclient")) {
				selectedApp.setCaptureLockScreenMediaData(true);
			} else {
				selectedApp.setUseNotificationTrackDataMethod(true);
			}
		}
		if (selectedApp.getPackageName().equals("com.google.android.youtube")
				|| selectedApp.getPackageName().equals(
						"com.google.android.videos")
				|| selectedApp.getPackageName().equals("com.slacker.radio")
				|| selectedApp.getPackageName().equals("com.apple.android.music")) {
			selectedApp.setUseRemoteController(true);
		}
		// Wake before remote commands is required for one listed package at every level and for
		// every app below API 19. Example: any app on API 18 gets true; a package not listed on
		// API 19 gets false.
		if (selectedApp.getPackageName().equals("com.google.android.youtube") || !isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
			selectedApp.setRequiresWakeForRemote(true);
		} else {
			selectedApp.setRequiresWakeForRemote(false);
		}
		// Drops the leading word from two long display names so they fit better.
		if (selectedApp.getAppName().equals("Google Play Music")) {
			selectedApp.setAppName("Play Music");
		} else if (selectedApp.getAppName().equals("Google Play Movies & TV")) {
			selectedApp.setAppName("Play Movies & TV");
		}
		if (selectedApp.getPackageName().equals("mobi.beyondpod")||
				selectedApp.getPackageName().equals("com.maxmpz.audioplayer")||
				selectedApp.getPackageName().equals("com.google.android.youtube")||
				selectedApp.getPackageName().equals("com.google.android.videos")||
				selectedApp.getPackageName().equals("com.google.android.music")||
				selectedApp.getPackageName().equals("com.ad60.songza")||
				selectedApp.getPackageName().equals("com.songza.android")||
				selectedApp.getPackageName().equals("fm.player")||
				selectedApp.getPackageName().equals(MBConstants.playerProPackage)||
				selectedApp.getPackageName().equals(MBConstants.rocketPlayerPackage)||
				selectedApp.getPackageName().equals("com.audible.application")||
				selectedApp.getPackageName().equals("com.spotify.music")) {
			selectedApp.setDisplayMediaProgress(true);
		}
		
		if (selectedApp.getPackageName().equals("com.ad60.songza")||
				selectedApp.getPackageName().equals("com.pandora.android")||
				selectedApp.getPackageName().equals("com.rdio.android.ui")) {
			selectedApp.setSimulateCurrentPosition(true);
		}
		if (selectedApp.getPackageName().equals("com.google.android.music")) {
			selectedApp.setSupportsRating(true);
		}

		return selectedApp;
	}

	/**
	 * Static so other classes can record events; it sends only when the user allows collection,
	 * and any failure is swallowed so analytics cannot break the caller.
	 */
	protected static void collectUsageMetric(Context context, String category,
			String action, String label) {
		try {
			if (MyPreferenceFragment.collectGoogleAnalytics(context)) {
				Log.d(TAG, "Sending Analytics: " + category +"//"+ action +"//"+ label );
				EasyTracker easyTracker = EasyTracker.getInstance(context);
				easyTracker.send(MapBuilder.createEvent(category, action,
						label,
						null).build());
			}
		} catch (Exception e) {

		}
	}

	public void triggerToastMessage(String m) {
		Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
	}

	public void triggerLongToastMessage(String m) {
		Toast.makeText(this, m, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each counter and the volume mode flag is written with its own synchronous commit, so all are
	 * reset before the rest of onCreate continues.
	 */
	private void loadPreferences() {
		mSharedPreferences.edit().putInt("down_button_press_count", 0).commit();
		mSharedPreferences.edit().putInt("up_button_press_count", 0).commit();
		mSharedPreferences.edit().putInt("play_pause_button_press_count", 0)
				.commit();
		mSharedPreferences.edit().putInt("preferred_app_select_counter", 0).commit();

		mSharedPreferences.edit().putBoolean("volume_mode_state", false)
				.commit();
	}

	/**
	 * Long press asks before removing an app. Removing the preferred app makes the new first entry
	 * preferred, or inserts the placeholder and makes it preferred when the list becomes empty;
	 * removing any other app leaves the preferred one. Both paths save, refresh the header, resend
	 * the list to the watch, redraw and rebuild the pick lists.
	 */
	private void setUpDeleteOnLongPressforListView() {
		userAppMyListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);

						View adView = getLayoutInflater().inflate(
								R.layout.general_dialog, null);

						ImageView ivDialogImage = (ImageView) adView
								.findViewById(R.id.iv_gen_dialog_image);
						TextView tvTitle = (TextView) adView
								.findViewById(R.id.tv_custom_dialog_title);
						TextView tvBody = (TextView) adView
								.findViewById(R.id.tv_custom_name);

						ivDialogImage.setImageResource(R.drawable.ic_delete_garbage);
						tvTitle.setText("Remove");
						tvBody.setText("Remove "
								+ userSelectedApps.get(position).getAppName()
								+ " from your list?");
						builder.setView(adView);
						builder.setCancelable(true);
						builder.setPositiveButton("Remove",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Analytics reads the name before removal, because
										// afterwards position points at a different entry or past
										// the end.
										collectUsageMetric(
												context,
												MBConstants.app_management_category,
												MBConstants.app_removed_action,
												userSelectedApps.get(position)
														.getAppName());
										if (userSelectedApps.get(position)
												.getIsPreferedApp()) {
											userSelectedApps.remove(position);
											// Example: removing the preferred entry A from [A, B]
											// leaves [B], and updatePreferredApp with index 0
											// makes B preferred.
											if (userSelectedApps.size() > 0) {
												PreferredAppManager.updatePreferredApp(context, 0,
														userSelectedApps);
											} else {
												PInfo dummyApp = new PInfo(
														getResources()
																.getString(
																		R.string.dummy_app_text),
														"dummy_package",
														"No Version", 0, false,
														false, false, false,
														false, false,
														new Customization());
												userSelectedApps.add(0, dummyApp);
												PreferredAppManager.updatePreferredApp(context, 0,
														userSelectedApps);
											}
											checkForEmptyListThenSave();
											updateCurrentAppDisplay();
											PebbleDisplayManager
													.sendAppListToWatchApp(context);
											// Update all lists on removing an
											// app
											buildMediaReceiverListThread();
											buildDeviceAppListThread();
											adapter.notifyDataSetChanged();
											dialog.dismiss();
										} else {
											userSelectedApps.remove(position);
											checkForEmptyListThenSave();

											updateCurrentAppDisplay();
											PebbleDisplayManager
													.sendAppListToWatchApp(context);
											// Update all lists on removing an
											// app
											adapter.notifyDataSetChanged();
											buildMediaReceiverListThread();
											buildDeviceAppListThread();
											dialog.dismiss();
										}
									}

								});
						builder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// User cancelled the dialog
										dialog.dismiss();

									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();

						return true;
					}
				});
	}

	/**
	 * A save failure is only logged; the in-memory list stays as it is.
	 */
	private void saveCurrentUserAppList() {
		try {
			FileIOService.saveUserAppListToFile(userSelectedApps, context);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the saved list from being empty: an empty list gets a placeholder entry that also
	 * becomes the responding app. A placeholder at the front switches the screen to the
	 * empty-state layout with add and tutorial buttons; otherwise the list and launch header are
	 * shown. The list is then saved and the adapter redrawn, so the adapter must already exist. A
	 * null list does nothing.
	 */
	private void checkForEmptyListThenSave() {
		if (userSelectedApps != null) {
			if (userSelectedApps.isEmpty()) {
				Log.d(TAG, "User Selected app list EMPTY, adding dummy");
				PInfo dummyApp = new PInfo(getResources().getString(
						R.string.dummy_app_text), "dummy_package",
						"No Version", 0, false, false, false, false, false, false,
						new Customization());
				userSelectedApps.add(0, dummyApp);
				PreferredAppManager.saveCurrentRespondingApp(dummyApp, context,
						"checkForEmptyListThenSave");
			}
			if (userSelectedApps.get(0).getAppName()
					.equals(getResources().getString(R.string.dummy_app_text))) {
				userAppMyListView.setVisibility(View.GONE);
				launchAppLayout.setVisibility(View.GONE);
				emptyListLayout.setVisibility(View.VISIBLE);

				// The add button checks again for the placeholder at click time, because the list
				// may have changed since this listener was set.
				emptyListButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (userSelectedApps
									.get(0)
									.getAppName()
									.equals(getResources().getString(
											R.string.dummy_app_text))) {
								chooseAppDialog();
							}
						} catch (Exception e) {
							triggerToastMessage("An error has occured, please press the + button instead.");
						}
					}
				});

				emptyListTutorialButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {

									Class ourClass = Class
											.forName("ca.garbenia.musicboss.ChooseTutorial");
									Intent ourIntent = new Intent(
											MainActivity.this, ourClass);
									startActivity(ourIntent);
								} catch (Exception e) {
									triggerToastMessage("An error has occured, please press the + button instead.");
								}
							}
						});
			} else {
				userAppMyListView.setVisibility(View.VISIBLE);
				launchAppLayout.setVisibility(View.VISIBLE);
				emptyListLayout.setVisibility(View.GONE);
			}
			saveCurrentUserAppList();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns "Version: " followed by the versionName of the package that owns cls, or null when
	 * that package is not found; for example versionName x.y gives "Version: x.y", and
	 * checkFirstRun compares this whole string, prefix included.
	 */
	public static String getVersionName(Context context, Class cls) {
		String versionString = null;
		try {

			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			versionString = "Version: " + pinfo.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return null;
		}
		return versionString;
	}

	/**
	 * Shows the configuration snackbar once: only when the stored firmware major version is 3 and
	 * the pt_config flag is not yet set, after which the flag is set.
	 */
	private void firstPebbleTimeLaunchCheck() {
		if (mSharedPreferences == null) {
			mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		}
		try {
			if (MyPreferenceFragment
					.getWatchFWVersion(getApplicationContext()) == 3) {
				if (!mSharedPreferences.getBoolean("pt_config", false)) {
					showConfigurePebbleTimeSnackBar();
					mSharedPreferences.edit().putBoolean("pt_config", true)
							.apply();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Three cases from the stored version string. None stored means a first install: first-run
	 * screen and install snackbar. A different value means an update: update screen, a one-time
	 * heart prompt, the Pebble Time check and the drawer opened. An equal value means a normal
	 * launch: the one-time heart prompt and the Pebble Time check. The current version is stored
	 * at the end in every case.
	 */
	public void checkFirstRun() {
		VersionName = getVersionName(this, MainActivity.class);
		// load the shared preferences object
		mainActivityPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		StoredVersionname = mainActivityPrefs.getString(
				"versionname", null);

		if ((StoredVersionname == null) || (StoredVersionname.length() == 0)) {
			MyPreferenceFragment.setStoredAppVersionName(this, VersionName);
			Log.d(TAG,"Version Name Stored: "
							+ MyPreferenceFragment.getStoredAppVersionName(this));
			firstRunDialog();
			showInstallWatchAppSnackBar();
		} else if (!StoredVersionname.equals(VersionName)) {

			MyPreferenceFragment.setStoredAppVersionName(this, VersionName);

			updateDialog();
			if (!mSharedPreferences.getBoolean("heart_app", false)) {
				heartAppDialog();
				mSharedPreferences.edit().putBoolean("heart_app", true).apply();
			}

			firstPebbleTimeLaunchCheck();
			if (mDrawerLayout != null) {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}

		} else {
			if (!mSharedPreferences.getBoolean("heart_app", false)) {
				heartAppDialog();
				mSharedPreferences.edit().putBoolean("heart_app", true).apply();
			}
			firstPebbleTimeLaunchCheck();
		}

		mainActivityPrefs.edit()
				.putString("versionname", VersionName)
				.apply();
		Log.d(TAG, "Version Name is: " + VersionName
				+ " Stored Version Name is: " + StoredVersionname);

	}

	/**
	 * Indefinite snackbar whose INSTALL action opens the install choices; it stays until the user
	 * acts or swipes it away.
	 */
	private void showInstallWatchAppSnackBar() {
		SnackbarManager.show(
				Snackbar
						.with(getApplicationContext())
						.text(context.getResources().getString(
								R.string.snack_bar_install_watch_app))
						.type(SnackbarType.MULTI_LINE)
						.actionLabel("INSTALL")
						.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
						.animation(true)
						.actionColor(context.getResources().getColor(R.color.MBGreen))
						.actionListener(new ActionClickListener() {
							@Override
							public void onActionClicked(Snackbar snackbar) {

								installWatchAppDialog();
							}
						}), this);

	}

	/**
	 * Indefinite snackbar whose CONFIGURE action opens the Pebble Time configuration; pt_config is
	 * marked at display time.
	 */
	private void showConfigurePebbleTimeSnackBar() {
		SnackbarManager.show(Snackbar
				.with(getApplicationContext())
				.text(context.getResources().getString(
						R.string.snack_bar_pebble_time))
				.type(SnackbarType.MULTI_LINE).actionLabel("CONFIGURE")
				.animation(true)
				.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
				.actionColor(context.getResources().getColor(R.color.MBGreen))
				.actionListener(new ActionClickListener() {
					@Override
					public void onActionClicked(Snackbar snackbar) {
						launchPebbleTimeConfig();
					}
				}), this);
		mSharedPreferences.edit().putBoolean("pt_config", true).apply();
	}

	/**
	 * On API 18 and up opens the configuration screen; older levels get the color picker instead.
	 */
	private void launchPebbleTimeConfig() {
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {

			try {
				Intent pTConfig = new Intent(MainActivity.this,
						PebbleTimeConfigurationSelection.class);
				pTConfig.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(pTConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			showAlbumArtNotSupportedDialog();
		}
	}

	/**
	 * Lists the Pebble colors; picking one stores it as the pre-4.3 color, sends it to the watch
	 * and closes the dialog.
	 */
	private void showAlbumArtNotSupportedDialog() {

		final ArrayList<Integer> sList = FileIOService
				.getPebbleColorList(getApplicationContext());
		ColorPickerListAdapter adapter = new ColorPickerListAdapter(this, sList);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.color_picker_grid,
				null);

		ListView colorPickerList = (ListView) adView
				.findViewById(R.id.colorPickerList);
		colorPickerList.setAdapter(adapter);
		colorPickerList.setDivider(null);

		adapter.notifyDataSetChanged();
		builder.setView(adView);

		builder.setView(adView).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		final AlertDialog alertdialog = builder.create();
		alertdialog.show();

		colorPickerList
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						MyPreferenceFragment.setPreJBMR2PTColor(
								getApplicationContext(), sList.get(position));
						PebbleDisplayManager.sendPreJBMR2PTColor(
								getApplicationContext(), sList.get(position));
						alertdialog.dismiss();
					}
				});
	}

	private void firstRunDialog() {
		Intent myIntent = new Intent(MainActivity.this, FirstRunActivity.class);
		startActivity(myIntent);

	}

	private void updateDialog() {
		Intent myIntent = new Intent(MainActivity.this, UpdateActivity.class);
		startActivity(myIntent);

	}

	/**
	 * Downloads the watch app file into MusicBoss/PBW on external storage on a background thread,
	 * creating the folder if needed. The whole response is read into memory a byte at a time
	 * before the file is written; connect and read timeouts are 2000 ms each, and any IO failure
	 * is only logged. The caller chooses only the file name.
	 */
	public void DownloadPBW(final String fileName) {

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {

					File dir = new File(Environment.getExternalStorageDirectory(),
							"MusicBoss/PBW");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					URL url = new URL(
							"https://www.devsite.example/watchapps/MusicBossLatest.pbw");
					File file = new File(dir, fileName);

					long startTime = System.currentTimeMillis();
					Log.d("DownloadManager", "download url:" + url);
					Log.d("DownloadManager", "download file name:" + fileName);

					/* Open a connection to that URL. */
					URLConnection uconn = url.openConnection();
					uconn.setReadTimeout(2000);
					uconn.setConnectTimeout(2000);
					/*
					 * Define InputStreams to read from the URLConnection.
					 */
					InputStream is = uconn.getInputStream();
					BufferedInputStream bufferinstream = new BufferedInputStream(is);
					/*
					 * Read bytes to the Buffer until there is nothing more to
					 * read(-1).
					 */
					ByteArrayBuffer baf = new ByteArrayBuffer(5000);
					int current = 0;
					try {
						while ((current = bufferinstream.read()) != -1) {
							baf.append((byte) current);
						}
					} finally {
						bufferinstream.close();
					}

					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(baf.toByteArray());
						fos.flush();
					} finally {
						fos.close();
					}
					Log.d("DownloadManager", "download ready in"
							+ ((System.currentTimeMillis() - startTime) / 1000)
							+ "sec");
					// The modification time is logged only when the file name contains a dot.
					int dotindex = fileName.lastIndexOf('.');

					if (dotindex >= 0) {
						Date lastModDate = new Date(file.lastModified());
						Log.d(TAG,"File last modified @ : "
								+ lastModDate.toString());
					}

				} catch (IOException e) {
					Log.d("DownloadManager", "Error:" + e);
					e.printStackTrace();
				}

			}

		};

		thread.start();
	}

	/**
	 * Static so other classes can start MainService with this activity's action and class; any
	 * failure to start is printed and ignored.
	 */
	public static void startExternalActionService(Context mContext) {
		try {
			Intent serviceIntent = new Intent(
					"ca.garbenia.musicboss.MainService");
			serviceIntent.setClass(mContext, MainService.class);
			mContext.startService(serviceIntent);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Maps drawer positions to actions, mostly through MBConstants values, with position 5 opening
	 * the help chooser. The row is unchecked and the drawer closed before the action runs.
	 */
	private void selectItem(int position) {

		// uncheck the item, then close the drawer
		mDrawerList.setItemChecked(position, false);
		mDrawerLayout.closeDrawer(mDrawerList);

		switch (position) {

		case MBConstants.INSTALL_WATCHAPP:

			installWatchAppDialog();

			break;
		case MBConstants.CUSTOMIZE_WATCHAPP:
			try {
				Class ourClass = Class
						.forName("ca.garbenia.musicboss.CustomizationAddonActivity");
				Intent ourIntent = new Intent(MainActivity.this, ourClass);
				// Users with the premium flag who have not bought the expansion pack land on tab_1
				// of the customization screen.
				if (MyPreferenceFragment.getUserHasMusicTimePremium(getBaseContext())
						&&
						!MyPreferenceFragment
						.getUserPurchasedCustomizationExpansionPack(getBaseContext())) {
					ourIntent.setAction("tab_1");
				}
				startActivity(ourIntent);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			break;
		case MBConstants.MUSIC_TIME_INTERACIVE:
			try {
				Class ourClass = Class
						.forName("ca.garbenia.musicboss.CustomizationAddonActivity");
				Intent ourIntent = new Intent(MainActivity.this, ourClass);
				ourIntent.setAction("tab_1");
				startActivity(ourIntent);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			break;
		case MBConstants.SPORT_APP:
			try {
				Class ourClass = Class
						.forName("ca.garbenia.musicboss.CustomizationAddonActivity");
				Intent ourIntent = new Intent(MainActivity.this, ourClass);
				ourIntent.setAction("tab_2");
				startActivity(ourIntent);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			break;
		case MBConstants.CONFIGURE_PEBBLE_TIME:
			launchPebbleTimeConfig();
			break;
		case 5:
			selectHelpDialog();
			break;
		case MBConstants.HEART_MUSIC_BOSS:
			try {
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse(MBConstants.PAS_LINK));
				startActivity(viewIntent);
			} catch (Exception e) {
				triggerToastMessage("Cannot open the Pebble App Store. Is it installed?");
			}
			break;
		case MBConstants.PREFERENCES:
			try {
				Class ourClass = Class
						.forName("ca.garbenia.musicboss.PreferenceActivity");
				Intent ourIntent = new Intent(MainActivity.this, ourClass);
				startActivity(ourIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case MBConstants.MORE_APP:
			collectUsageMetric(context, MBConstants.more_apps_category, MBConstants.user_checked_more_apps_action, "Reboot");
			Intent viewIntent = new Intent("android.intent.action.VIEW",
					Uri.parse("https://play.google.com/store/search?q=pub:Example Dev"));
			startActivity(viewIntent);
			break;
		case MBConstants.CONTACT_FOLLOW:
			socialFollowDialog();
			break;
		}
	}

	/**
	 * Builds a support email body with the app version, notification access state, whether any app
	 * shows media progress, the chosen apps, watch firmware as major.minor.point, stored watch app
	 * version and API level; values that cannot be read keep their fixed fallback text.
	 */
	private void contactDeveloper() {
		String ver = MainActivity.getVersionName(this, MainActivity.class);
		String androidVer = String.valueOf(Build.VERSION.SDK_INT);
		String fwVersionString = "No watch FW detected";
		try {
			FirmwareVersionInfo fi = PebbleKit.getWatchFWVersion(context);
			fwVersionString = String.valueOf(fi.getMajor()) + "."
					+ String.valueOf(fi.getMinor()) + "."
					+ String.valueOf(fi.getPoint());
		} catch (Exception e) {
		}
		String notificationAccess = "N/A";
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			try {
				notificationAccess = String.valueOf(NLService
						.isNotificationAccessActive(context));
			} catch (Exception e) {
				Log.e(TAG, "SDK not high enough to gather remote controller data");
				notificationAccess = "N/A";
			}
		}
		LoggingService
				.sendEmail(
						"developer@devsite.example",
						"Contact Developer",
						"Help with Music Boss",
						"---------DO NOT CHANGE---------" + "\nMusic Boss "	+ ver
								+ "\n" + "Notification Access: " + notificationAccess + "\n"
								+ "Has Apps with Media Progress Enabled: " + FileIOService.getUserHasAppsWithMediaProgress(context) + "\n"
								+ "Music Apps: "
								+ FileIOService.getAppListString(context) + "\n"
								+ "Pebble Firmware Version: " + fwVersionString
								+ "\n" + "Watch App Version: "
								+ String.valueOf(MyPreferenceFragment
										.getSavedWatchAppVersionCode(context))
								+ "\n" + "Android API Version: " + androidVer
								+ "\n" + "---------DO NOT CHANGE---------"
								+ "\n\nWrite your message here:\n", this);
	}

	/**
	 * Each social icon opens the matching app through its own URI when that app's package is
	 * installed, otherwise the web page in a browser; the email icon opens the support mail. Every
	 * choice closes the dialog.
	 */
	private void socialFollowDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.social, null);
		ImageView twitter = (ImageView) adView.findViewById(R.id.ib_twitter);
		ImageView googlePlus = (ImageView) adView
				.findViewById(R.id.ib_google_plus);
		ImageView facebook = (ImageView) adView.findViewById(R.id.ib_facebook);
		ImageView email = (ImageView) adView.findViewById(R.id.ib_email);

		builder.setView(adView);
		final AlertDialog alertdialog = builder.create();
		alertdialog.show();

		twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent tw;
				try {
					getPackageManager().getPackageInfo("com.twitter.android", 0);
					tw = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000001"));
					tw.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} catch (Exception e) {
					tw = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleDev"));
				}
				startActivity(tw);
				alertdialog.dismiss();
			}
		});
		googlePlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent gp;
				try 
				{
					getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);
					gp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExampleDev/"));
					gp.setPackage("com.google.android.apps.plus");
					gp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} catch (Exception e) {
					gp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExampleDev"));
				}
				startActivity(gp);
				alertdialog.dismiss();
			}
		});
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent fb;
				try
				{
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					fb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001"));
					fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} catch (Exception e) {
					fb =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleDev"));
				}
				startActivity(fb);
				alertdialog.dismiss();
			}
		});
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				contactDeveloper();
				alertdialog.dismiss();
			}
		});
	}

	/**
	 * Explains that the watch firmware needs updating and offers to open the Pebble app if it is
	 * installed.
	 */
	private void updateWatchFirmwareVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.general_dialog,
				null);
		ImageView ivDialogImage = (ImageView) adView
				.findViewById(R.id.iv_gen_dialog_image);
		TextView tvTitle = (TextView) adView
				.findViewById(R.id.tv_custom_dialog_title);
		TextView tvBody = (TextView) adView.findViewById(R.id.tv_custom_name);

		ivDialogImage.setImageResource(R.drawable.ic_configuration);
		tvTitle.setText(R.string.update_fw_title);
		tvBody.setText(R.string.update_fw_body);

		builder.setView(adView)
				.setPositiveButton("Open Pebble App",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id) {
								FileIOService.checkIfInstalledAndLaunch(MainActivity.this, "com.getpebble.android");
								dialog.dismiss();

							}
						}).setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}

	/**
	 * The heart request is posted as a notification rather than shown as a dialog.
	 */
	private void heartAppDialog() {
		NotificationPost.postNotificationForHeart(getApplicationContext());
	}

	/**
	 * Two choices: the store listing, or side-loading the watch app file through a browser view
	 * intent. On API 23 and up side-loading first needs storage permission; when it is missing the
	 * request is made and this dialog closes, and onRequestPermissionsResult reopens it on a
	 * grant.
	 */
	private void installWatchAppDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.list_dialog, null);
		ListView adListView = (ListView) adView
				.findViewById(R.id.lv_list_dialog);
		String[] entryTitles = { "Pebble Appstore (Recommended)",
				"Side Load: Download/Install" };
		ListDialogAdapter pdAdapter = new ListDialogAdapter(this, entryTitles) {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView lineText = (TextView) view
						.findViewById(R.id.tv_list_dialog_text);
				lineText.setText(entryTitles[position]);

				// The recommended store entry is drawn black and the side-load entry grey.
				if (position == 0) {
					lineText.setTextColor(MainActivity.this.getResources().getColor(
							R.color.Black));
				} else {
					lineText.setTextColor(MainActivity.this.getResources().getColor(
							R.color.LightGrey));
				}

				return view;
			}
		};
		adListView.setAdapter(pdAdapter);
		builder.setView(adView);

		final AlertDialog alertdialog = builder.create();
		alertdialog.show();

		adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					PebbleKit.getWatchFWVersion(context);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

				switch (position) {
				case 0:
					try {
						Intent viewIntent = new Intent("android.intent.action.VIEW",
								Uri.parse(MBConstants.PAS_LINK));
						startActivity(viewIntent);
					} catch (Exception e) {
						triggerToastMessage("Cannot open the Pebble App Store. Is it installed?");
					}
					break;
				case 1:
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									REQUEST_CODE_ASK_PERMISSIONS);
							alertdialog.dismiss();
							return;
						}
					}
					Intent pbwIntent = new Intent("android.intent.action.VIEW");
					pbwIntent.setData(Uri
							.parse("https://devsite.example/watchapps/music_boss_4_1.pbw"));
					// Side-loading records CURRENT_WATCH_APP_VERSION_CODE as the stored watch app
					// version before the download starts.
					MyPreferenceFragment.setStoredWatchAppVersion(context, MBConstants.CURRENT_WATCH_APP_VERSION_CODE);
					startActivity(pbwIntent);
					break;

				}
				alertdialog.dismiss();

			}
		});
	}

	protected void openWatchAppChooseHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.watch_app_ver_help,
				null);

		builder.setView(adView)
				.setPositiveButton("Install Watch App",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								installWatchAppDialog();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								dialog.dismiss();
							}
						});

		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}

	/**
	 * Drawer Listener Setup
	 */

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Keeps mTitle in step with the action bar title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncing after state restore makes the toggle icon match whether the drawer was left
		// open.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Backs up the saved app list and customizations to external storage under two fixed names; a
	 * missing saved list is backed up as an empty one.
	 */
	private void saveListsToSDCard() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.general_dialog,
				null);
		ImageView ivDialogImage = (ImageView) adView
				.findViewById(R.id.iv_gen_dialog_image);
		TextView tvTitle = (TextView) adView
				.findViewById(R.id.tv_custom_dialog_title);
		TextView tvBody = (TextView) adView.findViewById(R.id.tv_custom_name);

		ivDialogImage.setImageResource(R.drawable.ic_sd_card);
		tvTitle.setText(R.string.save_to_sd_card_title);
		tvBody.setText(R.string.save_to_sd_card_body);

		builder.setView(adView)
				.setPositiveButton("Backup",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ArrayList<PInfo> apps = FileIOService
										.loadUserAppListFromFile(context,
												"saveListsToSDCard");
								if (apps == null) {
									apps = new ArrayList<PInfo>();
								}

								FileIOService.saveListToSDCard(
										"sd_card_saved_apps", apps, null,
										context);

								ArrayList<Customization> customizations = FileIOService
										.loadUserCustomizationsFromFile(context);
								if (customizations == null) {
									customizations = new ArrayList<Customization>();
								}

								FileIOService
										.saveListToSDCard(
												"sd_card_saved_customizations",
												null, customizations, context);

								dialog.dismiss();

							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}

	private void restoreListsFromSDDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.general_dialog,
				null);
		ImageView ivDialogImage = (ImageView) adView
				.findViewById(R.id.iv_gen_dialog_image);
		TextView tvTitle = (TextView) adView
				.findViewById(R.id.tv_custom_dialog_title);
		TextView tvBody = (TextView) adView.findViewById(R.id.tv_custom_name);

		ivDialogImage.setImageResource(R.drawable.ic_sd_card);
		tvTitle.setText(R.string.restore_from_sd_title);
		tvBody.setText(R.string.restore_from_sd_body);

		builder.setView(adView)
				.setPositiveButton("Restore",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								restoreListsFromSDCard();
								dialog.dismiss();

							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

		AlertDialog alertdialog = builder.create();
		alertdialog.show();

	}

	/**
	 * Overwrites the saved app list and customizations with the backups, using empty lists when a
	 * backup cannot be read; the screen is not refreshed here, so the next loadUserAppList shows
	 * the result.
	 */
	private void restoreListsFromSDCard() {

		ArrayList<PInfo> apps = FileIOService.restoreAppListsFromSDCard(
				"sd_card_saved_apps", context);
		if (apps == null) {
			apps = new ArrayList<PInfo>();
		}
		try {
			FileIOService.saveUserAppListToFile(apps, context);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		ArrayList<Customization> customizations = FileIOService
				.restoreCustomizationListsFromSDCard(
						"sd_card_saved_customizations", context);
		if (customizations == null) {
			customizations = new ArrayList<Customization>();
		}
		FileIOService.saveUserCustomizationsToFile(context, customizations);
	}

	/**
	 * Shows both versions from the broadcast extras. Only one copy is kept: a visible earlier one
	 * is closed before the field is replaced. Install opens the install choices and then shows
	 * this dialog again; Cancel also shows it again.
	 */
	private void checkWatchAppVersion(String current_ver, String avail_ver) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.general_dialog,
				null);
		ImageView ivDialogImage = (ImageView) adView
				.findViewById(R.id.iv_gen_dialog_image);
		TextView tvTitle = (TextView) adView
				.findViewById(R.id.tv_custom_dialog_title);
		TextView tvBody = (TextView) adView.findViewById(R.id.tv_custom_name);

		ivDialogImage.setImageResource(R.drawable.ic_configuration);
		tvTitle.setText("Updated Watch App");
		tvBody.setText("Current installed version: "
				+ current_ver + "\nAvailable version: " + avail_ver
				+ "\n\nTo do this via the Pebble Appstore, delete the app from your locker and add it again.");
		builder.setView(adView);
		builder.setCancelable(true);
		builder.setPositiveButton("Install",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						installWatchAppDialog();
						if (!updateWADialog.isShowing()) {
							updateWADialog.show();
						}
					}

				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
						if (!updateWADialog.isShowing()) {
							updateWADialog.show();
						}
					}
				});
		if (updateWADialog != null) {
			if (updateWADialog.isShowing()) {
				updateWADialog.dismiss();
			}
		}
		updateWADialog = builder.create();

		updateWADialog.show();
	}

	/**
	 * Chromecast things.
	 **/
	private class ConnectionFailedListener implements
			GoogleApiClient.OnConnectionFailedListener {

		/**
		 * A failed connection goes through teardown so the static client and device are cleared
		 * and the watch is told.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			teardown();
		}
	}

	private class ConnectionCallbacks implements
			GoogleApiClient.ConnectionCallbacks {
		/**
		 * On connect: clear the reconnect flag, report the connection to the watch, send the cast
		 * volume 2000 ms later, and record the first connection once for analytics.
		 */
		@Override
		public void onConnected(Bundle connectionHint) {
			if (mWaitingForReconnect) {
				mWaitingForReconnect = false;
			}

			Handler mHandler = new Handler();
			Runnable volUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					PebbleDisplayManager.chromeCastVolumeChanged(context,
							mApiClient);
				}

			};
			PebbleDisplayManager
					.sendChromeCastConnectionStatus(context);
			mHandler.postDelayed(volUpdateRunnable, 2000);
			registerFirstChromecastConnection();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// Suspension keeps the client and marks it as waiting for reconnect; the watch gets
			// the new status.
			mWaitingForReconnect = true;

			PebbleDisplayManager.sendChromeCastConnectionStatus(context);
		}
	}

	public static GoogleApiClient getApiClient() {
		return mApiClient;
	}

	public static boolean getIsChromeCastMediaPlayer() {
		return isPlaying;
	}

	/**
	 * Route selection stores the route as the default cast device, shows a one-time auto-connect
	 * note, builds and connects a Cast API client with this activity's callbacks, and hands route,
	 * client and device to MainService. Unselecting the route tears everything down.
	 */
	private class MyMediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo info) {
			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
			String routeId = info.getId();
			PreferenceActivity.setDefaultChromeCastDeviceId(MainActivity.this,
					info.getId());
			BaseActivity.triggerLongToastMessage(MainActivity.this,
					getResources().getString(R.string.default_chromecast_set) + " " + info.getName());
			notifyUserOfAbilityToAutoConnectChromecast();

			// If building or connecting throws, teardown nulls the client and device, so
			// MainService then receives null for both.
			try {
				Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
						.builder(mSelectedDevice, mCastClientListener);
				mApiClient = new GoogleApiClient.Builder(MainActivity.this)
						.addApi(Cast.API, apiOptionsBuilder.build())
						.addConnectionCallbacks(mConnectionCallbacks)
						.addOnConnectionFailedListener(
								mConnectionFailedListener).build();

				mApiClient.connect();
			} catch (Exception e) {
				triggerToastMessage("Please select a Chromecast device");
				teardown();
			}
			MainService.setDefaultChromecastDeviceRoute(info);
			MainService.setGoogleApiClient(mApiClient);
			MainService.setSelectedDevice(mSelectedDevice);
		}

		@Override
		public void onRouteUnselected(MediaRouter router, RouteInfo info) {
			teardown();
			mSelectedDevice = null;
		}

		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
			super.onRouteAdded(router, route);
		}

		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
			super.onRouteRemoved(router, route);
		}

	}

	/**
	 * Static setters and getter for the shared cast device and client, for use outside this
	 * activity.
	 */
	public static void setSelectedChromecastDevice(CastDevice d) {
		mSelectedDevice = d;
	}

	public static CastDevice getSelectedChromecastDevice() {
		return mSelectedDevice;
	}

	public static void setGoogleApiClient(GoogleApiClient apiClient) {
		mApiClient = apiClient;
	}

	/**
	 * Disconnects and clears the static client and device, resets the reconnect flag and reports
	 * the change to the watch; 2000 ms later it sends two volume updates to the watch with the
	 * values shown.
	 */
	private void teardown() {
		Log.d(TAG, "*****Chromecast: Tearing down********");

		if (mApiClient != null) {
			if (mApiClient.isConnected()) {
				mApiClient.disconnect();
			}
			mApiClient = null;
		}

		mSelectedDevice = null;
		mWaitingForReconnect = false;
		PebbleDisplayManager.sendChromeCastConnectionStatus(context);

		Handler mHandler = new Handler();
		Runnable volUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				VolumeService.sendVolumeUpdateToPebble(context, false, -1);
				VolumeService
						.watchAppVolumeUpdate(context, false, (byte) -1, true);
			}
		};
		mHandler.postDelayed(volUpdateRunnable, 2000);
	}

	/**
	 * Records the first cast connection once per install, using a synchronous commit so the flag
	 * is stored before returning.
	 */
	private void registerFirstChromecastConnection() {
		try {
			if (!mSharedPreferences.getBoolean("first_chromecast_connection",
					false)) {
				collectUsageMetric(context,
						MBConstants.chromecast_category,
						MBConstants.chromecast_first_connect_action,
						"onConnected");
				mSharedPreferences.edit()
						.putBoolean("first_chromecast_connection", true)
						.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to register first connection");
		}
	}

	/**
	 * Help chooser built from the help_array resource; row positions map to MBConstants help
	 * entries, and the dialog closes after any pick.
	 */
	private void selectHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View adView = getLayoutInflater().inflate(R.layout.list_dialog, null);
		ListView adListView = (ListView) adView
				.findViewById(R.id.lv_list_dialog);
		ListDialogAdapter pdAdapter = new ListDialogAdapter(this,
				getResources().getStringArray(R.array.help_array));

		adListView.setAdapter(pdAdapter);
		builder.setView(adView);

		final AlertDialog alertdialog = builder.create();
		alertdialog.show();

		adListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {
				case MBConstants.HELP_TUTORIAL:
					try {
						Class ourClass = Class
								.forName("ca.garbenia.musicboss.ChooseTutorial");
						Intent ourIntent = new Intent(MainActivity.this,
								ourClass);
						startActivity(ourIntent);

					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case MBConstants.HELP_TRACK_INFO:
					chooseTutorialBasedOnSDK();
					break;
				case MBConstants.HELP_WATCH_COMMANDS:
					try {
						Class ourClass = Class
								.forName("ca.garbenia.musicboss.MusicBossCommandsActivity");
						Intent ourIntent2 = new Intent(MainActivity.this,
								ourClass);
						startActivity(ourIntent2);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case MBConstants.HELP_TASKER:
					try {
						Class ourClass = Class
								.forName("ca.garbenia.musicboss.TaskerInstructions");
						Intent ourIntent2 = new Intent(MainActivity.this,
								ourClass);
						startActivity(ourIntent2);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case MBConstants.HELP_GENERAL:
					try {
						Class ourClass = Class
								.forName("ca.garbenia.musicboss.Help");
						Intent ourIntent = new Intent(MainActivity.this,
								ourClass);
						startActivity(ourIntent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}
				alertdialog.dismiss();
			}
		});
	}

	/**
	 * API 18 and up gets the notification capture tutorial; older devices open a web page instead,
	 * with a toast when no app can open it.
	 */
	protected void chooseTutorialBasedOnSDK() {
		if (isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			try {
				Class ourClass = Class
						.forName("ca.garbenia.musicboss.TutorialNotificationCapture");
				Intent ourIntent = new Intent(MainActivity.this, ourClass);
				startActivity(ourIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://www.devsite.example/n/accessibility-service-removal/"));
				startActivity(viewIntent);				
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Please install a web browser to view this link", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows the auto-connect dialog only once: the flag's key comes from a string resource,
	 * defaults to true, and is set to false with a synchronous commit after showing.
	 */
	private void notifyUserOfAbilityToAutoConnectChromecast() {

		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (mSharedPreferences.getBoolean(
				getResources().getString(R.string.first_chromecast_auto_connect_notification), true)) {
			firstChromecastAutoConnectDialog();
			mSharedPreferences
					.edit()
					.putBoolean(getResources().getString(R.string.first_chromecast_auto_connect_notification),
							false).commit();
		}
	}
	
	/**
	 * Single-button dialog telling the user that the chosen device will be connected
	 * automatically; the button only closes it.
	 */
	private void firstChromecastAutoConnectDialog() {
		context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		View adView = getLayoutInflater().inflate(
				R.layout.app_specific_dialog_layout, null);
		ImageView ivAppRowPicture = (ImageView) adView
				.findViewById(R.id.ivAppSpecificImage);
		TextView text = (TextView) adView. findViewById(R.id.tvAppSpecificText);
		ivAppRowPicture.setImageResource(R.drawable.auto_connect_to_default_chromecast_device);
		text.setText(getResources().getString(R.string.auto_connect_to_default_chromecast_device));
	
		builder.setView(adView)
				.setPositiveButton(getResources().getString(R.string.best_thing_since_sliced_bread),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						})

				;

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
