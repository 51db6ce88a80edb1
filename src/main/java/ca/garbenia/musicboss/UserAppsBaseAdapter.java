/*
 * Shows one list row per entry of a shared list of per-app settings records and lets the user
 * change each record's options. Each call to getView inflates a new row, copies the record's flags
 * into its check boxes, radio button and profile spinner, and then attaches listeners. Every
 * listener writes the change back into the same list, saves the whole list through FileIOService,
 * and often refreshes the copy stored for the responding app or redraws the list. Some rows show
 * help and notification-access dialogs; a WebView dialog shows a page about media progress
 * support.
 */
package ca.garbenia.musicboss;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for user controllable apps
 */
@SuppressLint("SetJavaScriptEnabled")
public class UserAppsBaseAdapter extends BaseAdapter {
	/**
	 * Log tag used by the notification-access settings button when opening a settings screen
	 * fails.
	 */
	private static final String TAG = "UserAppsBaseAdapter";

	/**
	 * Used to inflate rows, load fonts and icons, read resources, show dialogs and toasts, send
	 * broadcasts and start activities.
	 */
	Context context;
	/**
	 * Backing list for the rows, held by reference: listeners change its records in place and save
	 * the whole list after each change.
	 */
	ArrayList<PInfo> userApps;
	private LayoutInflater inflater;
	/**
	 * The list showing these rows; invalidateViews() on it calls getView again for the visible
	 * rows, so enabled states worked out there are recomputed.
	 */
	private ListView userAppListView;
	SharedPreferences mSharedPreferences;
	/**
	 * Read in parallel with custStringList: the spinner shows custStringList, but a selected index
	 * is looked up in customizations. Both lists must have the same order and length. Index 1 has
	 * a special meaning: choosing it sets the record's user-selected-customization flag.
	 */
	ArrayList<Customization> customizations;
	List<String> custStringList;

	// ===========================================================
    // Constructors
	// ===========================================================

