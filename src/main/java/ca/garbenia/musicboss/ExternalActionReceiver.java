/*
 * Handles broadcast intents from other apps, plugins and the system, and turns each recognised
 * action into a watch app launch or close, an app switch, a volume update, a media command or a
 * reply broadcast. onReceive drops intents without an action, records a usage metric for most
 * actions, and loads the default SharedPreferences into a static field that the per-action
 * preference checks read. Most handlers delegate to PebbleKit or other classes in the package;
 * taskerCloseAction serves both the close-watchapp action and the plugin bundle's close flag.
 */
package ca.garbenia.musicboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ExternalActionReceiver extends BroadcastReceiver {

	private static final String TAG = "ExternalIntentReceiver";
	/**
	 * Reassigned on every onReceive before any branch reads it, so it holds the most recently
	 * loaded preferences.
	 */
	static SharedPreferences mSharedPreferences;
	
	/**
	 * Action strings matched with equals in onReceive, so senders must use exactly this spelling
	 * and case.
	 */
	protected static String launchWatchAppAction = "ca.garbenia.musicboss.LAUNCH_MB_WATCHAPP";
	protected static String closeWatchAppAction = "ca.garbenia.musicboss.CLOSE_MB_WATCHAPP";
	protected static String changeApp = "ca.garbenia.musicboss.MB_CHANGE_APP";
	protected static String launchGlance = "ca.garbenia.musicboss.MB_LAUNCH_GLANCE";
	protected static String requestCurrentApp = "ca.garbenia.musicboss.REQUEST_CURRENT_APP";
	protected static String requestAppList = "ca.garbenia.musicboss.REQUEST_APP_LIST";
	
	protected static String sendAppList = "ca.garbenia.musicboss.MB_APP_LIST";
	
	private static String catapultPackage = "com.matthewtole.android.catapult";
	
	private static String taskerPlugin = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		
		// A null action, or any exception while reading it, ends handling with nothing done.
		try {
			action = intent.getAction();

			if (action == null) {
				return;
			}
			
		} catch (Exception e) {
			return;
		}
		    
		// Send shared analytics about what kind of coolness people care about
		if (!action.equals(Intent.ACTION_SCREEN_ON) && !action.equals(Intent.ACTION_SCREEN_OFF)){
			// Screen on and off broadcasts are left out of the metrics; every other action,
			// unrecognised ones included, is recorded with the action string as the label.
			MainActivity.collectUsageMetric(context,
				MBConstants.tasker_category,
				MBConstants.tasker_action,
				action);
		}
			
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);	
		
		if (action.equals(launchWatchAppAction)) {
			// Each gated branch reads its preference with a default of true, so the action runs
			// until the user turns it off; the glance and app list branches have no such check.
			if (mSharedPreferences.getBoolean(
					"accept_launch_watchap", true)) {
				Log.d(TAG,
						"Received Launch Watch App External Intent");
				PebbleKit.startAppOnPebble(context,
						MyPreferenceFragment.getUUIDOfCurrentApp(context));
			}
		} else if (action.equals(closeWatchAppAction)) {
			if (mSharedPreferences.getBoolean(
					"accept_close_watchapp", true)) {
				Log.d(TAG,
						"Received Close Watch App External Intent");
				
				// Send tasker specific logic
				taskerCloseAction(context);
				
			}
		} else if (action.equals(changeApp)) {

			if (mSharedPreferences.getBoolean(
					"accept_change_app_action", true)) {
				
				// A missing app_name extra gives null, which is logged but skips the switch.
				String appPackage = intent.getStringExtra("app_name");
				
				Log.d(TAG,
						"Received App Change External Intent with app_name: " + appPackage);
				
				if (appPackage != null){
					PreferredAppManager.switchToAppWithPackage(appPackage, context); 
				}
								
			}
		} else if (action.equals(launchGlance)){
			PebbleKit.startAppOnPebble(context, MBConstants.GLANCE_UUID);
			
		} else if (action.equals(requestCurrentApp)){

			if (mSharedPreferences.getBoolean(
					"request_current_app", true)) {
				PreferredAppManager.broadcastCurrentApp(context);
			}
			
		} else if (action.equals(requestAppList)){

			// The list is sent only when the receiving package is installed, and setPackage limits
			// delivery of the reply to that one package.
			if (FileIOService.appInstalledOrNot(context, catapultPackage)){
				
				// Load up local app list
				ArrayList<PInfo> userAppList = FileIOService.loadUserAppListFromFile(context, "action.equals(requestAppList)");
				
				// Only package names go into the reply, in the saved list's order; an empty saved
				// list still sends an empty app_list extra.
				ArrayList<String> appList = new ArrayList<String>();
				for (int i = 0; i < userAppList.size(); i++){
					appList.add(userAppList.get(i).getPackageName());
				}
				
				Intent i  = new Intent(sendAppList);
				i.putExtra("app_list", appList);
				i.setPackage(catapultPackage);
				context.sendBroadcast(i);
			}
						
		} else if (action.equals("com.squallydoc.retune.intent.volume_changed")){

			// -1 marks a missing volume extra. byteValue keeps only the low 8 bits, so 300 arrives
			// as 44, while 0 to 127 pass unchanged.
			Integer volume = intent.getIntExtra("volume", -1);
			
			Log.d(TAG,
					"Received Retune Volume Changed: " + volume);
			if (volume != -1){
				VolumeService.sendVolumeUpdateToPebble(context, true, volume.byteValue());
				VolumeService.watchAppVolumeUpdate(context, true, volume.byteValue(), false);				
			}
			
		} else if (action.equals(taskerPlugin)){

			// Get the bundle
			Bundle b = intent.getBundleExtra(MBConstants.TASKER_BUNDLE);
			if (b == null) {
				return;
			}
			
			// Bundle.getInt returns 0 for a missing key, so 0 is what means "not set" for both ids
			// below; getString returns null for a missing key.
			Integer id = b.getInt(MBConstants.TASKER_CUSTOMIZATION_ID);
			String packageName= b.getString(MBConstants.TASKER_CHOOSE_APP);
			String launch = b.getString(MBConstants.TASKER_LAUNCH_WA);
			String close  = b.getString(MBConstants.TASKER_CLOSE_WA);
			
			Integer defaultCustId  = b.getInt(MBConstants.TASKER_DEFAULT_CUSTOMIZATION_ID);
			
			Log.d(TAG, "Set Cust Id: " + String.valueOf(id) + "/Choose App: " + packageName  + "/Launch: "+  launch + "/Close: " + close + "/Default Cust ID: " + String.valueOf(defaultCustId));
		
			if (id != null)
				if (id != 0){
					PebbleDisplayManager.setCustomizationById(context, id);
					Log.d(TAG, "Setting customization with id: " + id.toString());
				}

			if (packageName != null){
				PreferredAppManager.switchToAppWithPackage(packageName, context);
				Log.d(TAG, "Changing to app: " + packageName);
			}
			
			// The launch and close flags count only when their value equals the key constant
			// itself. The steps run in this fixed order, so the launch reads the current app's
			// UUID after any app switch made by the same bundle.
			if (launch != null)
				if (launch.equals(MBConstants.TASKER_LAUNCH_WA)){
					PebbleKit.startAppOnPebble(context, MyPreferenceFragment.getUUIDOfCurrentApp(context));
					Log.d(TAG, "Launching Watch App");

				}
			
			if (close != null)
				if (close.equals(MBConstants.TASKER_CLOSE_WA)){
					taskerCloseAction(context);
				}

			if (defaultCustId != null)
				if (defaultCustId != 0){
					PreferredAppManager.updatedCurrentCustomization (context, defaultCustId);
					Log.d(TAG, "Setting DEFAULT CUST TO ID: " + defaultCustId.toString());
				}
			
		} else if (action.equals("ca.garbenia.musicboss.AUTO_SWITCH_APP")){

			String packageName = null;
			
			try {
				packageName = intent.getStringExtra("packageName");
			} catch (Exception e){
				Log.e(TAG,"Couldn't get package from NLService app switch broadcast");
			}
			
			if (packageName != null){
				PreferredAppManager.switchToAppWithPackage(packageName, context);
			}
			
		} else if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF)){
			
			try {
				// The metadata refresh runs only when isSDKHighEnough passes for JELLY_BEAN_MR2
				// and fails for KITKAT; on other versions screen events are received and ignored.
				if (FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
					if (!FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.KITKAT)){
							Log.i(TAG, "Screen OFF/ON Refreshing: " + action);
							MainService.refreshRemoteMetadataProvider(context);
					}
			} catch (Exception e) {
				Log.e(TAG, "Error doing screen on or off action");
			}
			
		} else if (action.equals("ca.garbenia.musicboss.MEDIA_COMMAND")){
			
			try {
			// -99 marks a missing command extra; any other integer goes to MediaCommandManager as
			// is.
			int cmd  = intent.getIntExtra("command", -99);
			if (cmd != -99)
				MediaCommandManager.mediaCommand(context, cmd);
			} catch (Exception e) {
				Log.e(TAG, "Error extracting command from external command intent");
			}

		}
		
	}
	

	
	/**
	 * Carries out the user's chosen close behaviour from getTaskerCloseOption: 0 closes the
	 * current watch app, 1 to 3 each start a fixed watch app by UUID instead, and any other value
	 * does nothing.
	 */
	public static void taskerCloseAction(Context cont) {
		
		int option = MyPreferenceFragment.getTaskerCloseOption(cont);
		
		if (option == 0){
			PebbleKit.closeAppOnPebble(
					cont,
					MyPreferenceFragment
							.getUUIDOfCurrentApp(cont));
		} else if (option == 1){
			PebbleKit.startAppOnPebble(cont, MBConstants.GLANCE_UUID);
		} else if (option == 2){
			PebbleKit.startAppOnPebble(cont, MBConstants.PEBBLE_TASKER_UUID);
		} else if (option == 3){
			PebbleKit.startAppOnPebble(cont, MBConstants.CANVAS_UUID);
		}
		
	}
		
	public void triggerToastMessage(Context context, String m) {
		Toast toast = Toast.makeText(context, m, Toast.LENGTH_SHORT);
		toast.show();
	}
	
    /**
     * Logs the action, then each extra as [key=value]; the extras lines appear only when the
     * intent has extras.
     */
    public static void dumpIntent(Intent i){
        
    	Log.d(TAG, "INTENT ACTION: " + i.getAction());
    	Log.d(TAG, "Dumping Intent Extras...\n");
    	
        Bundle bundle = i.getExtras();
        if (bundle != null) {
          Set<String> keys = bundle.keySet();
          Iterator<String> it = keys.iterator();
          Log.e(TAG,"Dumping Intent start");

          while (it.hasNext()) {
            String key = it.next();
            Log.e(TAG,"[" + key + "=" + bundle.get(key)+"]");
          }

          Log.e(TAG,"Dumping Intent end");
        }
    }
	
	
}
