/*
 * Keeps track of which app in the user's saved app list is the current one, and spreads a change
 * of that app to stored preferences, the watch display and other components. Every switch, whether
 * by index, by package or by cycling, loads the list through FileIOService and then calls
 * updatePreferredApp. That method rewrites the preferred flags, saves the list, copies the app's
 * settings into default shared preferences through saveCurrentRespondingApp, sends broadcasts and
 * schedules delayed follow-ups. The class also tracks which saved watch customization is current,
 * chosen by position or by id.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the app the user has currently selected and the display of context information for that app
 * 
 */
public class PreferredAppManager{

	private static final String TAG = "PreferredAppManager";

	/**
	 * Updates the user selected app
	 * @param context
	 * @param newPreferredAppPosition
	 */
	protected static void updatePreferredApp(final Context context, final int newPreferredAppPosition, final ArrayList<PInfo> userApps){
		MyPreferenceFragment.getCurrentRespondingAppPackage(context);
		final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Reapplies the watch screen customization, and is posted only when the customization
		// add-on has been bought.
		final Runnable changeCustProfileRunnable = new Runnable (){
		 	@Override
		 	public void run() {
		 		PebbleDisplayManager.initializeWatchScreenCustomization(context);
	       }
		};
		// Pushes the current play state and track progress to the watch; the final 4000 is passed
		// straight through to PebbleDisplayManager.
		final Runnable currentTrackProgressRunnable = new Runnable(){
				 	@Override
				 	public void run(){
				 		PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(context, PebbleDisplayManager.getCurrentPlayState(context, false), false, 4000);
				 }
			 };
		 
		// Reads the chosen app from userApps when it runs, not when it is built, so the list must
		// still hold that app at this index after the delay.
		final Runnable sendAppChangeToNLServiceRunnable = new Runnable(){
				 	@Override
				 	public void run(){
				 		broadcastAppChangeToNLService(context, userApps.get(newPreferredAppPosition).getPackageName());
				 	}
		};
		
		// An out-of-range position throws here, before any flag, file or preference has changed.
		final PInfo info = userApps.get(newPreferredAppPosition);
		// The Handler binds to the calling thread's Looper, so this method must run on a thread
		// that has one, and the delayed runnables later run on that same thread.
		Handler mHandler = new Handler();

		// Exactly one entry ends up preferred: with three apps and position 1, the flags become
		// false, true, false.
		userApps.get(newPreferredAppPosition).setPreferredStatus(true);

		for (int i = 0; i < userApps.size(); i++){
			if(i!=newPreferredAppPosition){
				userApps.get(i).setPreferredStatus(false);
			}
		}

		// If saving throws FileNotFoundException, the stack trace is printed and the rest of the
		// switch still runs.
		try {
			FileIOService.saveUserAppListToFile(userApps, context);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Preferences are written before any broadcast below, so the auto-connect check that
		// follows reads the new app's setting rather than the old one.
		saveCurrentRespondingApp(userApps.get(newPreferredAppPosition), context, "updatePreferredApp");
		
		final Intent i=new Intent();
		i.setAction("ca.garbenia.musicboss.UPDATE_PREFERRED_APP_DISPLAY");
		context.sendBroadcast(i);

		
		final Intent chromcastIntent=new Intent();
		chromcastIntent.setAction("ca.garbenia.musicboss.CONNECT_TO_DEFAULT_CHROMECAST");
		// This reads the flag that saveCurrentRespondingApp has just stored for the new app.
		if(MyPreferenceFragment.getCurrentAppAutoConnectToChromecast(context)){//Send Command to try and automatically connect to a chromecast
				context.sendBroadcast(chromcastIntent);
		}
		// When unset, pebble_update and clear_metadata default to true and broadcast_app_change
		// defaults to false.
		if(mSharedPreferences.getBoolean("pebble_update", true)){
			PebbleDisplayManager.updatePebbleDisplay(context, "Current App", userApps.get(newPreferredAppPosition).getAppName(), "", mSharedPreferences);
		}
		if(mSharedPreferences.getBoolean("clear_metadata", true)){
			MediaCommandManager.saveCurrentSongMetaData("", "", "", mSharedPreferences);
		}
		// Sent on every switch with empty strings, whatever the preferences above say.
		PebbleDisplayManager.sendMediaInfoToWatchApp(context, true, "", "", "");
		if(mSharedPreferences.getBoolean("broadcast_app_change", false)){
			broadcastCurrentApp(context);
		}
		// Follow-ups are staggered on the handler: the customization after 1500 ms (add-on owners
		// only), the notification check after 2500 ms and the track progress after 4000 ms.
		if(MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(context)){
			mHandler.removeCallbacks(changeCustProfileRunnable);
			mHandler.postDelayed(changeCustProfileRunnable, 1500);
		}
		mHandler.removeCallbacks(sendAppChangeToNLServiceRunnable);
		mHandler.postDelayed(sendAppChangeToNLServiceRunnable, 2500);
		
		mHandler.postDelayed(currentTrackProgressRunnable, 4000);

	}
		
	
	/**
	 * Asks the notification service to check for a notification representing the player
	 * of the current app.
	 * @param context - App Context
	 * @param packageName - Package name of the new app
	 */
	public static void broadcastAppChangeToNLService(Context context, String packageName){
		// Nothing is sent unless FileIOService.isSDKHighEnough accepts JELLY_BEAN_MR2; setPackage
		// limits delivery to receivers in the ca.garbenia.musicboss package.
		if(FileIOService.isSDKHighEnough(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)){
			final Intent ni=new Intent();
			ni.setAction("ca.garbenia.musicboss.CHECK_FOR_CURRENT_APP_NOTIFICATION");
			ni.setPackage("ca.garbenia.musicboss");
			context.sendBroadcast(ni);
		}
	}
	
	
	/**
	 * Copies the given app's per-app settings into default shared preferences and
	 * MyPreferenceFragment, so other code can read the current app without loading the list. The
	 * caller string appears only in the log. SEND_RATING_SUPPORTED is broadcast only after the
	 * rating flag is stored.
	 */
	public static void saveCurrentRespondingApp(final PInfo appInfo, Context context, String caller){
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				
		// Each key gets its own edit and apply, so the writes are queued one by one rather than
		// committed together.
		mSharedPreferences.edit().putString("current_responding_app_package", appInfo.getPackageName()).apply();
		mSharedPreferences.edit().putString("current_responding_app_name", appInfo.getAppName()).apply();
		mSharedPreferences.edit().putBoolean("current_responding_app_alt_media", appInfo.getRequiresAltMediaMethod()).apply();
		mSharedPreferences.edit().putInt("current_responding_app_cust_profile", appInfo.getWatchAppCustomization().getId()).apply();
		mSharedPreferences.edit().putBoolean("current_responding_app_noti_data", appInfo.getUseNotificationTrackDataMethod()).apply();
		mSharedPreferences.edit().putBoolean("current_app_alt_volume", appInfo.getEmulateHWVolume()).apply();
		
		MyPreferenceFragment.setCurrentAppRequiresUseRemoteController(context, appInfo.getUseRemoteController());
		MyPreferenceFragment.setCurrentAppRequiresWakeForRemote(context, appInfo.getRequiresWakeForRemote());
		MyPreferenceFragment.setCurrentAppDisplayMediaProgress(context, appInfo.getDisplayMediaProgress());
		MyPreferenceFragment.setCurrentAppSimulatePosition(context, appInfo.getSimulateCurrentPosition());
		MyPreferenceFragment.setCurrentAppCaptureLockScreenMediaData(context, appInfo.getCaptureLockScreenMediaData());
		MyPreferenceFragment.setCurrentAppAutoConnectToChromecast(context, appInfo.getAutoConnectToChromecast());
		MyPreferenceFragment.setCurrentAppSeparatePlayPause(context, appInfo.getSeparatePlayPause());
		MyPreferenceFragment.setCurrentAppSupportsRating(context, appInfo.getSupportsRating());
		
		Log.i(TAG, "Broadcasting SEND_RATING_SUPPORTED initiated by: "+caller);
		final Intent ratingIntent = new Intent();
		ratingIntent.setAction("ca.garbenia.musicboss.SEND_RATING_SUPPORTED");
		context.sendBroadcast(ratingIntent);

	}
	
	
	/**
	 * 
	 * Get a list of all installed apps that are listening for media commands
	 * @param mPackageManager
	 * @param limitToCurrentUser
	 * @return A list of apps that are listening for media commands
	 */
	
	public static List<ResolveInfo> getMediaReceivers(PackageManager mPackageManager, boolean limitToCurrentUser, Context context) {
			// Returns each installed receiver that declares a filter for ACTION_MEDIA_BUTTON; the
			// flags ask for the matched filter and the receiver's intent filters in every
			// ResolveInfo.
			Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
			return mPackageManager
				        .queryBroadcastReceivers(mediaButton, PackageManager.GET_RESOLVED_FILTER | PackageManager.GET_INTENT_FILTERS);
	}
	/**
	 * Returns the app name from a given resolveinfo object and package manager
	 * @param resolveInfo
	 * @param packageManager
	 */
	public static String getAppName(ResolveInfo resolveInfo, PackageManager packageManager){
		// The label is taken from the owning application, not from the receiver component.
		return resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
	}
	
	/**
	 * Moves to the next app in saved order and wraps at the end; the current app is found by its
	 * stored name, not by its package.
	 */
	protected static void cyclePreferredApp(Context context, SharedPreferences mSharedPreferences){
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context, "cyclePreferredApp");
		Integer currentAppIndex = 0;
		Log.d(TAG, "Cycle Preferred App");
		// With zero or one app there is nothing to move to, so nothing changes.
		if(userApps.size()==1 || userApps.isEmpty()){
			//Don't cycle
		}else {
			for(int i = 0; i<userApps.size(); i++){
				if(userApps.get(i).getAppName().equals(mSharedPreferences.getString("current_responding_app_name", "bananas911"))){
					currentAppIndex = i;
					break;
				}
			}
			// With three apps and the current one at index 2, this gives 3, which wraps to 0; if
			// no name matches, the index stays 0 and the switch goes to index 1.
			currentAppIndex = currentAppIndex+1;
			if(currentAppIndex>=userApps.size()){
				currentAppIndex=0;//Go back to the first app
			}
			
			updatePreferredApp(context, currentAppIndex, userApps); 
		}		
	} 
	