	UserAppsBaseAdapter(Context context, ArrayList<PInfo> userApps,
                        ListView userapplistview, ArrayList<Customization> customizations, List<String> custStringList, SharedPreferences sharedPreferences) {
		// The fields keep the caller's objects rather than copies, so changes made by the row
		// listeners are visible to whoever built this adapter.
		this.context = context;
		this.userApps = userApps;
		inflater = LayoutInflater.from(context);
		userAppListView = userapplistview;
		mSharedPreferences = sharedPreferences;
        this.customizations = customizations;
        this.custStringList = custStringList;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

	public int getCount() {
		// One row per record, so an empty list shows no rows.
		return userApps.size();
	}
	
	public Object getItem(int position) {
		// Returns the settings record itself, so callers can read or change it directly.
		return userApps.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are only valid for the list as it is currently
		// ordered.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and the supplied convertView is ignored, so no
		// listener or state from a recycled row carries over into this one.
		convertView = inflater.inflate(R.layout.user_app_row, parent, false);

        // Only the light typeface is used, and only for the app name.
        Typeface tfLight = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");
        Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Bold.ttf");
        Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Regular.ttf");
        final TextView appName = (TextView) convertView
				.findViewById(R.id.tv_customization_name);
        appName.setTypeface(tfLight);
		RadioButton swSelectedApp = (RadioButton) convertView
				.findViewById(R.id.rb_current_customization);
		final CheckBox cbDoublePrevious = (CheckBox) convertView.findViewById(R.id.cb_double_previous);
		final CheckBox cbDisableNextPreviousCommands = (CheckBox) convertView.findViewById(R.id.cb_no_next_previous_commands);
		final CheckBox cbReplaceNextPrevWFfwRwd = (CheckBox) convertView.findViewById(R.id.cbReplaceNextPrevWFfwRwd);
        final ImageButton ibAppSpecificHelp = (ImageButton) convertView.findViewById(R.id.ibAppSpecificInformation);
		final CheckBox cbAltMedCmd = (CheckBox) convertView
				.findViewById(R.id.cb_alt_media_commands);
		final CheckBox cbRemoteController = (CheckBox) convertView
				.findViewById(R.id.cb_remote_controller);
		final CheckBox cbWakeForRemote = (CheckBox) convertView
				.findViewById(R.id.cbWakeForRemote);
        final ImageView ivIcon = (ImageView) convertView
                .findViewById(R.id.iv_app_row_icon);
        final ImageButton ibProgressWarning = (ImageButton) convertView
                .findViewById(R.id.ib_progress_warning);
        final RelativeLayout layoutWakeForRemote = (RelativeLayout) convertView.findViewById(R.id.wakeForRemoteAbout);
        final RelativeLayout layoutSyncOnResume = (RelativeLayout) convertView.findViewById(R.id.layoutSyncOnResume);
        final ImageButton ibWakeForRemoteHelp = (ImageButton) convertView.findViewById(R.id.ib_about_wake);
        final ImageButton ibSyncOnResumeHelp = (ImageButton) convertView.findViewById(R.id.ib_about_sync_on_resume);
		final LinearLayout progressLayout = (LinearLayout) convertView.findViewById(R.id.ProgressLayout);
        final Spinner spCustProfile = (Spinner) convertView.findViewById(R.id.sp_app_customization_profile);
        // The spinner's adapter wraps custStringList, so spinner positions match indexes into
        // customizations.
        ArrayAdapter<String> custAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, custStringList);
        custAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCustProfile.setAdapter(custAdapter);
        final CheckBox cbRequNotiTrackData = (CheckBox) convertView.findViewById(R.id.cb_requires_noti_track_method);
        final CheckBox cbAltVolume = (CheckBox) convertView.findViewById(R.id.cb_alt_volume);
        final CheckBox cbMediaProgress = (CheckBox) convertView.findViewById(R.id.cbDisplayMediaProgress);
        final CheckBox cbSimulatePosition = (CheckBox) convertView.findViewById(R.id.cbSimulateProgress);
        final CheckBox cbCaptureLockScreenData = (CheckBox) convertView.findViewById(R.id.cb_capture_lockscreen_media_data);
        // The profile spinner appears only when the preference check for the expansion purchase is
        // true; otherwise it is GONE and takes no space.
        if(MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)){
            spCustProfile.setVisibility(View.VISIBLE);
        }
        else{
            spCustProfile.setVisibility(View.GONE);
        }
        final CheckBox cbAutoConnectToChromecast = (CheckBox) convertView.findViewById(R.id.cb_auto_connect_to_chromecast);
        final CheckBox cbSeparatePlayPause = (CheckBox) convertView.findViewById(R.id.cb_separate_play_pause);
        final LinearLayout cbRatingLayout = (LinearLayout)convertView.findViewById(R.id.rating_row);
        final CheckBox cbRating = (CheckBox)convertView.findViewById(R.id.cb_rating);
        final ImageButton ibRatingWarning = (ImageButton)convertView.findViewById(R.id.ib_rating_warning);

        custAdapter.setNotifyOnChange(true);

		// The placeholder row is recognised by its display name matching a string resource. Its
		// selection and control check boxes become INVISIBLE, which keeps their layout space,
		// while its help button is removed.
		if (userApps.get(position).getAppName().equals(context.getResources().getString(R.string.dummy_app_text))) {
			swSelectedApp.setVisibility(View.INVISIBLE);
			cbDoublePrevious.setVisibility(View.INVISIBLE);
			cbDisableNextPreviousCommands.setVisibility(View.INVISIBLE);
			cbReplaceNextPrevWFfwRwd.setVisibility(View.INVISIBLE);
			ibAppSpecificHelp.setVisibility(View.GONE);
			cbAltMedCmd.setVisibility(View.INVISIBLE);
			cbMediaProgress.setVisibility(View.INVISIBLE);
		} else {
			swSelectedApp.setVisibility(View.VISIBLE);
			cbDoublePrevious.setVisibility(View.VISIBLE);
			cbDisableNextPreviousCommands.setVisibility(View.VISIBLE);
			cbReplaceNextPrevWFfwRwd.setVisibility(View.VISIBLE);
			ibAppSpecificHelp.setVisibility(View.VISIBLE);
			cbAltMedCmd.setVisibility(View.VISIBLE);
			cbMediaProgress.setVisibility(View.VISIBLE);
		}

