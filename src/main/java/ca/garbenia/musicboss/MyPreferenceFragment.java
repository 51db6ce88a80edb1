/*
 * Hosts the app's settings screen and a static layer of typed getters and setters over the
 * application's default SharedPreferences, which other classes use with only a Context. The
 * fragment inflates the preference XML and registers itself as the change listener. On each change
 * and on every resume it recomputes which entries are enabled and rewrites their summaries from
 * the stored values. The back-button and triple-select lists can hand off to an external picker
 * activity through startActivityForResult, and onActivityResult saves the returned watch-app UUID
 * and blurb. String-backed list values are parsed to numbers on read, and each getter supplies its
 * own default when nothing is stored.
 */
package ca.garbenia.musicboss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

/**
 * Because the fragment is the registered listener, any write made through the static setters below
 * while it is attached also reaches onSharedPreferenceChanged and refreshes the screen.
 */
public class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    /**
     * Default preferences of the application context, assigned in onCreate. Every instance method
     * reads through it, so it must be set before onResume or the change callback runs.
     */
    SharedPreferences mSharedPreferences;
    /**
     * Returned by getUserWatchVersionString when no watch-app version string has been stored.
     */
    public static final String DEFAULT_USER_WATCH_V_STRING = "Not Installed";

    private static final String TAG = "Preferences";

    /**
     * Keys with protected or public access can be used by other classes in the package. Lookups go
     * by these exact strings, so renaming one leaves values already saved under the old string
     * unreachable.
     */
    protected static final String bt_connected_action = "bt_connected_action";
    protected static final String bt_disconnected_action = "bt_disconnected_action";
    protected static final String hs_connected_action = "hs_connected_action";
    protected static final String hs_disconnected_action = "hs_disconnected_action";
    protected static final String request_current_app = "request_current_app";
    protected static final String broadcast_app_change = "broadcast_app_change";
    protected static final String clear_metadata = "clear_metadata";
    protected static final String stored_app_version_name = "stored_app_version_name";
    protected static final String refresh_volume_on_song_change = "refresh_volume_on_song_change";
    protected static final String launch_watch_app_with_play_pause = "launch_watch_app_with_play_pause";
    protected static final String double_press_activates_volume_mode = "double_press_activates_volume_mode";
    protected static final String back_button_option = "back_button_option";
    protected static final String accept_close_watchapp = "accept_close_watchapp";
    protected static final String accept_launch_watchap = "accept_launch_watchap";
    protected static final String accept_change_app_action = "accept_change_app_action";
    protected static final String pebble_update = "pebble_update";
    protected static final String use_existing_watch_app = "use_existing_watch_app";
    protected static final String tasker_close_option = "tasker_close_option";
    protected static final String restore_song_data = "restore_song_data";
    protected static final String vibe_long_press = "vibe_long_press";
    protected static final String display_playstatechanged_info = "display_playstatechanged_info";
    protected static final String song_data_restore_timeout = "song_data_restore_timeout";
    protected static final String app_close_setting = "app_close_setting";
    protected static final String volume_up_steps = "volume_up_steps";
    protected static final String volume_down_steps = "volume_down_steps";
    protected static final String reverse_vol_skip = "reverse_vol_skip";
    protected static final String double_press_timeout = "double_press_timeout";
    protected static final String allow_analytics_collection = "allow_analytics_collection";
    protected static final String double_press_playpause_timeout = "double_press_playpause_timeout";
    protected static final String use_music_boss_watch_app_display = "use_music_boss_watch_app_display";
    protected static final String watch_fw_version = "watch_fw_version";
    public static final String check_for_updated_watch_app = "check_for_updated_watch_app";
    protected static final String drawer_shown_v2 = "drawer_shown_v2";

    /**
     * This entry is enabled only while double_press_timeout is nonzero; see
     * setEnabledDisabledStates.
     */
    protected static final String volume_mode_state_display = "volume_mode_state_display";

    /**
     * These private keys are also looked up as on-screen preferences (dynamic_play_pause_button,
     * auto_switch_to_detected_app, flash_watch_on_z), so they must match the keys in the
     * preference XML.
     */
    private static final String dynamic_play_pause_button = "dynamic_play_pause_button";
    private static final String auto_switch_to_detected_app = "auto_switch_to_detected_app";
    private static final String fake_progress = "fake_progress";
    private static final String remind_remote_control_required = "remind_remote_control_required";
    private static final String flash_watch_on_z = "flash_watch_on_z";
    private static final String auto_switch_to_maps = "auto_switch_to_maps";

    private static final String user_watch_app_string = "user_watch_app_string";
    private static final String back_button_app_uuid = "back_button_app_uuid";
    private static final String back_button_app_blurb = "back_button_app_blurb";
    private static final String is_first_customization_added = "is_first_customization_added";
    private static final String num_cep_reminders = "num_cep_reminders";
    private static final String is_music_active_for_playstate_int = "is_music_active_for_playstate_int";
    private static final String is_music_playing = "is_music_playing";
    private static final String current_app_requires_wake_for_remote = "current_app_requires_wake_for_remote";
    private static final String current_app_requires_remote_controller = "current_app_requires_remote_controller";
    private static final String current_app_display_media_progress = "current_app_display_media_progress";
    private static final String current_app_simulate_position = "current_app_simulate_position";
    private static final String current_app_capture_lock_screen_media_data = "current_app_capture_lock_screen_media_data";

    /**
     * Each of these four holds a digit string. updatePreferenceSummaries uses the parsed number
     * directly as an index into a string-array, so a stored value past the array's end throws.
     */
    private static final String default_up_double_press = "default_up_double_press";
    private static final String default_down_double_press = "default_down_double_press";
    private static final String default_up_triple_press = "default_up_triple_press";
    private static final String default_down_triple_press = "default_down_triple_press";

    private static final String watch_app_current_version_code = "watch_app_current_version_code";
    private static final String pandora_flash_time = "pandora_flash_time";
    private static final String pandora_return_mb_after_play = "pandora_return_mb_after_play";
    private static final String launch_app_before_volume_intent = "launch_app_before_volume_intent";

    /**
     * Public keys here are read or written by other classes through these names as well as through
     * the accessors below.
     */
    public static final String stored_watch_app_version = "stored_watch_app_version";
    public static final String currentAppAltMediaCommand = "current_app_user_alt_media_command";

    private static final String triple_select_button_app_uuid = "triple_select_button_app_uuid";
    private static final String triple_select_button_app_blurb = "triple_select_button_app_blurb";

    private static final String notification_access_state = "notification_access_state";
    private static final String notification_access_disabled_reminder = "notification_access_disabled_reminder";

    /**
     * Help text appended after the chosen timeout label in the double_press_timeout summary. The
     * play/pause text below is used the same way for double_press_playpause_timeout.
     */
    private static final String doublePressText = "Disable Double/Triple Press Action or choose a time to decide to double/triple press Previous/Next (Up/Down) to activate Volume Control (or Volume Mode for 3 x Up). Recommended Value is 1.0 sec. Higher value gives you more time to double press but delays single press action (Note: Triple Press delay is not twice the double press delay. It has it's own hard coded value)";
    private static final String doublePlayPausePressText = "Disable Double/Triple Press Actions or choose a time to decide to double/triple press Play/Pause (Select) to activate App Cycling/App Launching. Recommended Value is 1.0 sec. Higher value gives you more time to double/triple press but delays single press action (Note: Triple Press delay is not twice the double press delay. It has it's own hard coded value)";

    private static final String user_has_customization_pack = "user_has_customization_pack";
    public static final String alternate_meta_capture = "alternate_meta_capture";

    /**
     * Kept as fields so the anonymous change listeners and onActivityResult can reset them to
     * index 0. This happens when the picker package is missing or the reply holds no watch app.
     */
    ListPreference backButtonList;
    ListPreference tripleSelectButtonList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below, or those lookups
        // return null.
        addPreferencesFromResource(R.xml.preferences);

        // Registered on the application context's default preferences, so writes from anywhere in
        // the app, including the static setters, reach onSharedPreferenceChanged. onDestroy
        // removes the registration.
        PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());

        // A launch intent carrying the extra customize=customize opens directly into the nested
        // second_preferencescreen.
        Intent i = this.getActivity().getIntent();
        if (i != null)
        {
            String s = i.getStringExtra("customize");
            if (s != null && s.equals("customize"))
            {
                PreferenceScreen screen = (PreferenceScreen) findPreference("main_preferencescreen");
                String key = "second_preferencescreen";
                Preference pref = findPreference(key);
                // onItemClick expects an adapter position, and the preference's order is passed as
                // that position. This works only while second_preferencescreen's order equals its
                // index in main_preferencescreen's list.
                int pos = pref.getOrder();
                screen.onItemClick(null, null, pos, 0);
            }
        }

        // The back-button listener saves the value itself and may start a picker, so it returns
        // false to stop the framework from storing newValue a second time.
        backButtonList = (ListPreference) this.findPreference(back_button_option);
        backButtonList.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // List values are digit strings, and each value is treated as its own
                        // index. For example, "2" selects entry 2.
                        String value = (String) newValue;

                        // Written with apply, which updates the in-memory value at once. The
                        // getBackButtonAction check below therefore already sees the new code.
                        setBackButtonAction(MyPreferenceFragment.this.getActivity().getApplicationContext(), value);

                        backButtonList.setValueIndex(Integer.parseInt(value));

                        // Only the CHOOSE_APP_USING_CATAPULT code needs a follow-up. If the
                        // package in MBConstants.CATAPULT_PACKAGE is installed, its edit activity
                        // is started with type pebble-app, and the reply arrives in
                        // onActivityResult under CATA_BACK_BUTTON. Otherwise the list falls back
                        // to index 0 and a toast explains why.
                        if(getBackButtonAction(MyPreferenceFragment.this.getActivity().getApplicationContext()) == MBConstants.CHOOSE_APP_USING_CATAPULT) {
                            if (FileIOService.appInstalledOrNot(MyPreferenceFragment.this.getActivity().getApplicationContext(), MBConstants.CATAPULT_PACKAGE)) {
                                Intent i = new Intent(MBConstants.TASKER_EDIT_SETTING);
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "pebble-app");
                                i.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
                                // setComponent makes the intent explicit, so only that package's
                                // named activity receives it.
                                i.setComponent(new ComponentName(MBConstants.CATAPULT_PACKAGE, MBConstants.CATAPULT_TASKER_ACTIVITY));
                                startActivityForResult(i, MBConstants.CATA_BACK_BUTTON);
                            }
                            else {
                                // setValueIndex persists the fallback value. That write fires
                                // onSharedPreferenceChanged, which refreshes the summary.
                                backButtonList.setValueIndex(0);
                                catapultDialog();
                            }
                        }
                        // Returning false rejects only the framework's own save of newValue. The
                        // values written above stay in place.
                        return false;
                    }
                }
        );

        // Same flow as the back-button list, but for app_close_setting. The code is reread from
        // mSharedPreferences, and a picker reply comes back under CATA_TRIPLE_SELECT.
        tripleSelectButtonList = (ListPreference) this.findPreference(app_close_setting);
        tripleSelectButtonList.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String value = (String) newValue;

                        setTripleSelectButtonAction(MyPreferenceFragment.this.getActivity().getApplicationContext(), value);

                        tripleSelectButtonList.setValueIndex(Integer.parseInt(value));

                        // Parses the string saved just above. The "0" default applies only if
                        // nothing is stored.
                        if(Integer.parseInt(mSharedPreferences.getString(app_close_setting, "0")) == MBConstants.CHOOSE_APP_USING_CATAPULT) {
                            if (FileIOService.appInstalledOrNot(MyPreferenceFragment.this.getActivity().getApplicationContext(), MBConstants.CATAPULT_PACKAGE)) {
                                Intent i = new Intent(MBConstants.TASKER_EDIT_SETTING);
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "pebble-app");
                                i.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
                                i.setComponent(new ComponentName(MBConstants.CATAPULT_PACKAGE, MBConstants.CATAPULT_TASKER_ACTIVITY));
                                startActivityForResult(i, MBConstants.CATA_TRIPLE_SELECT);
                            }
                            else {
                                tripleSelectButtonList.setValueIndex(0);
                                catapultDialog();
                            }
                        }

                        return false;
                    }
                }
        );

    }
    /**
     * Searches depth-first for the PreferenceScreen that directly lists key, starting at screen,
     * or at the root screen when screen is null. For each adapter item it compares the key, then
     * recurses only into items whose class is exactly PreferenceScreen, so subclasses are not
     * searched. It returns the first screen found, or null when no screen lists key.
     */
    private PreferenceScreen findPreferenceScreenForPreference( String key, PreferenceScreen screen) {
        if ( screen == null ) screen = getPreferenceScreen();
        android.widget.Adapter ada = screen.getRootAdapter();
        for ( int i = 0; i < ada.getCount(); i++ ) {
            // Each root adapter item is cast to Preference; an item of any other type would throw
            // ClassCastException here.
            android.preference.Preference pref = (android.preference.Preference)ada.getItem(i);
            String prefKey = pref.getKey();
            if ((prefKey != null) && prefKey.equals(key)) {
                return screen;
            } else {
                if ( ada.getItem(i).getClass().equals(android.preference.PreferenceScreen.class)) {
                    PreferenceScreen result = findPreferenceScreenForPreference( key, (PreferenceScreen)ada.getItem(i));
                    if ( result != null ) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Simulates a tap on key inside the screen that lists it, which opens that entry. It does
     * nothing when no screen lists key. As in onCreate, the preference's order stands in for its
     * adapter position.
     */
    private void openPreference(String key) {
        PreferenceScreen screen = findPreferenceScreenForPreference(key, null);
        if ( screen != null ) {
            screen.onItemClick(null, null, findPreference(key).getOrder(), 0);
        }
    }

    /**
     * Stores the raw list value string for app_close_setting. apply returns at once and writes to
     * disk in the background.
     */
    protected static void setTripleSelectButtonAction(Context context, String newValue) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString(app_close_setting, newValue).apply();
    }

    /**
     * Stores the raw list value string for back_button_option, also with apply.
     * getBackButtonAction parses it back to a code.
     */
    static void setBackButtonAction(Context context, String newValue) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString(back_button_option, newValue).apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Changes that arrive while the fragment is
        // detached are dropped by the isAdded check in onSharedPreferenceChanged.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enabled states are recomputed before summaries. This picks up changes made while the
        // screen was paused, such as notification access granted in system settings.
        setEnabledDisabledStates();
        updatePreferenceSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(isAdded()) {
            if(key != null) {
                if(key.equals(reverse_vol_skip) || key.equals(vibe_long_press)) {
                    // A change to either reverse_vol_skip or vibe_long_press reinitialises the
                    // watch-screen customization through PebbleDisplayManager.
                    PebbleDisplayManager.initializeWatchScreenCustomization(this.getActivity().getApplicationContext());
                }
                if(key.equals(dynamic_play_pause_button) && !getUseDynamicPlayPause(this.getActivity().getApplicationContext())) {
                    // notify the watch that dynamic play/pause was switched off
                    PebbleDictionary data = new PebbleDictionary();
                    // Sent only when the new value is false; turning the setting back on sends
                    // nothing here. The byte is stored under the PLAY_PAUSE key and sent with
                    // transaction id 1.
                    data.addInt8(PebbleWatchappReceiver.PLAY_PAUSE, (byte) 99);

                    try {
                        // If sending fails, the error is only logged, and the refresh below still
                        // runs.
                        MainService.sendCheckedDataToPebbleWithTransactionId(this.getActivity().getApplicationContext(), data, 1);
                    } catch (Exception e) {
                        Log.e(MyPreferenceFragment.TAG, "Error sending app message via AppMessage Service");
                    }
                }
                try {
                    // The launch-on-media-start key comes from a string resource, and the warning
                    // appears only when the new value is true. Any exception from this block is
                    // swallowed so the refresh below still runs.
                    if (key.equals(this.getActivity().getApplicationContext().getResources().getString(R.string.key_launch_when_media_starts))
                            && getLaunchWhenMediaStarts(this.getActivity().getApplicationContext())) {
                        remoteControlWarningMessage();
                    }
                } catch (Exception e) {}
                // Every non-null key triggers a full refresh, including keys that affect neither
                // enabled states nor summaries.
                setEnabledDisabledStates();
                updatePreferenceSummaries();
            }
        }
    }

    private void catapultDialog() {
        // Reports the missing picker package with a long toast rather than a dialog.
        String message = "Catapult for Pebble is not installed. Please download it from the Google Play Store.";

        Toast.makeText(this.getActivity().getApplicationContext(),message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity a = getActivity();

        if (resultCode == a.RESULT_OK) {
            if (requestCode == MBConstants.CATA_BACK_BUTTON || requestCode == MBConstants.CATA_TRIPLE_SELECT) {
                try {
                    // The reply must carry a bundle whose type is pebble-app. Its uuid and the
                    // blurb text are then saved for the button that matches the request code.
                    String blurb = data.getStringExtra(MBConstants.TASKER_BLURB);
                    Bundle bExtra = data.getBundleExtra(MBConstants.TASKER_BUNDLE);
                    if(bExtra != null && bExtra.getString("type").equals("pebble-app")) {
                        if (requestCode == MBConstants.CATA_BACK_BUTTON) {
                            setButtonAppUUIDAndBlurb(getActivity().getApplicationContext(), bExtra.getString("uuid"), blurb, MBConstants.CATA_BACK_BUTTON);
                        }
                        else if (requestCode == MBConstants.CATA_TRIPLE_SELECT) {
                            setButtonAppUUIDAndBlurb(getActivity().getApplicationContext(), bExtra.getString("uuid"), blurb, MBConstants.CATA_TRIPLE_SELECT);
                        }
                    }
                    else {
                        // Any other reply resets the matching list to index 0 and asks the user to
                        // pick again.
                        Toast.makeText(this.getActivity().getApplicationContext(), "Please try again, you did not select a Pebble App", Toast.LENGTH_LONG).show();
                        switch(requestCode){
                            case MBConstants.CATA_BACK_BUTTON : backButtonList.setValueIndex(0);
                                break;
                            case MBConstants.CATA_TRIPLE_SELECT : tripleSelectButtonList.setValueIndex(0);
                                break;
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.d(TAG, "Error extracting bundle: " + e.toString());
                }
            }
        }

        return;
    }

    /**
     * Rewrites summaries from stored values. The close-when-paused summary is set before the
     * isAdded guard, and everything else runs only while attached. Timeouts map known values to
     * labels with a generic fallback, and button options map codes to fixed text. The four press
     * actions index string arrays, and several summaries depend on the API level, notification
     * access and the purchase flag.
     */
    private void updatePreferenceSummaries() {
        // The stored value's position comes from findIndexOfValue and is used as an index into the
        // titles array. A stored value that is not among the entry values gives -1 and an
        // out-of-bounds access.
        this.getPreferenceScreen().findPreference(getResources().getString(R.string.key_close_when_media_paused_option))
                .setSummary(getResources().getStringArray(R.array.close_when_media_paused_titles)[((ListPreference) this.getPreferenceScreen()
                        .findPreference(getResources().getString(R.string.key_close_when_media_paused_option))).
                        findIndexOfValue(mSharedPreferences.getString(getResources().getString(R.string.key_close_when_media_paused_option), "0"))]);
        if(isAdded() && this.getActivity().getApplicationContext() != null) {
            // The timeout is stored as a string and parsed to Double. Double.equals compares exact
            // values, so "1" and "1.0" both match 1.0, while "0.75" gets the generic summary.
            Double dpTimeout = Double.parseDouble(mSharedPreferences.getString(double_press_timeout,"2.0"));

            if(dpTimeout.equals(1.5)){
                setPreferenceSummary(double_press_timeout, "1.5 seconds (slow)\n\n" + doublePressText);
            }
            else if(dpTimeout.equals(2.0)) {
                setPreferenceSummary(double_press_timeout, "2.0 seconds\n\n" + doublePressText);
            }
            else if(dpTimeout.equals(3.0)) {
                setPreferenceSummary(double_press_timeout, "3.0 seconds\n\n" + doublePressText);
            }
            else if(dpTimeout.equals(1.0)) {
                setPreferenceSummary(double_press_timeout, "1.0 second (fast)\n\n" + doublePressText);
            }
            else if(dpTimeout.equals(0.5)) {
                setPreferenceSummary(double_press_timeout, "0.5 seconds (very fast)\n\n" + doublePressText);
            } else if (dpTimeout.equals(0.0)) {
                // 0.0 is the disabled setting. setEnabledDisabledStates also disables
                // volume_mode_state_display for this value.
                setPreferenceSummary(double_press_timeout, "Next/Previous Double Press Actions Disabled\n\n" + doublePressText);
            }
            else {
                setPreferenceSummary(double_press_timeout,"Double Press timeout in seconds");
            }

            // Uses the same mapping as the Previous/Next timeout, with the play/pause help text
            // and the same "2.0" default.
            Double dpPlayPauseTimeout = Double.parseDouble( mSharedPreferences.getString(double_press_playpause_timeout,"2.0") );

            if( dpPlayPauseTimeout.equals(1.5) ){
                setPreferenceSummary(double_press_playpause_timeout, "1.5 seconds (slow)\n\n" + this.doublePlayPausePressText);
            }
            else if( dpPlayPauseTimeout.equals(2.0) ) {
                setPreferenceSummary(double_press_playpause_timeout, "2.0 seconds\n\n" + this.doublePlayPausePressText);
            }
            else if( dpPlayPauseTimeout.equals(3.0) ) {
                setPreferenceSummary(double_press_playpause_timeout, "3.0 seconds\n\n" +  this.doublePlayPausePressText);
            }
            else if( dpPlayPauseTimeout.equals(1.0) ) {
                setPreferenceSummary(double_press_playpause_timeout,"1.0 second (fast)\n\n" + this.doublePlayPausePressText);
            }
            else if( dpPlayPauseTimeout.equals(0.5) ) {
                setPreferenceSummary(double_press_playpause_timeout, "0.5 seconds (very fast)\n\n" + this.doublePlayPausePressText);
            }
            else if( dpPlayPauseTimeout.equals(0.0) ) {
                setPreferenceSummary(double_press_playpause_timeout, "Play/Pause Double/Triple Press Actions Disabled\n\n" + this.doublePlayPausePressText);
            }
            else {
                setPreferenceSummary(double_press_playpause_timeout,"Play/Pause Double Press timeout in seconds");
            }

            // Codes 0 to 4, 6 and 7 get fixed text. CHOOSE_APP_USING_CATAPULT shows the saved
            // blurb of the picked app, or its prompt default if no app was picked. Any other code
            // falls back to the title at the stored value's index in
            // back_button_launch_setting_titles.
            Integer backButton = Integer.parseInt(mSharedPreferences.getString(back_button_option, "0" ));
            if(backButton == 0) {
                setPreferenceSummary(back_button_option, "Go Back");
            } else if(backButton == 1) {
                setPreferenceSummary(back_button_option, "Launch Glance for Pebble");
            } else if(backButton == 2) {
                setPreferenceSummary(back_button_option, "Launch Pebble Tasker");
            }
            else if(backButton == 3) {
                setPreferenceSummary(back_button_option, "Launch Canvas Watch Face/App");
            }
            else if(backButton == 4) {
                setPreferenceSummary(back_button_option, "Launch Foursquare");
            }
            else if(backButton == MBConstants.CHOOSE_APP_USING_CATAPULT) {
                setPreferenceSummary(back_button_option, getButtonAppBlurb(this.getActivity().getApplicationContext(), MBConstants.CATA_BACK_BUTTON));
            }
            else if (backButton == 6) {
                setPreferenceSummary(back_button_option, "Launch Pandora");
            }
            else if (backButton == 7) {
                setPreferenceSummary(back_button_option, "Flash Pandora for a few seconds (to thumbs up/down music and choose playlists)");
            }
            else {
                this.getPreferenceScreen().findPreference(back_button_option)
                        .setSummary(getResources().getStringArray(R.array.back_button_launch_setting_titles)[((ListPreference) this.getPreferenceScreen()
                                .findPreference(back_button_option)).
                                findIndexOfValue(mSharedPreferences.getString(back_button_option, "0"))]);
            }

            // Only codes 0 to 3 have text here. Any other code leaves the summary as it was.
            Integer taskerCloseOption = Integer.parseInt(mSharedPreferences.getString(tasker_close_option, "0"));
            if(taskerCloseOption == 0) {
                setPreferenceSummary(tasker_close_option, "Go Back");
            } else if(taskerCloseOption == 1) {
                setPreferenceSummary(tasker_close_option, "Launch Glance for Pebble");
            } else if(taskerCloseOption == 2) {
                setPreferenceSummary(tasker_close_option, "Launch Pebble Tasker");
            }
            else if(taskerCloseOption == 3) {
                setPreferenceSummary(tasker_close_option, "Launch Canvas Watch Face/App");
            }

            // Each stored action string parses to an index into its string-array. The two
            // triple-press keys share default_triple_press_actions. For example, a stored "1"
            // shows entry 1 of that array.
            int upDoublePress = Integer.parseInt(mSharedPreferences.getString(default_up_double_press, "0"));
            setPreferenceSummary(default_up_double_press, this.getActivity().getApplicationContext().getResources().getStringArray(R.array.default_up_double_press_actions)[upDoublePress]);

            int downDoublePress = Integer.parseInt(mSharedPreferences.getString(default_down_double_press, "0"));
            setPreferenceSummary(default_down_double_press, this.getActivity().getApplicationContext().getResources().getStringArray(R.array.default_down_double_press_actions)[downDoublePress]);

            int upTriplePress = Integer.parseInt(mSharedPreferences.getString(default_up_triple_press, "0"));
            setPreferenceSummary(default_up_triple_press, this.getActivity().getApplicationContext().getResources().getStringArray(R.array.default_triple_press_actions)[upTriplePress]);

            int downTriplePress = Integer.parseInt(mSharedPreferences.getString(default_down_triple_press, "0"));
            setPreferenceSummary(default_down_triple_press, this.getActivity().getApplicationContext().getResources().getStringArray(R.array.default_triple_press_actions)[downTriplePress]);

            // The help text comes first and the stored seconds follow. With the "10" default, the
            // summary ends with "10 seconds".
            String pandoraFlash = mSharedPreferences.getString(pandora_flash_time, "10");
            String panFlash = "The time Music Boss will wait before relaunching Music Boss after having opened Pandora (to allow you to thumbs up/down or choose a playlist)";
            setPreferenceSummary(pandora_flash_time, panFlash + "\n\n" + pandoraFlash + " seconds");

            // When the customization pack is owned, these two entries show ignore text;
            // setEnabledDisabledStates also disables them.
            if (getUserPurchasedCustomizationExpansionPack(this.getActivity().getApplicationContext())) {
                this.getPreferenceScreen().findPreference(reverse_vol_skip).setSummary(this.getActivity().getApplicationContext().getResources().getString(R.string.ignore_reverse_volume_skip));
                this.getPreferenceScreen().findPreference(flash_watch_on_z).setSummary(this.getActivity().getApplicationContext().getResources().getString(R.string.ignore_flash_watch_on_z));
            }

            // auto_switch_to_detected_app needs API 18 (JELLY_BEAN_MR2) or later and active
            // notification access. The summary names the requirement that is missing, using the
            // same checks that set the entry's enabled state.
            if(FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                if (!NLService.isNotificationAccessActive(this.getActivity().getApplicationContext())) {
                    setPreferenceSummary(auto_switch_to_detected_app, this.getResources().getString(R.string.requires_na_jbmr2));
                }
                else {
                    setPreferenceSummary(auto_switch_to_detected_app, this.getResources().getString(R.string.auto_switch_app));
                }
            }
            else {
                setPreferenceSummary(auto_switch_to_detected_app, this.getResources().getString(R.string.setting_not_supported_for_this_version_of_android));
            }
            // Mirrors setEnabledDisabledStates, which disables the same entry under the same
            // condition.
            if(FileIOService.getUserHasAppsWithMediaProgress(this.getActivity().getApplicationContext())) {
                this.getPreferenceScreen().findPreference(dynamic_play_pause_button).setSummary(this.getResources().getString(R.string.dynamic_play_pause_locked));
            }

            // This summary depends only on the API level. The same check enables or disables the
            // entry in setEnabledDisabledStates.
            if(FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                setPreferenceSummary(this.getResources().getString(R.string.key_launch_when_media_starts), this.getResources().getString(R.string.summary_launch_when_media_starts));
            }
            else {
                setPreferenceSummary(this.getResources().getString(R.string.key_launch_when_media_starts), this.getResources().getString(R.string.summary_launch_when_media_starts_not_compatible));
            }
        }
    }

    /**
     * Called when launch-on-media-start is switched on. On API 19 (KITKAT) or later without
     * notification access, it shows a dialog with an image and an explanation. Below that level,
     * or when access is already active, it shows nothing.
     */
    private void remoteControlWarningMessage() {
        // Captured as final so the anonymous click handlers can use it after this method returns.
        final Context context = this.getActivity().getApplicationContext();
        if (FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT)
                && !NLService.isNotificationAccessActive(context)) {
            // The builder takes the activity rather than the application context, because an
            // AlertDialog needs an activity window to attach to.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View adView = getActivity().getLayoutInflater().
                    inflate(R.layout.app_specific_dialog_layout, null);
            ImageView ivAppRowPicture = (ImageView) adView.findViewById(R.id.ivAppSpecificImage);
            TextView tvAppRowText = (TextView) adView.findViewById(R.id.tvAppSpecificText);

            ivAppRowPicture.setImageResource(R.drawable.notification_access);
            tvAppRowText.setText(context.getResources().getString(R.string.remote_control_for_launch_on_media_start));

            builder.setView(adView)
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // This settings action opens the notification-listener access
                                // screen. FLAG_ACTIVITY_NEW_TASK is required because the activity
                                // is started from the application context. If the screen cannot
                                // open, the exception is swallowed and the dialog still closes.
                                Intent noti = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(noti);
                            } catch (Exception e) {

                            }

                            // Access is not yet granted at this point. onResume recomputes the
                            // states again when the user returns from settings.
                            setEnabledDisabledStates();
                            dialog.dismiss();
                        }

                    })
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Stores false under remind_remote_control_required, which
                            // getRemindRemoteControlDisabled reads back.
                            setRemindRemoteControlDisabled(context, false);
                            setEnabledDisabledStates();
                            dialog.dismiss();
                        }
                    });

            AlertDialog remoteControlDialog = builder.create();

            remoteControlDialog.show();
        }
    }

    /**
     * Sets each entry's enabled state from stored values, the purchase flag, the API level and
     * notification access. It runs only while attached, so it is safe to call from dialog handlers
     * after the fragment has gone.
     */
    private void setEnabledDisabledStates() {
        if(isAdded() && this.getActivity().getApplicationContext() != null) {
            Double dpTimeout = Double.parseDouble(mSharedPreferences.getString(double_press_timeout,"2.0"));
            // A 0.0 timeout disables volume_mode_state_display. Any other value, such as the "2.0"
            // default, enables it.
            if(dpTimeout.equals(0.0)) {
                this.getPreferenceScreen().findPreference(volume_mode_state_display).setEnabled(false);
            } else {
                this.getPreferenceScreen().findPreference(volume_mode_state_display).setEnabled(true);
            }

            // All four entries are enabled first, and the next lines disable two of them again
            // when the customization pack is owned. The final state depends on this order.
            this.getPreferenceScreen().findPreference(back_button_option).setEnabled(true);
            this.getPreferenceScreen().findPreference(reverse_vol_skip).setEnabled(true);
            this.getPreferenceScreen().findPreference(vibe_long_press).setEnabled(true);
            this.getPreferenceScreen().findPreference(flash_watch_on_z).setEnabled(true);

            this.getPreferenceScreen().findPreference(reverse_vol_skip).setEnabled(!getUserPurchasedCustomizationExpansionPack(this.getActivity().getApplicationContext()));
            this.getPreferenceScreen().findPreference(flash_watch_on_z).setEnabled(!getUserPurchasedCustomizationExpansionPack(this.getActivity().getApplicationContext()));
            // Owning the pack also forces flash_watch_on_z to false with commit. Because the
            // fragment is registered, that write reaches onSharedPreferenceChanged whenever the
            // stored value actually changes.
            if (getUserPurchasedCustomizationExpansionPack(this.getActivity().getApplicationContext())) {
                setUseFlashWatch(this.getActivity().getApplicationContext(), false);
            }

            if (FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                if (!NLService.isNotificationAccessActive(this.getActivity().getApplicationContext())) {
                    this.getPreferenceScreen().findPreference(auto_switch_to_detected_app).setEnabled(false);
                }
                else {
                    this.getPreferenceScreen().findPreference(auto_switch_to_detected_app).setEnabled(true);
                }
            }
            else {
                this.getPreferenceScreen().findPreference(auto_switch_to_detected_app).setEnabled(false);
            }
            // This block only ever disables the entry. When the condition is false, the entry
            // keeps whatever state it already had.
            if (FileIOService.getUserHasAppsWithMediaProgress(this.getActivity().getApplicationContext())) {
                this.getPreferenceScreen().findPreference(dynamic_play_pause_button).setEnabled(false);
            }

            if (FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                this.getPreferenceScreen().findPreference(this.getResources().getString(R.string.key_launch_when_media_starts)).setEnabled(true);
            }
            else {
                this.getPreferenceScreen().findPreference(this.getResources().getString(R.string.key_launch_when_media_starts)).setEnabled(false);
            }
        }
    }

    /**
     * findPreference searches the whole hierarchy. A key with no preference on screen returns
     * null, and the setSummary call then throws NullPointerException.
     */
    private void setPreferenceSummary(String key, String summary) {
        Preference customPref = findPreference(key);
        customPref.setSummary(summary);
    }

    /**
     * Returns the last cached track metadata, with a readable default text when nothing has been
     * cached yet; the track and album getters below work the same way.
     */
    public static String getCachedArtist(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("current_artist","No Artist Info");
    }

    public static String getCachedTrack(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("current_track","No Track Info");
    }


    public static String getCachedAlbum(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("current_album","No Album Info");
    }

    /**
     * commit blocks until the value is written to disk, while apply, used by other setters here,
     * returns at once. Both update the in-memory value immediately.
     */
    public static void setCachedArtist(Context context, String artist) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString("current_artist",artist).commit();
    }

    public static void setCachedTrack(Context context, String track) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString("current_track",track).commit();
    }
    public static void setCachedAlbum(Context context, String album) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString("current_album",album).commit();
    }

    /**
     * Defaults to true when the user has never changed the setting.
     */
    public static Boolean collectGoogleAnalytics(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(allow_analytics_collection, true);
    }

    /**
     * Both responding-app getters use literal keys and return an empty string when nothing is
     * stored.
     */
    public static String getCurrentRespondingAppPackage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("current_responding_app_package", "");
    }

    public static String getCurrentRespondingAppName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("current_responding_app_name", "");
    }

    /**
     * Stored as an int; getWatchFWVersion returns 0 when nothing has been saved.
     */
    public static void saveWatchFWVersion(Context context, Integer version) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt( watch_fw_version, version).apply();
    }

    public static Integer getWatchFWVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt( watch_fw_version, 0);
    }

    /**
     * Purchase flag read by setEnabledDisabledStates and updatePreferenceSummaries. It stays false
     * until setUserPurchasedCustomizationExpansionPack stores true.
     */
    public static Boolean getUserPurchasedCustomizationExpansionPack(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(user_has_customization_pack, false);
    }

    public static void setUserPurchasedCustomizationExpansionPack(Context context, Boolean purchased) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(user_has_customization_pack, purchased).commit();
    }

    /**
     * False when unset. A change to this key rebuilds the watch-screen customization through
     * onSharedPreferenceChanged.
     */
    public static boolean reverseVolSkipButton(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(reverse_vol_skip, false);
    }

    public static void setIsFirstCustomizationAdded(Context context, Boolean isFirst) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(is_first_customization_added, isFirst).commit();
    }

    /**
     * Defaults to true, so this reads true until something stores false.
     */
    public static Boolean getIsFirstCustomizationAdded(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(is_first_customization_added, true);
    }

    public static void setStoredWatchAppVersion(Context context, Integer version) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt( stored_watch_app_version, version).commit();
    }

    /**
     * Returns 0 when no version is stored; the setter above uses commit.
     */
    public static Integer getStoredWatchAppVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(stored_watch_app_version, 0);
    }

    public static Boolean getCheckForUpdatedWatchApp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(check_for_updated_watch_app, true);
    }

    /**
     * Defaults to true. As with reverse_vol_skip, a change here rebuilds the watch-screen
     * customization.
     */
    public static Boolean getVibeLongPress(Context context) {
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(vibe_long_press, true));
    }

    public static Boolean getRefreshVolumeOnSongChange(Context context) {
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(refresh_volume_on_song_change, false));
    }
    /**
     * The ListPreference stores a string, which is parsed to a code with a default of 0. A
     * non-numeric stored value throws NumberFormatException; getTaskerCloseOption below behaves
     * the same.
     */
    public static Integer getBackButtonAction(Context context) {
        return (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(back_button_option, "0" )));
    }
    public static Boolean getLaunchFromMusicApp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(launch_watch_app_with_play_pause, false);
    }
    public static Integer getTaskerCloseOption(Context context) {
        return (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(tasker_close_option, "0" )));
    }
    /**
     * Uses a literal key rather than a constant, so the getter below must repeat the exact same
     * string.
     */
    public static void setCurrentAppRequiresNotificationTrackMethod(Context context, boolean required) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean("current_responding_app_noti_data", required).apply();
    }
    public static boolean getCurrentAppRequiresNotificationTrackMethod(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("current_responding_app_noti_data", false);
    }
    /**
     * Ignores its context argument and uses the attached activity's application context instead,
     * so it needs the fragment to be attached.
     */
    public void triggerToastMessage(Context context, String m) {
        Toast.makeText(getActivity().getApplicationContext(), m, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the uuid and blurb for one of the two picker buttons as two separate apply calls. Any
     * buttonId other than the two picker codes stores nothing.
     */
    private static void setButtonAppUUIDAndBlurb(Context context, String uuidString, String blurb, int buttonId) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch(buttonId) {
            case MBConstants.CATA_BACK_BUTTON : mSharedPreferences.edit().putString(back_button_app_uuid, uuidString).apply();
                mSharedPreferences.edit().putString(back_button_app_blurb, blurb).apply();
                break;
            case MBConstants.CATA_TRIPLE_SELECT : mSharedPreferences.edit().putString(triple_select_button_app_uuid, uuidString).apply();
                mSharedPreferences.edit().putString(triple_select_button_app_blurb, blurb).apply();
                break;
        }

    }

    /**
     * Returns the saved uuid string, or "" if none is saved. "No Title" is returned only when
     * buttonId matches neither picker button.
     */
    public static String getButtonAppUUID(Context context, int buttonId) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String s = "No Title";
        switch(buttonId) {
            case MBConstants.CATA_BACK_BUTTON :  s = mSharedPreferences.getString(back_button_app_uuid, "");
                break;
            case MBConstants.CATA_TRIPLE_SELECT :s = mSharedPreferences.getString(triple_select_button_app_uuid, "");
                break;
        }
        return s;
    }

    /**
     * The default text tells the user that the button does nothing until an app is picked.
     * updatePreferenceSummaries shows this value as the back-button summary for the
     * CHOOSE_APP_USING_CATAPULT code.
     */
    public static String getButtonAppBlurb(Context context, int buttonId) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String s = "No Title";
        switch(buttonId) {
            case MBConstants.CATA_BACK_BUTTON : s = mSharedPreferences.getString(back_button_app_blurb, "Select an option or the Back button will do nothing");
                break;
            case MBConstants.CATA_TRIPLE_SELECT : s = mSharedPreferences.getString(triple_select_button_app_blurb, "Select an option or 3x Select will do nothing");
                break;
        }
        return s;
    }
    /**
     * Defaults to true, so the reminder stays on until something sets it to false.
     */
    public static Boolean getRemindNotificationAccessDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(notification_access_disabled_reminder, true);
    }
    public static void setRemindNotificationAccessDisabled(Context context, boolean state) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(notification_access_disabled_reminder, state).apply();
    }
    /**
     * Stores whatever string is passed, regardless of the parameter name. The getter below returns
     * "noVersion" when nothing is stored.
     */
    public static void setStoredAppVersionName(Context context, String packageName) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString( stored_app_version_name, packageName).commit();
    }
    public static String getStoredAppVersionName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(stored_app_version_name, "noVersion");
    }
    /**
     * Saved with commit, so the playing flag is on disk before the method returns; the getter
     * defaults to false.
     */
    public static void setMusicIsPlaying(Context context, boolean musicActive) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(is_music_playing, musicActive).commit();
    }
    public static Boolean getMusicIsPlaying(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(is_music_playing, false);
    }
    /**
     * Returns 0 until setNumberOfRemindersSent stores a count.
     */
    public static Integer getNumberOfRemindersSent(Context context) {
        return (PreferenceManager.getDefaultSharedPreferences(context).getInt(num_cep_reminders, 0));
    }
    public static void setNumberOfRemindersSent(Context context, int remindersSent) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt(num_cep_reminders, remindersSent).commit();
    }
    /**
     * Reads a literal key that no setter in this class writes; the result is false when unset.
     */
    public static Boolean getCurrentAppRequiresAlternateVolume(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("current_app_alt_volume", false);
    }
    public static boolean getLaunchAppBeforeVolumeIntent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(launch_app_before_volume_intent, false);
    }
    /**
     * False when unset. The on-screen entry for this key is enabled only on API 18 or later with
     * notification access.
     */
    public static Boolean getAutoSwitchToNewApp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(auto_switch_to_detected_app, false);
    }

    public static boolean getUseMusicBossWatchAppDisplay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(use_music_boss_watch_app_display, true);
    }
    /**
     * Defaults to true. Turning it off sends a message to the watch from
     * onSharedPreferenceChanged, because the fragment listens on this key.
     */
    public static Boolean getUseDynamicPlayPause(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(dynamic_play_pause_button, true);
    }

    public static void setUseDynamicPlayPause(Context context, Boolean value) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(dynamic_play_pause_button, value).apply();
    }

    /**
     * Converts the stored boolean to an int: true, or no stored value, gives 1, and false gives 0.
     */
    public static int getUseFlashWatch(Context context) {
        boolean flash = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(flash_watch_on_z, true);
        return (flash == false) ? 0 : 1;
    }
    /**
     * Instance-only helper used by setEnabledDisabledStates, which calls it to force the flag off
     * when the pack is owned; it writes with commit.
     */
    private void setUseFlashWatch(Context context, Boolean value) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(flash_watch_on_z, value).commit();
    }
    public static void setCurrentAppRequiresUseRemoteController(Context context, Boolean useRemoteController) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(current_app_requires_remote_controller, useRemoteController).apply();
    }
    public static boolean getCurrentAppRequiresUseRemoteController(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(current_app_requires_remote_controller, false);
    }
    /**
     * True by default. The Dismiss button of the remote-control dialog sets it to false.
     */
    public static boolean getRemindRemoteControlDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(remind_remote_control_required, true);
    }
    public static void setRemindRemoteControlDisabled(Context context, Boolean use) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(remind_remote_control_required, use).apply();
    }

    public static void setAutoSwitchToNewApp(Context context, boolean isChecked) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(auto_switch_to_detected_app, isChecked).apply();
    }
    public static void setUserWatchVersionString(Context context, String string) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putString(user_watch_app_string, string).commit();
    }
    /**
     * Returns DEFAULT_USER_WATCH_V_STRING when nothing has been stored.
     */
    public static String getUserWatchVersionString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(user_watch_app_string, DEFAULT_USER_WATCH_V_STRING);
    }
    /**
     * Defaults to true when unset.
     */
    public static Boolean getCurrentAppRequiresWakeForRemote(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(current_app_requires_wake_for_remote, true);
    }
    public static void setCurrentAppRequiresWakeForRemote(Context context, Boolean wake) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(current_app_requires_wake_for_remote, wake).apply();
    }
    /**
     * Integer play state, 0 when unset. The setter below stores it with commit.
     */
    public static int getLastIsMediaPlayingState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(is_music_active_for_playstate_int, 0);
    }

    public static void setLastIsMediaPlayingState(Context context, int state) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt(is_music_active_for_playstate_int, state).commit();
    }
    /**
     * Each press-action getter parses a stored digit string to an index into its actions array,
     * with a default of 0.
     */
    public static Integer getDefaultUpDoublePressAction(Context context) {
        return (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(default_up_double_press, "0" )));
    }
    public static Integer getDefaultDownDoublePressAction(Context context) {
        return (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(default_down_double_press, "0" )));
    }
    public static Integer getDefaultUpTriplePressAction(Context context) {
        return (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(default_up_triple_press, "0" )));
    }
    public static Integer getDefaultDownTriplePressAction(Context context) {
        return (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(default_down_triple_press, "0" )));
    }

    /**
     * Parsed as an int and widened to long. The "10" default gives 10, which the summary shows as
     * seconds.
     */
    public static long getPandoraFlashTime(Context context) {
        return (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(pandora_flash_time, "10" )));
    }

    public static Boolean getPandoraReturnMbAfterPlay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pandora_return_mb_after_play, false);
    }
    public static void setWatchAppVersionCode(Context context, Integer version) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt( watch_app_current_version_code, version).commit();
    }
    /**
     * Returns -1 when no code has been saved, which tells that case apart from a stored 0.
     */
    public static int getSavedWatchAppVersionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(watch_app_current_version_code, -1);
    }
    public static void setCurrentAppDisplayMediaProgress(Context context, Boolean displayMediaProgress) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(current_app_display_media_progress, displayMediaProgress).apply();
    }
    /**
     * Each of these per-app flags defaults to false when unset; the matching setters write with
     * apply.
     */
    public static Boolean getCurrentAppDisplayMediaProgress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(current_app_display_media_progress, false);
    }
    public static void setCurrentAppSimulatePosition(Context context, Boolean syncProgressOnResume) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(current_app_simulate_position, syncProgressOnResume).apply();
    }
    public static Boolean getCurrentAppSimulatePosition(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(current_app_simulate_position, false);
    }
    public static void setCurrentAppCaptureLockScreenMediaData(Context context, Boolean captureLockScreenMediaData) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(current_app_capture_lock_screen_media_data, captureLockScreenMediaData).apply();
    }
    public static Boolean getCurrentAppCaptureLockScreenMediaData(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(current_app_capture_lock_screen_media_data, false);
    }

    /**
     * Defaults to true when unset.
     */
    public static boolean getAutoSwitchToMaps(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(auto_switch_to_maps, true);
    }
    /**
     * The key is taken from a string resource, so the XML preference and this getter must use the
     * same resource.
     */
    public static boolean getLaunchWhenMediaStarts(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_launch_when_media_starts), false);
    }
    /**
     * These per-app keys live in MBConstants. Chromecast and play/pause use apply, while the
     * rating flag uses commit.
     */
    public static void setCurrentAppAutoConnectToChromecast(Context context, Boolean autoConnect) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(MBConstants.current_app_auto_connect_to_chromecast, autoConnect).apply();
    }
    public static Boolean getCurrentAppAutoConnectToChromecast(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(MBConstants.current_app_auto_connect_to_chromecast, false);
    }
    public static void setCurrentAppSeparatePlayPause(Context context, Boolean separate) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(MBConstants.current_app_separate_play_pause, separate).apply();
    }
    public static Boolean getCurrentAppSeparatePlayPause(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(MBConstants.current_app_separate_play_pause, false);
    }
    public static void setCurrentAppSupportsRating(Context context, Boolean supportsRating) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(MBConstants.current_app_supports_rating, supportsRating).commit();
    }
    public static Boolean getCurrentAppSupportsRating(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(MBConstants.current_app_supports_rating, false);
    }
    /**
     * Defaults to true, and its key also comes from a string resource.
     */
    public static boolean getRemindAndroidVersionSpecialFeatures(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.remind_android_special_feature_key), true);
    }
    public static void setRemindAndroidVersionSpecialFeatures(Context context, Boolean remind) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
            .putBoolean(context.getResources().getString(R.string.remind_android_special_feature_key), remind).apply();
    }
    /**
     * Both getters read resource-named keys; album art defaults to on and debug messages default
     * to off.
     */
    public static boolean getSendArt(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_send_album_art), true);
    }
    public static boolean getShowDebuggMessages(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_show_debugging_messages), false);
    }
    /**
     * The "144" default applies when the key is unset, and 90 is returned only if parsing or the
     * lookup throws. For example, a stored "64" gives 64, and a stored "abc" gives 90.
     */
    public static int getArtSize(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int size = 90;
        try {
            size = Integer.parseInt(mSharedPreferences.getString(context.getResources().getString(R.string.key_album_art_size), "144"));
        } catch (Exception e) {}
        return size;
    }

    public static void setPreJBMR2PTColor(Context context, Integer color) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putInt(MBConstants.pre_jb_mr_2_color, color).commit();
    }
    /**
     * Returns the literal default when no color has been stored; the setter writes with commit.
     */
    public static Integer getPreJBMR2PTColor(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getInt(MBConstants.pre_jb_mr_2_color, 0x00FFFFFF );
    }

    /**
     * Parsed from the ListPreference string, with a default of 0 when unset. This matches the "0"
     * default used when building its summary.
     */
    public static Integer getCloseWhenMediaPausedOption(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(mSharedPreferences.getString(context.getResources().getString(R.string.key_close_when_media_paused_option), "0"));
    }
    public static void setNetflixSpecialControls(Context context, Boolean use) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(context.getResources().getString(R.string.key_netflix_special_controls), use).apply();
    }
    public static Boolean getNetflixSpecialControls(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(context.getResources().getString(R.string.key_netflix_special_controls), false);
    }

    public static void setPlatformKey(Context context, Integer key) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putInt(context.getResources().getString(R.string.key_watch_platform_key), key).apply();
    }
    /**
     * Returns 0 when unset; the key comes from a string resource.
     */
    public static Integer getPlatformKey(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getInt(context.getResources().getString(R.string.key_watch_platform_key), 0);
    }

    /**
     * Stores the UUID's string form; passing a null UUID throws here.
     */
    public static void setUUIDOfCurrentApp(Context context, UUID mUUID) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putString(context.getResources().getString(R.string.uuid_of_current_app), mUUID.toString()).apply();
    }

    /**
     * Parses the stored string back into a UUID and falls back to MUSIC_BOSS_APP_UUID when nothing
     * is stored. A malformed stored string makes UUID.fromString throw IllegalArgumentException.
     */
    public static UUID getUUIDOfCurrentApp(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return UUID.fromString(mSharedPreferences.getString
                (context.getResources().getString(R.string.uuid_of_current_app), PebbleWatchappReceiver.MUSIC_BOSS_APP_UUID.toString()));
    }

    /**
     * Takes a key supplied by the caller, so these accessors can store per-app flags under any
     * name. The caller chooses the default on read, and writes use commit.
     */
    public static void setArtOnlyAppCustomization(Context context, String key, boolean isChecked) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putBoolean(key, isChecked).commit();
    }
    public static Boolean getArtOnlyAppCustomization(Context context, String key, Boolean defaultValue) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (mSharedPreferences.getBoolean(key, defaultValue));
    }

    /**
     * Integer counterpart of the caller-keyed flag accessors, also written with commit.
     */
    public static void setArtOnlyAppCustomizationInt(Context context, String key, Integer value) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt(key, value).commit();
    }
    public static Integer getArtOnlyAppCustomizationInt(Context context, String key, Integer defaultValue) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (mSharedPreferences.getInt(key, defaultValue));
    }

    /**
     * Uses a literal key, which the getter below must match exactly; the getter returns false when
     * unset.
     */
    public static void setUserHasMusicTimePremium(Context context, Boolean hasMTPremium) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean("user_has_music_time_premium", hasMTPremium).commit();
    }
    public static Boolean getUserHasMusicTimePremium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("user_has_music_time_premium", false);
    }
    public static void setAutoLaunchSportsApp(Context context, Boolean autoLaunch) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit()
                .putBoolean(context.getResources().getString(R.string.key_auto_launch_sports_app), autoLaunch).apply();
    }
    /**
     * Defaults to true when unset.
     */
    public static Boolean getAutoLaunchSportsApp(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean( context.getResources().getString(R.string.key_auto_launch_sports_app), true);
    }
}