	/**
	 * Gets the user selected app, or null if it is not in the user's app list
	 * @param context
	 */
	public static PInfo getUserSelectedApp(Context context){
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context, "getUserSelectedApp");

		// Matches on the stored package and returns the first match, or null when no entry's
		// package equals the stored one.
		Integer appIndex= null; 
		for(int i = 0; i<userApps.size(); i++){
			if(userApps.get(i).getPackageName().equals(mSharedPreferences.getString("current_responding_app_package", "No Package"))){
				appIndex = i;
				break;
			}
		}
		if (appIndex==null){
			return null;
		}else{
			return userApps.get(appIndex);
		}
	}
	
	
	/**
	 * Switches to the app in the user's app list with the given package
	 * @param context
	 */
	protected static void switchToAppWithPackage(String packageName, Context context){
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context, "switchToAppWithPackage");

		Integer appIndex= null; 
		// The first entry with an equal package wins; a package that is not in the list is only
		// logged.
		for(int i = 0; i<userApps.size(); i++){
			if(userApps.get(i).getPackageName().equals(packageName)){
				appIndex = i;
				break;
			}
		}
		if (appIndex!=null){
			Log.d(TAG, "Sending Update App Signale with package: "+packageName+" at index: "+appIndex.toString());
			updatePreferredApp(context, appIndex, userApps); 
		}else{
			Log.d(TAG, "DID NOT CHANGE APPS: "+packageName+"is not in the user's app list");
		}
	} 

	/**
	 * The extras carry the stored name and package, with fixed fallback text when either key is
	 * unset.
	 */
	protected static void broadcastCurrentApp(Context context){
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Intent i = new Intent(MBConstants.currentAppBroadcast);
		i.putExtra(MBConstants.currentAppBroadcastExtraName, mSharedPreferences.getString("current_responding_app_name", "No App Selected"));
		i.putExtra(MBConstants.currentAppBroadcastExtraPackage, mSharedPreferences.getString("current_responding_app_package", "No Package Saved"));
		context.sendBroadcast(i);
	}

	/**
	 * Makes the entry at newPosition the only current customization, saves the whole list and
	 * reapplies it on the watch; an out-of-range position throws before anything changes.
	 */
	public static void updatedCurrentCustomization(final Context context, int newPosition, ArrayList<Customization> customizations){

		customizations.get(newPosition).setisCurrentCustomization(true);
		for (int i = 0; i < customizations.size(); i++){
			if(i!=newPosition){
				customizations.get(i).setisCurrentCustomization(false);
			}
		}
		FileIOService.saveUserCustomizationsToFile(context, customizations);
		PebbleDisplayManager.initializeWatchScreenCustomization(context);
	}

	/**
	 * Returns the first entry flagged current; when none is flagged, it returns a new
	 * Customization instead of null, and that object is not saved.
	 */
	public static Customization getCurrentSelectedCustomization(Context context){
		ArrayList<Customization> customizations = FileIOService.loadUserCustomizationsFromFile(context);
		for (int i = 0; i < customizations.size(); i++){
			if(customizations.get(i).isCurrentCustomization()){
				return customizations.get(i);
			}
		}
		return new Customization();
	}

	
	/**
	 * Unlike the position overload, this selects by id and saves only if some entry matched;
	 * without a match, the flags cleared in memory are dropped. Every entry with an equal id is
	 * flagged, because the loop does not stop at the first.
	 */
	public static void updatedCurrentCustomization(final Context context, Integer id){
		ArrayList<Customization> customizations = FileIOService.loadUserCustomizationsFromFile(context);
		Boolean found = false;
		for (int i = 0; i < customizations.size(); i++){
			if(customizations.get(i).getId().equals(id)){
				found = true;
				customizations.get(i).setisCurrentCustomization(true);
			}else{
				customizations.get(i).setisCurrentCustomization(false);
			}
		}
		if(found){
			FileIOService.saveUserCustomizationsToFile(context, customizations);
			PebbleDisplayManager.initializeWatchScreenCustomization(context);
		}
	}

	public static void switchToAppWithIndex (Context context, Integer index){
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(context, "switchToAppWithIndex");
		// A null index, or one at or past the end of the list, leaves the current app unchanged.
		if(index!=null&&index<userApps.size()){
			updatePreferredApp(context, index, userApps);
		}
	}
}