		// The lock-screen capture, progress block, auto-connect and separate play/pause options
		// need API 18 (JELLY_BEAN_MR2) or higher; below that they are GONE.
		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)){
			cbCaptureLockScreenData.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
            cbAutoConnectToChromecast.setVisibility(View.VISIBLE);
            cbSeparatePlayPause.setVisibility(View.VISIBLE);
        }
		else {
			cbCaptureLockScreenData.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
            cbAutoConnectToChromecast.setVisibility(View.GONE);
            cbSeparatePlayPause.setVisibility(View.GONE);
        }

        // The rating row needs API 19 (KITKAT) or higher.
        if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
            cbRatingLayout.setVisibility(View.VISIBLE);
        }
        else {
            cbRatingLayout.setVisibility(View.GONE);
        }

        ivIcon.setVisibility(View.VISIBLE);
        try {
            String pName = userApps.get(position).getPackageName();
            // Flag 0 asks only for the basic ApplicationInfo. An uninstalled package throws
            // NameNotFoundException, which is handled below.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pName, 0);
            // An icon id of 0 means the app has no icon, so nothing is loaded and the layout's
            // default image stays.
            if (appInfo.icon != 0) {
                // Builds a resource URI from the app's package and icon resource id so Picasso can
                // load the icon without blocking the list while it scrolls.
                Uri appUri = Uri.parse("android.resource://" + pName + "/" + appInfo.icon);
                Picasso.with(context)
                        .load(appUri)
                        .into(ivIcon);
            }
        }
        catch (PackageManager.NameNotFoundException e2) {
            // Fallback for packages the PackageManager cannot find: this app's own launcher icon.
            ivIcon.setImageResource(R.mipmap.ic_launcher);
        }

		// Every check box is set here, before any listener is attached, so binding the stored
		// state does not run the save handlers.
		appName.setText(userApps.get(position).getAppName());
		swSelectedApp.setChecked(userApps.get(position)
						.getIsPreferedApp());
		cbDoublePrevious.setChecked(userApps.get(position).getRequiresDoublePrevious());
		cbDisableNextPreviousCommands.setChecked(userApps.get(position).getDisableNextPreviousCommands());
		cbReplaceNextPrevWFfwRwd.setChecked(userApps.get(position).getReplaceNextPrevWFfwRwd());
		cbAltMedCmd.setChecked(userApps.get(position)
				.getRequiresAltMediaMethod());
		cbRequNotiTrackData.setChecked(userApps.get(position)
				.getUseNotificationTrackDataMethod());
		cbAltVolume.setChecked(userApps.get(position)
				.getEmulateHWVolume());
        cbRemoteController.setChecked(userApps.get(position).getUseRemoteController());
        cbWakeForRemote.setChecked(userApps.get(position).getRequiresWakeForRemote());
        cbMediaProgress.setChecked(userApps.get(position).getDisplayMediaProgress());
        cbSimulatePosition.setChecked(userApps.get(position).getSimulateCurrentPosition());
        cbCaptureLockScreenData.setChecked(userApps.get(position).getCaptureLockScreenMediaData());
        cbAutoConnectToChromecast.setChecked(userApps.get(position).getAutoConnectToChromecast());
        cbSeparatePlayPause.setChecked(userApps.get(position).getSeparatePlayPause());
        cbRating.setChecked(userApps.get(position).getSupportsRating());
           // We should always show the user's currently selected rather than the item at index 1 unless it actually is what they selected
            if(userApps.get(position).useUserSelectedCustomization() && customizations.size()>1){
                spCustProfile.setSelection(1);
            }
            else {
                // Finds the customization whose id equals the record's and skips index 1. Every
                // loop pass that does not break sets the selection back to 0, so the result is the
                // matching index or 0. For example, with four entries and a match at index 3,
                // passes 0, 1 and 2 set 0, then pass 3 sets 3 and breaks. A match only at index 1
                // ends on 0.
                for(int i=0; i<customizations.size(); i++){
                    if(i!=1) {
                        if (userApps.get(position).getWatchAppCustomization().getId().equals(customizations.get(i).getId())) {
                            spCustProfile.setSelection(i);
                            break;
                        }
                    }
                    spCustProfile.setSelection(0);
                }
            }

        // When we load the stored app
        if(userApps.get(position).getUseRemoteController()){
			// The wake-for-remote help block is shown only while the remote controller option is
			// on. Its listener below toggles the same block when the box changes.
			layoutWakeForRemote.setVisibility(View.VISIBLE);
		}
		else{
			layoutWakeForRemote.setVisibility(View.GONE);
		}
		// The sync-on-resume help block follows the media progress flag. The same rule is applied
		// again in the progress listener.
		if(userApps.get(position).getDisplayMediaProgress()){
			layoutSyncOnResume.setVisibility(View.VISIBLE);
		}
		else{
			layoutSyncOnResume.setVisibility(View.GONE);
		}
		// Double-previous does nothing useful while next/previous are disabled or replaced by
		// fast-forward/rewind, so the box is greyed out. The listeners for those two boxes redraw
		// the list so this check runs again.
		if (userApps.get(position).getDisableNextPreviousCommands() || userApps.get(position).getReplaceNextPrevWFfwRwd())
			cbDoublePrevious.setEnabled(false);
		else
			cbDoublePrevious.setEnabled(true);
		// Replacing next/previous depends on those commands still being enabled.
		if (userApps.get(position).getDisableNextPreviousCommands())
			cbReplaceNextPrevWFfwRwd.setEnabled(false);
		else
			cbReplaceNextPrevWFfwRwd.setEnabled(true);
		// The alternative media command method is locked while the remote controller is in use.
		if (userApps.get(position).getUseRemoteController())
			cbAltMedCmd.setEnabled(false);
		else
			cbAltMedCmd.setEnabled(true);
        // The per-app help button is kept only for one hard-coded package. Every other row hides
        // and disables it, which overrides the visibility set for non-placeholder rows above.
        if (userApps.get(position).getPackageName().equals("com.audible.application")) {
            ibAppSpecificHelp.setVisibility(View.VISIBLE);
            ibAppSpecificHelp.setEnabled(true);
            ibAppSpecificHelp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // useMsg is false, so the message argument is ignored and the help text is
                    // chosen by package name.
                    specificAppSettingsDialog(userApps.get(position).getPackageName(), false, "nothing");
                }
            });
        }
        else {
            ibAppSpecificHelp.setVisibility(View.GONE);
            ibAppSpecificHelp.setEnabled(false);
        }
		swSelectedApp
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The toast is shown on every change of the radio button, before the
						// record is checked.
						triggerToastMessage("You are now controlling "
								+ userApps.get(position).getAppName());
						// Only a row that is not yet preferred is promoted. Pressing an already
						// preferred row just redraws the list, which resets the button to the
						// stored state.
						if (userApps.get(position)
								.getIsPreferedApp() == false) {
							userApps.get(position).setPreferredStatus(
									isChecked);
							// Persists the new preferred choice and broadcasts a refresh; the
							// redraw then makes each row's radio button re-read getIsPreferedApp.
							PreferredAppManager.updatePreferredApp(context, position, userApps);
							updatePreferredAppDisplay();
							userAppListView.invalidateViews();
						} else
							userAppListView.invalidateViews();

					}
				});

		cbDoublePrevious
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The in-memory record is changed first, so the saved file includes this
						// change. A FileNotFoundException only prints a stack trace, leaving the
						// change in memory but not on disk.
						userApps.get(position).setDoublePreviousRequirement(
								isChecked);
						try {
							FileIOService.saveUserAppListToFile(userApps,
									context);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

		cbDisableNextPreviousCommands
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Redrawing after this save re-runs getView, which enables or disables the
						// double-previous and replace boxes to match the new value.
						userApps.get(position).setDisableNextPreviousCommands(
								isChecked);
						try {
							FileIOService.saveUserAppListToFile(userApps,
									context);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						userAppListView.invalidateViews();
					}
				});
		cbReplaceNextPrevWFfwRwd
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						userApps.get(position).setReplaceNextPrevWFfwRwd(
								isChecked);
						try {
							FileIOService.saveUserAppListToFile(userApps,
									context);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						// Redraws so the double-previous box's enabled state follows this option.
						userAppListView.invalidateViews();
					}
				});

		cbAltMedCmd
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						userApps.get(position).setRequiresAltMediaMethod(
								isChecked);
						try {
							FileIOService.saveUserAppListToFile(userApps, context);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						// When this row is the app that currently responds to media commands, its
						// saved responding-app copy is refreshed too. The string names the control
						// that caused the save.
						if (MyPreferenceFragment
								.getCurrentRespondingAppPackage(context)
								.equals(userApps.get(position).getPackageName())) {
                            PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbAltMedCmd");
						}
						userAppListView.invalidateViews();
					}
				});
        // Validate current apk SDK is high enough for notification access
        TextView tvMediaCaptureHeading = (TextView) convertView.findViewById(R.id.tv_watch_media_info_display_options);
		// The heading and notification track-data option are shown only on API 18 or higher, the
		// same level gated above.
		tvMediaCaptureHeading.setVisibility(FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2) ? View.VISIBLE : View.GONE);
		cbRequNotiTrackData.setVisibility(FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2) ? View.VISIBLE : View.GONE);
		cbRequNotiTrackData
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        userApps.get(position)
                                .setUseNotificationTrackDataMethod(
                                        isChecked);
                        // Track data from notifications and lock-screen capture are kept
                        // exclusive. Clearing the other box in code fires its listener once with
                        // false, which saves again but does not loop back, because that listener
                        // only changes this box when it is checked.
                        if(isChecked){
                            userApps.get(position).setCaptureLockScreenMediaData(false);
                            cbCaptureLockScreenData.setChecked(userApps.get(position).getCaptureLockScreenMediaData());
                        }
                        try {
							FileIOService.saveUserAppListToFile(userApps,
									context);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						if (MyPreferenceFragment
								.getCurrentRespondingAppPackage(context)
								.equals(userApps.get(position).getPackageName())) {
                            PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbRequNotiTrackData");
						}
                        // Turning on notification data asks the user to grant notification access
                        // when it is not active yet.
                        if(isChecked && FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2) && !NLService.isNotificationAccessActive(context)){
                            notificationAccessNotEnabledDialog(context, true);
                        }
						userAppListView.invalidateViews();
					}
				});
		
		cbAltVolume
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						userApps.get(position).setEmulateHWVolume(
								isChecked);
						try {
							FileIOService.saveUserAppListToFile(userApps,
									context);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						if (MyPreferenceFragment
								.getCurrentRespondingAppPackage(context)
								.equals(userApps.get(position).getPackageName())) {
                            PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbAltVolume");
						}
					}
				});
        cbRemoteController
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // A broadcast limited to this app's package goes out only when the option
                        // is switched on.
                        if (isChecked)
                            context.sendBroadcast(new Intent("REMIND_REMOTE_CONTROL_REQUIRED").setPackage("ca.garbenia.musicboss"));
                        userApps.get(position).setUseRemoteController(isChecked);
                        try {
                            FileIOService.saveUserAppListToFile(userApps,
                                    context);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (MyPreferenceFragment.getCurrentRespondingAppPackage(context).equals(
                                        userApps.get(position).getPackageName())) {
                            PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbRemoteController");
                        }
                        // Applies the same lock on the alternative media command box and the same
                        // help visibility that getView sets when binding, without redrawing the
                        // whole list.
                        if (userApps.get(position).getUseRemoteController())
                            cbAltMedCmd.setEnabled(false);
                        else
                            cbAltMedCmd.setEnabled(true);
                        if(isChecked){
                            layoutWakeForRemote.setVisibility(View.VISIBLE);
                        }
                        else{
                            layoutWakeForRemote.setVisibility(View.GONE);
                        }
                    }
                });
        cbWakeForRemote
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Saves the wake flag and, for the responding app, refreshes its stored
                        // copy as well.
                        userApps.get(position).setRequiresWakeForRemote(
                                isChecked);
                        try {
                            FileIOService.saveUserAppListToFile(userApps,
                                    context);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (MyPreferenceFragment.getCurrentRespondingAppPackage(context).equals(
                                        userApps.get(position).getPackageName())) {
                            PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbWakeForRemote");
                        }
                    }
                });
        cbSimulatePosition
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Saves the simulated-position flag and, for the responding app, refreshes
                        // its stored copy.
                        userApps.get(position).setSimulateCurrentPosition(
                                isChecked);
                        try {
                            FileIOService.saveUserAppListToFile(userApps,
                                    context);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (MyPreferenceFragment.getCurrentRespondingAppPackage(context)
                                .equals(userApps.get(position).getPackageName())) {
                            PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbSimulatePosition");
                        }

                    }
                });
        cbCaptureLockScreenData
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        userApps.get(position).setCaptureLockScreenMediaData(
                                isChecked);
                        // Enabling lock-screen capture warns about notification access and clears
                        // notification track data, the reverse of the exclusion rule in that box's
                        // listener.
                        if(isChecked){
                            remoteControlDialog(context.getResources().getString(R.string.this_feature_requires_notification_access));
                            userApps.get(position).setUseNotificationTrackDataMethod(false);
                            cbRequNotiTrackData.setChecked(userApps.get(position).getUseNotificationTrackDataMethod());
                        }
                        try {
                            FileIOService.saveUserAppListToFile(userApps,
                                    context);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (MyPreferenceFragment.getCurrentRespondingAppPackage(context)
                                .equals(userApps.get(position).getPackageName())) {
                            PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbCaptureLockScreenData");
                        }

                    }
                });
        cbMediaProgress
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        userApps.get(position).setDisplayMediaProgress(
                                isChecked);
                        // Enabling progress display may show the notification access prompt and
                        // also turns on the dynamic play/pause preference if it is off. Unchecking
                        // progress leaves that preference alone.
                        if(isChecked){
                            remoteControlDialog(context.getResources().getString(R.string.this_feature_requires_notification_access));
                            // Let's enable our dynamic play state when we have enabled progress
                            if(!MyPreferenceFragment.getUseDynamicPlayPause(context))
                                MyPreferenceFragment.setUseDynamicPlayPause(context, true);
                        }
                        try {
                            FileIOService.saveUserAppListToFile(userApps,
                                    context);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (MyPreferenceFragment.getCurrentRespondingAppPackage(context).equals(
                                        userApps.get(position).getPackageName())) {
                            PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbMediaProgress");
                        }
                        if(isChecked){
                            layoutSyncOnResume.setVisibility(View.VISIBLE);
                        }
                        else{
                            layoutSyncOnResume.setVisibility(View.GONE);
                        }
                    }
                });
        ibWakeForRemoteHelp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The wake-for-remote help text differs between API 19 and above and earlier
                // versions.
                if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
                    specificAppSettingsDialog(userApps.get(position).getPackageName(), true, context.getResources().getString(R.string.wake_for_remote_help));
                }
                else {
                    specificAppSettingsDialog(userApps.get(position).getPackageName(), true, context.getResources().getString(R.string.wake_for_remote_help_pre_4_4));
                }
            }
        });
        ibSyncOnResumeHelp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                    // Shows the sync-on-resume help text in a plain dialog with an Ok button.
                    specificAppSettingsDialog(userApps.get(position).getPackageName(), true, context.getResources().getString(R.string.sync_on_resume_help));
            }
        });
        ibProgressWarning.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
               // Opens the WebView dialog about media progress support.
               displayProgressWarningWindow();
            }

        });

        // The spinner reports the selection set above when it is first laid out; only a
        // different choice is a change to save.
        final int[] shownSelection = { spCustProfile.getSelectedItemPosition() };
        // Selecting an entry stores the chosen customization object in the record. Index 1 also
        // sets the user-selected flag, and every other index clears it, matching how getView picks
        // the initial selection.
        spCustProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int selPos, long id) {
                if (selPos == shownSelection[0]) {
                    return;
                }
                shownSelection[0] = selPos;
                userApps.get(position).setWatchAppCustomization(customizations.get(selPos));
                if(selPos==1){
                    userApps.get(position).setUseUserSelectedCustomization(true);
                }
                else {
                    userApps.get(position).setUseUserSelectedCustomization(false);
                }
                try {
                    FileIOService.saveUserAppListToFile(userApps, context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Only the preferred app's change re-initialises the watch screen customization
                // right away.
                if (userApps.get(position).getIsPreferedApp()) {
                    PebbleDisplayManager.initializeWatchScreenCustomization(context);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Like the following rating and separate play/pause boxes, this saves the flag, may show
        // the notification access prompt when switched on, and refreshes the responding app's
        // stored copy.
        cbAutoConnectToChromecast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                userApps.get(position).setAutoConnectToChromecast(isChecked);
                if(isChecked){
                    remoteControlDialog(context.getResources().getString(R.string.this_feature_requires_notification_access));
                }
                try {
                    FileIOService.saveUserAppListToFile(userApps,
                            context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (MyPreferenceFragment.getCurrentRespondingAppPackage(context)
                        .equals(userApps.get(position).getPackageName())) {
                    PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbAutoConnectToChromecast");
                }

            }
        });

        cbSeparatePlayPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Saves the separate play/pause flag, with the same prompt and stored-copy refresh
                // as the auto-connect box.
                userApps.get(position).setSeparatePlayPause(isChecked);
                if(isChecked){
                    remoteControlDialog(context.getResources().getString(R.string.this_feature_requires_notification_access));
                }
                try {
                    FileIOService.saveUserAppListToFile(userApps,
                            context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (MyPreferenceFragment.getCurrentRespondingAppPackage(context)
                        .equals(userApps.get(position).getPackageName())) {
                    PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbSeparatePlayPause");
                }

            }
        });

        // Saves the rating flag, with the same prompt and stored-copy refresh as the auto-connect
        // box.
        cbRating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                userApps.get(position).setSupportsRating(isChecked);
                if (isChecked) {
                    remoteControlDialog(context.getResources().getString(R.string.this_feature_requires_notification_access));
                }
                try {
                    FileIOService.saveUserAppListToFile(userApps,
                            context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (MyPreferenceFragment.getCurrentRespondingAppPackage(context)
                        .equals(userApps.get(position).getPackageName())) {
                    PreferredAppManager.saveCurrentRespondingApp(userApps.get(position), context, "cbRating");
                }

            }
        });
        ibRatingWarning.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Shows the rating support warning text as a plain message dialog.
                specificAppSettingsDialog(userApps.get(position).getPackageName(), true, context.getResources().getString(R.string.rating_support_warning));
            }
        });
		// The row is returned with all values bound and all listeners attached.
		return convertView;
	}

    // View a webpage for reporting with information
    protected void displayProgressWarningWindow() {
        // Builds a dialog around a WebView page that loads over the network, showing a spinner
        // until loading completes.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View convertView = inflater.inflate(R.layout.progress_warning_dialog, null);
        final WebView wvProgressWarning = (WebView)convertView.findViewById(R.id.wvProgressWarning);
        final ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.pbProgressWarning);
        pb.setVisibility(View.VISIBLE);
        // JavaScript is enabled for the loaded page, which the class-level SuppressLint annotation
        // covers.
        wvProgressWarning.getSettings().setJavaScriptEnabled(true);

        wvProgressWarning.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The progress bar is hidden only when loading reports 100 percent.
                if (progress == 100) {
                    pb.setVisibility(View.GONE);
                }
            }
        });
        wvProgressWarning.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with a bundled asset, so the dialog still shows
                // text when offline.
                wvProgressWarning.loadUrl("file:///android_asset/please_connect_to_see_progress.htm");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links outside the site's own host are handed to an external viewer, and true
                // stops the WebView from loading them. Links on the site itself fall through to
                // false and load in place.
                if(url != null && !url.contains("developer.example") && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                else if (url.contains("mailto:contact@developer.example")) {
                    LoggingService.sendEmail("contact@developer.example", "Report Working App", "Music Boss: App that works with media progress", "Enter the name of your app and your experience with media progress:\n---------------\n\n", context);
                    return true;
                }
                else if (url.contains("mailto:somedeveloper@notsure.com")) {
                    LoggingService.sendEmail("", "Request Media Progress", "Please implement media progress reporting", "-------\nYou can kindly ask your app's developer to implement media progress reporting here\n-------\n\n", context);
                    return true;
                }
                return false;
            }
        });
        // The page loads while the dialog is being built; the Close button only dismisses the
        // dialog.
        wvProgressWarning.loadUrl("http://www.developer.example/n/tested-apps/");
        builder.setView(convertView).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    protected void notificationAccessNotEnabledDialog(final Context context, Boolean notiAccess) {

        // The same dialog layout is reused; the image and text change only when notiAccess is
        // true, otherwise the layout defaults are shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View convertView = inflater.inflate(
                R.layout.app_specific_dialog_layout, null);
        ImageView ivAppRowPicture = (ImageView) convertView
                .findViewById(R.id.ivAppSpecificImage);
        TextView tvAppRowText = (TextView) convertView.findViewById(R.id.tvAppSpecificText);
        if(notiAccess) {
            ivAppRowPicture.setImageResource(R.drawable.notification_access);
            tvAppRowText.setText(context.getResources().getString(R.string.notification_dialog_message));
        }
        builder.setView(convertView).setPositiveButton(
                "Tutorial", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)){
                            try {
                                // The tutorial activity is looked up by class name at run time; a
                                // ClassNotFoundException only prints a stack trace and the dialog
                                // still closes.
                                Class ourClass = Class.forName("ca.garbenia.musicboss.TutorialNotificationCapture");
                                Intent ourIntent = new Intent(context, ourClass);
                                context.startActivity(ourIntent);
                            } catch(ClassNotFoundException e) { e.printStackTrace(); }

                        }
                        dialog.dismiss();
                    }
                }).setNeutralButton(
                "Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // API 18 and above open the notification listener settings screen, and any
                        // failure there becomes a toast. Earlier versions open accessibility
                        // settings instead.
                        if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                            Intent noti = new Intent(
                                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            try {
                                context.startActivity(noti);
                            } catch (Exception e) {
                                Log.d(TAG, "Could not launch noti access: " + e.toString());
                                triggerToastMessage("Could not open Notification Access from here");
                            }
                        }
                        else{
                            try {
                                // Open Accessibility Settings and let the user turn on the plugin there
                                Intent access = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                // NO_HISTORY keeps the settings screen out of the back stack once
                                // the user leaves it.
                                access.setFlags(access.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                context.startActivity(access);
                            } catch (Exception e) {
                                Log.e(TAG, "Error opening accessbility settings");
                            }
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(
                "Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    /**
     * Other parts of the app can listen for this custom action to refresh how the preferred app is
     * shown.
     */
    protected void updatePreferredAppDisplay() {
		Intent i = new Intent();
		i.setAction("ca.garbenia.musicboss.UPDATE_PREFERRED_APP_DISPLAY");
		context.sendBroadcast(i);
	}

    /**
     * When useMsg is true, msg is shown as is. Otherwise the text is chosen for three hard-coded
     * packages, and any other package gets a dialog with only an Ok button and no message.
     */
    private void specificAppSettingsDialog(String appPackageName, boolean useMsg, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(useMsg){
            builder.setMessage(msg);
        }
        else if(appPackageName.equals("com.maxmpz.audioplayer")){
        builder.setMessage(context.getResources().getString(R.string.power_amp_help_text));
        }
        else if(appPackageName.equals("com.audible.application")){
            builder.setMessage(context.getResources().getString(R.string.audible_help_text));
        }
        else if(appPackageName.equals("com.spotify.mobile.android.ui")){
            builder.setMessage(context.getResources().getString(R.string.spotify_help_text));
        }
        // Ok just dismisses the dialog; nothing else is changed.
        builder.setPositiveButton(
                "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });


        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    private void remoteControlDialog(String message){
        // Prompts only on API 19 and above, and only while notification access is off, so callers
        // can call it on every enable without repeating the prompt once access is granted.
        if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
            if(!NLService.isNotificationAccessActive(context)){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View convertView = inflater.inflate(R.layout.app_specific_dialog_layout, null);
                ImageView ivAppRowPicture = (ImageView) convertView.findViewById(R.id.ivAppSpecificImage);
                TextView tvAppRowText = (TextView) convertView.findViewById(R.id.tvAppSpecificText);
                ivAppRowPicture.setImageResource(R.drawable.notification_access);
                tvAppRowText.setText(message);
                builder.setView(convertView).setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Enable opens the notification listener settings, and any exception
                            // from the launch is ignored.
                            Intent noti = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            context.startActivity(noti);
                        }
                        catch(Exception e) {}
                    }
                }).setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

	
    // ===========================================================
    // Methods
    // ===========================================================

    public void triggerToastMessage(String m) {
		// Short toast using the adapter's context; it is used for the preferred-app change message
		// and the settings launch failure.
		Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
	}

	public void triggerLongToastMessage(String m) {
		// Long variant of the same toast helper.
		Toast.makeText(context, m, Toast.LENGTH_LONG).show();
	}

}
