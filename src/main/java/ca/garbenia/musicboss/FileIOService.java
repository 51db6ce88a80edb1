/*
 * Keeps the user's chosen media apps (PInfo) and customization profiles as Java-serialized lists
 * in the app's private files, copies them to and from a MusicBoss/Backup folder on external
 * storage, and stores an app icon and album art as PNG data. Every app lookup here calls
 * loadUserAppListFromFile again, which reads the file and fills null fields with defaults, so the
 * saved file is the only shared state and list order is what index-based lookups use. Album art
 * moves through saveBitmapToSDCard, then encodeCurrentAlbumArtPNG, then getEncodedPNGImageBytes,
 * each reading the file the step before wrote. Restores from the backup folder read through
 * openBackupInputStream, which limits which classes may be deserialized. The remaining helpers
 * reduce colours to four levels per channel, size and crop bitmaps, and launch installed apps.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.jabistudio.androidjhlabs.filter.DiffusionFilter;
import com.jabistudio.androidjhlabs.filter.ScaleFilter;
import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Several methods cast the result of readObject to a typed list; this class-level suppression
 * covers those unchecked casts.
 */
@SuppressWarnings("unchecked")
public class FileIOService
{
	protected static final String BACK_BUTTON_CATAPULT_BUNDLE = "back_button_catapult_bundle";
	protected static final String SDK2_WATCH_APP = "music_boss_4_1.pbw";
	/**
	 * Private file holding one serialized byte[] of PNG data, written by savePreferredAppIcon and
	 * read by loadPreferredAppIcon.
	 */
	protected static final String SAVED_APP_ICON = "saveduserappicon";
	/**
	 * Dithered, cropped output of encodeCurrentAlbumArtPNG in the data directory, read back by
	 * getEncodedPNGImageBytes.
	 */
	private static final String ENCODED_ALBUM_ART_PNG = "encodedAlbumArt.png";
	protected static final String SAVED_CUSTOMIZATION_LIST = "savedusercustomizationlist";
	/**
	 * Private file holding one serialized ArrayList<PInfo>; its order defines the indexes used by
	 * launchAppWithIndex and getPackageFromIndex.
	 */
	protected static final String SAVED_APP_LIST = "saveduserapplist";
	protected static final java.lang.String SD_CARD_SAVED_APPS = "sd_card_saved_apps";
	protected static final java.lang.String SD_CARD_SAVED_CUSTOMIZATIONS = "sd_card_saved_customizations";
	/**
	 * Square album art PNG in the data directory, written by saveBitmapToSDCard and read by
	 * encodeCurrentAlbumArtPNG and getArtFromDataFolder.
	 */
	private static final String SAVED_ALBUM_ART_PNG = "savedAlbumArt.png";
	protected static final String TAG = "FileIOService";

	/**	
	 * Loads the saved list of apps, adding default values to null app entries
	 * @param con
	 * @param caller
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<PInfo> loadUserAppListFromFile( Context con, String caller )
	{
		boolean somethingChanged = false;
		ArrayList<PInfo> userApps = new ArrayList<>();

		// Any failure (no file yet, unreadable or incompatible data) is only printed, so the
		// caller gets an empty list rather than an exception.
		try
		{
			FileInputStream fis = con.openFileInput(SAVED_APP_LIST);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				userApps = (ArrayList<PInfo>) ois.readObject();
			} finally {
				fis.close();
			}
		} catch ( Exception e )
		{
			e.printStackTrace();
		}
		Log.d(TAG, "Loading User Selected Apps from File by: " + caller);
		PreferenceManager.getDefaultSharedPreferences(con);

		// Entries saved by code that lacked newer fields deserialize with those fields null; each
		// null is replaced with a default so callers can unbox the Booleans without a null check.
		for(int i = 0; i < userApps.size(); i++) {

			if ( userApps.get(i).getDisableNextPreviousCommands() == null ) {
				userApps.get(i).setDisableNextPreviousCommands(false);
				somethingChanged = true;
			}
			if ( userApps.get(i).getReplaceNextPrevWFfwRwd() == null ) {
				userApps.get(i).setReplaceNextPrevWFfwRwd(false);
				somethingChanged = true;
			}
			if ( userApps.get(i).getEmulateHWVolume() == null ) {
				userApps.get(i).setEmulateHWVolume(false);
				somethingChanged = true;
			} 
			if ( userApps.get(i).useUserSelectedCustomization() == null ) {
				userApps.get(i).setUseUserSelectedCustomization(false);
				somethingChanged = true;
			}
			if ( userApps.get(i).getUseRemoteController() == null ) {
				userApps.get(i).setUseRemoteController(false);
				somethingChanged = true;
			}
			if ( userApps.get(i).getWatchAppCustomization() == null ) {
				userApps.get(i).setWatchAppCustomization(new Customization());
				somethingChanged = true;
			}
			if( userApps.get(i).getDisplayMediaProgress() == null ) {
				userApps.get(i).setDisplayMediaProgress(false);
				somethingChanged = true;
			}
			if ( userApps.get(i).getCaptureLockScreenMediaData() == null ) {
				userApps.get(i).setCaptureLockScreenMediaData(false);
				somethingChanged = true;
			}
			// For this field and several below, the default depends on the package: a few
			// hard-coded package names get true, every other package gets false.
			if ( userApps.get(i).getSimulateCurrentPosition() == null ) {
				if( userApps.get(i).getPackageName().equals("com.ad60.songza") || userApps.get(i).getPackageName().equals("com.pandora.android") || userApps.get(i).getPackageName().equals("com.rdio.android.ui")) {
					userApps.get(i).setSimulateCurrentPosition(true);
				} else {
					userApps.get(i).setSimulateCurrentPosition(false);
				}
				somethingChanged = true;
			}
			if ( userApps.get(i).getRequiresAltMediaMethod() == null ) {
				if( userApps.get(i).getPackageName().equals("com.ad60.songza")) {
					userApps.get(i).setRequiresAltMediaMethod(true);
				} else {
					userApps.get(i).setRequiresAltMediaMethod(false);
				}
				somethingChanged = true;
			}
			if ( userApps.get(i).getUseNotificationTrackDataMethod() == null ) {
				
					String pkg = userApps.get(i).getPackageName();
					// Besides setting the entry's own default, this also sets the preference flag
					// when the currently responding app is one of the same four packages, so the
					// current app is flagged even when a different entry triggered the default.
					if( pkg.equals("com.audible.application") || pkg.equals("com.ad60.songza") || pkg.equals("com.spotify.mobile.android.ui") || pkg.equals("com.pandora.android") ) {
						userApps.get(i).setUseNotificationTrackDataMethod(true);
						// if the current app is one of these, set notification method so system knows where to get details
						String cApp = MyPreferenceFragment.getCurrentRespondingAppPackage(con);
						if( cApp.equals("com.audible.application") || cApp.equals("com.ad60.songza") || cApp.equals("com.spotify.mobile.android.ui") || cApp.equals("com.pandora.android") ) {
							MyPreferenceFragment.setCurrentAppRequiresNotificationTrackMethod(con, true);
						}
					} else {
						userApps.get(i).setUseNotificationTrackDataMethod(false);
					}
				somethingChanged = true;
			}
			if ( userApps.get(i).getRequiresWakeForRemote() == null ) {
				if( userApps.get(i).getPackageName().equals("com.google.android.youtube") ){
					userApps.get(i).setRequiresWakeForRemote(true);
				} else {
					userApps.get(i).setRequiresWakeForRemote(false);
				}
				somethingChanged = true;
			}
			// Two stored display names are shortened; the catch covers an entry whose name is
			// null, so one bad name does not stop the loop.
			try {
				String name = userApps.get(i).getAppName();
					if(name.equals("Google Play Music") ) {
						userApps.get(i).setAppName("Play Music");
						somethingChanged = true;
					} else if(name.equals("Google Play Movies & TV")) {
						userApps.get(i).setAppName("Play Movies & TV");
						somethingChanged = true;
					}
			} catch(Exception e) {
				Log.e(TAG, "Error setting alternate name");
			}
			if ( userApps.get(i).getAutoConnectToChromecast() == null ) {
				userApps.get(i).setAutoConnectToChromecast(false);
				somethingChanged = true;
			}
			if ( userApps.get(i).getSeparatePlayPause() == null ) {
				userApps.get(i).setSeparatePlayPause(false);
				somethingChanged = true;
			}
			if ( userApps.get(i).getSupportsRating() == null ) {
				if( userApps.get(i).getPackageName().equals("com.google.android.music") ){
					userApps.get(i).setSupportsRating(true);
				} else {
					userApps.get(i).setSupportsRating(false);
				}
				somethingChanged = true;
			}
			// The flag is never reset inside the loop, so once any default or rename has been
			// applied, the entry matching the current responding app is saved through
			// PreferredAppManager with its filled-in values.
			if ( somethingChanged && userApps.get(i).getPackageName().equals(MyPreferenceFragment.getCurrentRespondingAppPackage(con)) ) {
				PreferredAppManager.saveCurrentRespondingApp(userApps.get(i), con, "loadUserAppListFromFile");
			}
		}
		// Defaults live only in the returned list; the file changes only when a caller passes the
		// list to saveUserAppListToFile.
		return userApps;
	}

	/**
	 * Returns the first entry whose package equals packageName, or null when none matches or the
	 * list could not be loaded.
	 */
	public static PInfo getAppWithPackage( Context con, String packageName ) 
	{
		ArrayList<PInfo> a = FileIOService.loadUserAppListFromFile(con, "getAppWithPackage");
		PInfo appWithPackage = null;
		for(int i = 0; i < a.size(); i++) {
			if( a.get(i).getPackageName().equals(packageName)) {
				appWithPackage = a.get(i);
				break;
			}
		}
		return appWithPackage;
	}

	/**
	 * An empty list and any exception during the scan both give false, so false does not tell a
	 * missing app apart from a load failure.
	 */
	public static Boolean thisAppIsInList( Context con, String packageName ) 
	{
		ArrayList<PInfo> a = FileIOService.loadUserAppListFromFile(con, "thisAppIsInList");
		if( a.isEmpty() ) {
			return false;
		} else {
			try {
				for(int i = 0; i < a.size(); i++) {
					if( a.get(i).getPackageName().equals(packageName) ) {
						return true;
					}
				}
				return false;
			} catch ( Exception e ) {
				return false;
			}
		}
	}

	/**
	 * Replaces the whole file with the given list in MODE_PRIVATE; the saved order becomes the
	 * order that index-based lookups use.
	 */
	public static void saveUserAppListToFile( ArrayList<PInfo> output, Context con ) throws FileNotFoundException 
	{
		FileOutputStream os;
		try {
			os = con.openFileOutput(SAVED_APP_LIST, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(output);
            os.close();
		} catch(FileNotFoundException fnf){

		} catch (IOException e) {
			e.printStackTrace();
		}
				
		Log.d(TAG, "Saving User Selected Apps to File: " + SAVED_APP_LIST );
	}

	/**
	 * The Drawable is flattened through MainActivity.drawableToBitmap and saved at PNG quality
	 * 100; loadPreferredAppIcon expects exactly one byte[] object in this file.
	 */
	public static void savePreferredAppIcon( Drawable app, Context con )
	{
		FileOutputStream os;
		try {
			os = con.openFileOutput(FileIOService.SAVED_APP_ICON, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            // A Drawable cannot be serialized, so its picture is stored as PNG bytes.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MainActivity.drawableToBitmap(app).compress(Bitmap.CompressFormat.PNG, 100, png);
            oos.writeObject(png.toByteArray());
            os.close();
		} catch(FileNotFoundException fnf){

		} catch (IOException e) {
			e.printStackTrace();
		}
				
		Log.d(TAG, "Saving User App icon to file: " + SAVED_APP_ICON );		
	}

	/**
	 * Reads MusicBoss/Backup/<storage> under the external storage root; a missing folder is only
	 * logged, the open then fails inside the try, and the empty list is returned.
	 */
	public static ArrayList<PInfo> restoreAppListsFromSDCard( String storage, Context con )
	{
		ArrayList<PInfo> a = new ArrayList<PInfo>();
		if(Environment.getExternalStorageState() != null) {
            File filepath = Environment.getExternalStorageDirectory();
            File dir = new File(filepath, "MusicBoss/Backup/");
            try {
                if(!dir.exists()) {
                    Log.d(TAG, "No Such Directory Exists");
                }
                File file = new File(dir, storage);
                // Deserialize the apps
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    // Read through the class-filtering stream, so a file naming any other class
                    // throws InvalidClassException, which the catch turns into an empty list.
                    ObjectInputStream ois = openBackupInputStream(fileInputStream);
                    a = (ArrayList<PInfo>) ois.readObject();
                } finally {
                    fileInputStream.close();
                }
            } catch(Exception e) { 
                e.printStackTrace(); 
            }
        } else {
            //error ocurred
	        triggerToastMessage("WARNING: Restore failed, unmount external storage", con);
        }
		return a;
	}

	/**
	 * Same path and failure handling as restoreAppListsFromSDCard, but the stored object is cast
	 * to a list of Customization.
	 */
	public static ArrayList<Customization> restoreCustomizationListsFromSDCard( String storage, Context con )
	{
		ArrayList<Customization> a = new ArrayList<Customization>();
		if(Environment.getExternalStorageState() != null) {
            File filepath = Environment.getExternalStorageDirectory();
            File dir = new File(filepath, "MusicBoss/Backup/");
            try {
                if(!dir.exists()) {
                    Log.d(TAG, "No Such Directory Exists");
                }
                File file = new File(dir, storage);
                // Deserialize the customizations
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    ObjectInputStream ois = openBackupInputStream(fileInputStream);
                    a = (ArrayList<Customization>) ois.readObject();
                } finally {
                    fileInputStream.close();
                }
            } catch(Exception e) { 
                e.printStackTrace(); 
            }
        } else {
            //error ocurred
	        triggerToastMessage("WARNING: Restore failed, unmount external storage", con);
        }
		return a;
	}

	/**
	 * Overrides resolveClass so each class descriptor in the stream is checked by name before it
	 * is loaded; a rejected name throws InvalidClassException and stops the whole read.
	 */
	private static ObjectInputStream openBackupInputStream( InputStream in ) throws IOException
	{
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				boolean isArray = false;
				// Array descriptors start with one '[' per dimension; for example
				// "[Ljava.lang.String;" drops to "Ljava.lang.String;" and then to
				// "java.lang.String" in the next step.
				while (name.startsWith("[")) {
					name = name.substring(1);
					isArray = true;
				}
				if (isArray && name.startsWith("L") && name.endsWith(";")) {
					name = name.substring(1, name.length() - 1);
				}
				// A one-letter name left after stripping an array prefix is a primitive element
				// type, as in "[I" giving "I", and is allowed; every other name must pass
				// isBackupClassName.
				if (!(isArray && name.length() == 1) && !isBackupClassName(name)) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in backup file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Accepts names in this class's own package or below it, and names that sit directly in
	 * java.lang or java.util.
	 */
	private static boolean isBackupClassName( String name )
	{
		String own = FileIOService.class.getName();
		String ownPackage = own.substring(0, own.lastIndexOf('.') + 1);
		if (name.startsWith(ownPackage)) {
			return true;
		}
		for (String prefix : new String[] { "java.lang.", "java.util." }) {
			// The second test rejects nested packages: "java.util.ArrayList" passes, while
			// "java.util.concurrent.Foo" fails because another '.' follows the prefix.
			if (name.startsWith(prefix) && name.indexOf('.', prefix.length()) < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes on a new thread and reports back through toasts; apps is written when non-null,
	 * otherwise customizations, so a caller passes one list and null for the other.
	 */
	public static void saveListToSDCard( final String storage, final ArrayList<PInfo> apps, final ArrayList<Customization> customizations, final Context con ) 
	{
		// Created on the calling thread, so the toast Runnables run on that thread's Looper, not
		// on the worker thread; the caller must be on a thread that has a Looper.
		final Handler mHandler = new Handler();
		final Runnable messageRunnable = new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(con, "WARNING: Backup failed, unmount external storage", Toast.LENGTH_LONG);
				toast.show();				
			}};
			
		final Runnable successRunnable = new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(con, "Backup to SD Card complete", Toast.LENGTH_SHORT);
				toast.show();				
			}};
				
		Thread thread = new Thread() {
	    	@Override
	    	public void run() {
				if(Environment.getExternalStorageState() != null) {
					File filepath = Environment.getExternalStorageDirectory();
					File dir = new File(filepath, "MusicBoss/Backup/");
					try {
						if(!dir.exists()) {
							dir.mkdirs();
						}
						File file = new File(dir, storage);
						// Serialize the apps or customizations
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						try {
							ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
							// When both lists are null, the file gets only the stream header and
							// success is still reported.
							if( apps != null ) {
								objectOutputStream.writeObject( apps );
							} else if( customizations != null ){
								objectOutputStream.writeObject( customizations );
							}
							objectOutputStream.close();
						} finally {
							fileOutputStream.close();
						}
						mHandler.post(successRunnable);
					} catch(IOException io){ 
						io.getMessage();
						mHandler.post(messageRunnable);
					} catch(Exception e) {
						e.getMessage();
						mHandler.post(messageRunnable);
					}
				} else {
					mHandler.post(messageRunnable);
				}
	    	}
		};

		thread.start();
	}

	/**
	 * Decodes the byte[] written by savePreferredAppIcon; any read failure is printed and null is
	 * returned.
	 */
	public static Drawable loadPreferredAppIcon( Context con )
	{
		Drawable UserAppIcon = null;
	    try
	    {
	     FileInputStream fis = con.openFileInput(FileIOService.SAVED_APP_ICON);
	     ObjectInputStream ois = new ObjectInputStream(fis);
	     byte[] png = (byte[]) ois.readObject();
	     UserAppIcon = new BitmapDrawable(con.getResources(), BitmapFactory.decodeByteArray(png, 0, png.length));
	     ois.close();
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	    Log.d(TAG, "Loading User Selected Apps Icon: "+FileIOService.SAVED_APP_ICON );
	    return UserAppIcon;
	}

	/**
	 * Package lookup decides the answer: NameNotFoundException means false, and any other outcome
	 * of the lookup means true.
	 */
	public static boolean appInstalledOrNot( Context con, String packageName ) 
	{
	   	  PackageManager pm = con.getPackageManager();
	   	  boolean app_installed = false;
	   	  try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
	   	  }
	   	  catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
	   	  }
	   	  return app_installed;
	}	


	/**
	 * Mirrors the first part of loadUserAppListFromFile without default filling; a missing or
	 * unreadable file gives an empty list and an error log.
	 */
	public static ArrayList<Customization> loadUserCustomizationsFromFile( Context con ) 
	{
		ArrayList<Customization> customizations = new ArrayList<Customization>();
		try
		{
			FileInputStream fis = con.openFileInput(SAVED_CUSTOMIZATION_LIST);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				customizations = (ArrayList<Customization>) ois.readObject();
			} finally {
				fis.close();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "No customization list or couldn't find file");
		}
		Log.d(TAG, "Loading User Selected Apps from File: "+SAVED_APP_LIST );
		return customizations;	
	}

	/**
	 * Overwrites the customization file with the full list; errors are logged and not rethrown.
	 */
	public static void saveUserCustomizationsToFile( Context con, ArrayList<Customization> customizations )
	{
		FileOutputStream os;
		try {
			os = con.openFileOutput(SAVED_CUSTOMIZATION_LIST, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(customizations);
            os.close();
		} catch(FileNotFoundException fnf){
			
		} catch (IOException e) {
			Log.e(TAG, "Error saving customiztaion list to file");
		}
				
	}	


	/**
	 * Only index 1 gets the "User Selected: " prefix; for names [A, B, C] the result is [A, "User
	 * Selected: B", C].
	 */
	public static List<String> getEnhancedCustomizationListStringArray( Context con, ArrayList<Customization> customizations ) 
	{
		List<String> listArray = new ArrayList<String>();
		for(int i = 0; i < customizations.size(); i++)
		{
			if(i == 1)
			{
				listArray.add("User Selected: "+customizations.get(i).getName());
			} else
			{
				listArray.add(customizations.get(i).getName());
			}
		}
		return listArray;
	}

	public static List<String> getCustomizationListStringArray( Context con, ArrayList<Customization> customizations )
	{
		List<String> listArray = new ArrayList<String>();
		for(int i = 0; i < customizations.size(); i++) {
			listArray.add(customizations.get(i).getName());
		}
		return listArray;
	}

	public static List<String> getAppListString( Context con, ArrayList<PInfo> userApps )
	{
		List<String> listArray = new ArrayList<String>();
		for(int i = 0; i < userApps.size(); i++) {
			listArray.add(userApps.get(i).getAppName());
		}
		return listArray;
	}

	/**
	 * Turns on the user-selected customization for every saved app and gives each the same
	 * Customization c, then writes the list back.
	 */
	public static void setAllAppCustomizationProfileDefault(Context con, Customization c)
	{
		ArrayList<PInfo> a = FileIOService.loadUserAppListFromFile(con, "setAllAppCustomizationProfileDefault");
		for (int i = 0; i < a.size(); i++)
		{
			a.get(i).setUseUserSelectedCustomization(true);
			a.get(i).setWatchAppCustomization(c);
		}
		try
		{
			FileIOService.saveUserAppListToFile(a, con);
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, "Error saving saving app list to file setAllAppCustomizationProfileDefault");
		}
		
	}

	public static void triggerToastMessage( String m, Context con )
	{
	  	  Toast toast = Toast.makeText(con, m, Toast.LENGTH_SHORT);
	  	  toast.show();
	}

	/**
	 * appIndex is a position in the saved list order; an index at or past the end, or a package
	 * not installed, does nothing.
	 */
	public static void launchAppWithIndex( Context con, Integer appIndex )
	{
		ArrayList<PInfo> appsInstalledOnUsersPhone = FileIOService.loadUserAppListFromFile(con, "launchAppWithIndex");
		String packageToLaunch = null;
		if(appIndex < appsInstalledOnUsersPhone.size())
		{
			packageToLaunch = appsInstalledOnUsersPhone.get(appIndex).getPackageName();
		}
		if (packageToLaunch != null)
		{
			if( appInstalledOrNot( con, packageToLaunch ) )
			{
				try {
					con.startActivity(con.getPackageManager().getLaunchIntentForPackage(packageToLaunch));					
				} catch(Exception e) {
					Toast toast = Toast.makeText(con, "This app doesn't seem to want to open from Music Boss, please open it using your launcher", Toast.LENGTH_SHORT);
					toast.show();
					Log.d(TAG, "Launch app failed: "+e.toString());
				}
			} 
		}				
	}

	/**
	 * Shows "App not installed." when the package is missing; any launch exception is logged and
	 * answered with a toast.
	 */
	public static void checkIfInstalledAndLaunch( Context con, String packageToLaunch )
	{
		if (FileIOService.appInstalledOrNot(con, packageToLaunch)) 
		{
			try {
				Intent i = new Intent(con.getPackageManager().getLaunchIntentForPackage( packageToLaunch ));
				// FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a Context
				// that is not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				con.startActivity(i);
			} catch(Exception e) {
				Log.d(TAG, "Could not launch app: "+e.toString());				
				Toast toast = Toast.makeText(con, "This app doesn't seem to want to open from Music Boss, please open it using your launcher", Toast.LENGTH_SHORT);
				toast.show();
			}
		} else 
		{
			FileIOService.triggerToastMessage("App not installed.", con);
		}			
	}

	/**
	 * Compares the running platform's SDK_INT with desiredSdk; equal counts as high enough.
	 */
	public static Boolean isSDKHighEnough(int desiredSdk) 
	{
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= desiredSdk) {
		    return true;
		} else{
			return false;
		}
	}


	/**
	 * Joins app names with '/' and no trailing separator, so [X, Y, Z] gives "X/Y/Z" and an empty
	 * list gives "".
	 */
	public static String getAppListString( Context con ) 
	{
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(con, "getAppListString");		
	    StringBuilder appNameMenuString = new StringBuilder();
	    for(int i = 0; i < userApps.size(); i++)
	    {
	    	appNameMenuString.append(userApps.get(i).getAppName());
	    	if(i != userApps.size()-1)
	    	{
	    		appNameMenuString.append("/");
	    	}
	    }		    
	    return appNameMenuString.toString();
	}

	/**
	 * Unboxing is safe here only because loadUserAppListFromFile has already replaced null flags
	 * with false.
	 */
	public static Boolean getUserHasAppsWithMediaProgress(Context con) 
	{
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(con, "getUserHasAppsWithMediaProgress");		
	    for( int i = 0; i < userApps.size(); i++) {
	    	if( userApps.get(i).getDisplayMediaProgress()) {
	    		return true;
	    	}
	    }
	    return false;
	}

	/**
	 * Same pattern as getUserHasAppsWithMediaProgress, returning true on the first app with the
	 * auto-connect flag set.
	 */
	public static Boolean haveAppsWithAutoChromecastConnection(Context con) 
	{
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(con, "haveAppsWithAutoChromecastConnection");		
	    for( int i = 0; i < userApps.size(); i++) {
	    	if( userApps.get(i).getAutoConnectToChromecast() ) {
	    		return true;
	    	}
	    }
	    return false;
	}

	/**
	 * Saves the bitmap, cropped to a square, as a PNG in the app data folder.
	 * @param con
	 * @param sentBmp
	 * @throws Exception
	 */
	public static void saveBitmapToSDCard(Context con, Bitmap sentBmp) throws Exception
	{

		Bitmap bmp = cropBitmapToSquare(sentBmp);
		// The target is the package data directory from getDataDir, not external storage;
		// encodeCurrentAlbumArtPNG and getArtFromDataFolder read this file.
		File dir = new File(getDataDir(con));

		// create save files
		File file = new File(dir, SAVED_ALBUM_ART_PNG);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		//what kind of compression
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] bitmapdata = bos.toByteArray();
		
		//write the bytes in file
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		if(fos != null) {
			try {
				fos.write(bitmapdata);
				fos.flush();
				fos.close();
		    } 
	        catch (Exception e) 
			{
	        	
			}
		}
	}

	/**
	 * check if external storage is readable
	 * @return boolean
	 */
	public static boolean isSdReadable()
	{
		// Both a normal mount and a read-only mount count as readable; every other state gives
		// false.
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {

		    mExternalStorageAvailable = true;
		    Log.i("isSdReadable", "External storage card is readable.");
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    Log.i("isSdReadable", "External storage card is readable.");
		    mExternalStorageAvailable = true;
		} else {
		    mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}

	/**
	 * Returns the raw pixel bytes in the bitmap's own config, not an encoded image; the buffer is
	 * sized exactly to getByteCount so copyPixelsToBuffer fills it completely.
	 */
	public static byte[] bitmapToByteArray(Context con, Bitmap b)
	{
		int bytes = b.getByteCount();
		
		ByteBuffer buffer = ByteBuffer.allocate(bytes); //Create a new buffer
		b.copyPixelsToBuffer(buffer); //Move the byte data to the buffer
		
		byte[] array = buffer.array(); //Get the underlying array containing the data.
		return array;
	}

	/**
	 * Decodes the colormap.png asset; a failed open leaves the result null, which
	 * getPebbleColorList treats as an empty palette.
	 */
	private static Bitmap getColorPaletteBitmap(Context con) {
		AssetManager assetManager = con.getAssets();

		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open("colormap.png");
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			// handle exception
		}
		return bitmap;
	}
	/**
	 * Loads the list of colors from the palette asset to be used with Pebble
	 * 
	 * @return An ArrayList of Pebble Colors
	 */
	public static ArrayList<Integer> getPebbleColorList(Context context) {
		ArrayList<Integer> sList = new ArrayList<Integer>();
		Bitmap palette = getColorPaletteBitmap(context);
		if (palette != null) {
			// Columns are walked outer and rows inner, so a 2x2 palette yields pixels in the order
			// (0,0), (0,1), (1,0), (1,1).
			for (int w = 0; w < palette.getWidth(); w++) {
				for (int h = 0; h < palette.getHeight(); h++) {
					sList.add(palette.getPixel(w, h));
				}
			}
		}

		Log.i(TAG, "The list of colors contains: " + sList.size() + " colors");
		return sList;
	}

	/**
	 * Takes in a filename that is in the asset folder, creates a file with
	 * the asset data in it, places the file into the data folder, and then 
	 * returns the file to be loaded by the calling method.
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	private static File createFileFromAssetFileInputStream(Context context, String fileName, String dotPlusExtension) {
		// Copies an asset into the data directory once; later calls find the file and return it
		// without copying again.
		try {
			AssetManager am = context.getAssets();
			InputStream inputStream = am.open(fileName+dotPlusExtension);
			File f = null;
			try {
				f = new File(new File(getDataDir(context)), fileName+dotPlusExtension);	
			} catch (Exception e1) {
				e1.printStackTrace();
			}							

			if(!f.exists()) {
				OutputStream outputStream = new FileOutputStream(f);

				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) > 0){
					outputStream.write(buffer, 0, length);
				}

				outputStream.close();
				inputStream.close();								
			} else {
				Log.i(TAG, fileName+dotPlusExtension + " already existst in app data folder, returning path");
			}

			return f;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Return the path to the data folder
	 * 
	 * @return the file path to data folder location
	 */
	public static String getDataDir(Context context) throws Exception {
		// Returns the app's own data directory path through PackageManager; callers build file
		// paths under it.
		return context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
	}

	/**
	 * Returns the bytes of the encoded album art PNG in the data folder.
	 * 
	 * @param con
	 * @return
	 * @throws Exception
	 */
	public static byte[] getEncodedPNGImageBytes(Context con) throws Exception {
		// get the path to converted image
		File dir = new File(getDataDir(con));
		// Reads the file that encodeCurrentAlbumArtPNG writes, so that method must have run first
		// for there to be bytes to send.
		File convertedImageFile = new File(dir, ENCODED_ALBUM_ART_PNG);

		byte[] albumArtBytes = null;

		if (convertedImageFile == null) {
		} else {
			// get byte data for watch app image
			InputStream newFileInputStream = null;
			try {
				newFileInputStream = new FileInputStream(convertedImageFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			albumArtBytes = new byte[0];
			try {
				// IOUtils reads the stream to its end into one array, and closeQuietly then closes
				// it without throwing.
				albumArtBytes = IOUtils.toByteArray(newFileInputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(newFileInputStream);
			}

		}

		return albumArtBytes;
	}

	/**
	 * Converts given bitmap to a bitmap that the pebble can use, reducing
	 * each colour channel to 2 bits (6-bit colour).
	 * 
	 * @param bmp - Image to be converted for Pebble
	 * @return
	 */
	public static Bitmap bitmapToPebbleColourImage(Bitmap bmp) {
		// A mutable ARGB_8888 copy is the output, so setPixel works even when the source bitmap is
		// immutable or uses another config.
		Bitmap newImage = bmp.copy(Bitmap.Config.ARGB_8888, true);

		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				int currentColour = bmp.getPixel(x, y);
				int red = Color.red(currentColour);
				int green = Color.green(currentColour);
				int blue = Color.blue(currentColour);

				// Normal conversion
				int newRed = ConvertTo6Bit(red);
				int newGreen = ConvertTo6Bit(green);
				int newBlue = ConvertTo6Bit(blue);

				// Alpha is forced to 255, so transparency in the source is dropped; for example
				// (100, 200, 250) becomes (85, 170, 255).
				int newColourRGB = Color.argb(255, newRed, newGreen, newBlue);
				// Save the new colour at the current x,y point
				newImage.setPixel(x, y, newColourRGB);
			}
		}

		return newImage;
	}

	/**
	 * Converts the given value to a Android 6-bit Colour Value
	 * 
	 * @param value  Value to be converted
	 * 
	 * @return The converted value, for Android 6-bit Colour
	 */
	public static int ConvertTo6Bit(int value) {
		// Maps 0–42 to 0, 43–128 to 85, 129–212 to 170 and 213–255 to 255, giving four levels,
		// which is 2 bits per channel.
		if (value < 43)
			return 0; // 00000000
		else if (value < 129)
			return 85; // 01010101
		else if (value < 213)
			return 170; // 10101010
		else
			return 255; // 11111111
	}

	/**
	 * Determines whether a given colour is a dark colour or not.
	 * 
	 * @param colour Colour to be checked
	 * 
	 * @return true if the colour is dark, false if the colour is light
	 */
	public static boolean isColorDark(int colour) {

		// Uses the 0.299/0.587/0.114 luma weights; mid-grey 128 gives a darkness of about 0.498
		// and counts as light, while 127 gives about 0.502 and counts as dark.
		double darkness = 1 - (0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour)) / 255;
		if (darkness < 0.5) {
			return false; // It's a light color
		} else {
			return true; // It's a dark color
		}
	}

	/**
	 * Encodes the current art that's on the player to PNG
	 * 
	 * @param con
	 * @param targetWidth
	 * @param targetHeight
	 * @throws Exception
	 */
	public static void encodeCurrentAlbumArtPNG(Context con, int targetWidth, int targetHeight) throws Exception {
		String tag = "PngE";

		Log.d(tag, "Loading image to be converted");
		File path = new File(getDataDir(con));
		// Get the current file for the saved artwork, make sure to save the image as png
		String infile = path.getAbsolutePath() + File.separator + SAVED_ALBUM_ART_PNG;
		Log.i("IMAGESEND", "Getting saved bitmap: " + infile);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image size into options, so the sample size can be
		// chosen before any pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(infile, options);

		// Downsampling against MBConstants.ART_DIMENSIONS keeps large saved art from being fully
		// decoded in memory before the filters run.
		options.inSampleSize = calculateInSampleSize(options, MBConstants.ART_DIMENSIONS, MBConstants.ART_DIMENSIONS);
		options.inJustDecodeBounds = false;

		Bitmap b = BitmapFactory.decodeFile(infile, options);

		Log.d(tag, "Loading Running filters");
		int[] ba = AndroidUtils.bitmapToIntArray(b);
		int scaledDimension = 0;
		// Scales to a square whose side is the larger target dimension, so the crop below only
		// trims the longer axis.
		if (targetWidth > targetHeight) {
		    scaledDimension = targetWidth;
		} else {
		    scaledDimension = targetHeight;
		}

		ScaleFilter sf = new ScaleFilter(scaledDimension, scaledDimension);
		int[] sa = sf.filter(ba, b.getWidth(), b.getHeight());
		DiffusionFilter df = new DiffusionFilter();
		df.setColorDither(true);
		// The diffusion filter dithers with four levels per channel and with colour dithering, and
		// it works on the already scaled square array.
		df.setLevels(4);
		int[] baf = df.filter(sa, scaledDimension, scaledDimension);
		Bitmap c = null;
		// Centre-crops the square to the target; for a 144x168 target the square is 168x168 and
		// the crop starts at x = (168 - 144) / 2 = 12.
		if (targetWidth > targetHeight) {
		    Bitmap mBitmap = Bitmap.createBitmap(baf, targetWidth, targetWidth, Bitmap.Config.ARGB_8888);
		    c = Bitmap.createBitmap(mBitmap, 0, (targetWidth - targetHeight) / 2, targetWidth, targetHeight);
		} else {
		    Bitmap mBitmap = Bitmap.createBitmap(baf, targetHeight, targetHeight, Bitmap.Config.ARGB_8888);
		    c = Bitmap.createBitmap(mBitmap, (targetHeight - targetWidth) / 2, 0, targetWidth, targetHeight);
		}

		Log.d(tag, "Encoding");
		// The cropped bitmap is turned into PNG bytes in memory by PngEncoder before being written
		// out.
		PngEncoder pe = new PngEncoder(c, false, 0, 9);
		byte[] pngBytes = pe.pngEncode();

		Log.d(tag, "Encoding done");
		// Overwrites the encoded file each time; getEncodedPNGImageBytes reads it back.
		FileOutputStream out = new FileOutputStream(path.getAbsolutePath() + File.separator + ENCODED_ALBUM_ART_PNG);
		out.write(pngBytes, 0, pngBytes.length);
		out.close();

		Log.d(tag, "File write done");
	}

	/**
	 * Calculates a suitable inSampleSize for the BitmapFactory Options
	 * 
	 * @param options The BitmapFactory Options Object
	 * @param reqWidth The requested screen width
	 * @param reqHeight The requested screen height
	 * @return The calculated inSampleSize for the BitmapFactory Options
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Doubles the sample size while both halved dimensions still exceed the request; for
		// 1000x1000 and a request of 144, 500/1 and 500/2 pass, 500/4 = 125 does not, so 4 is
		// returned.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
				inSampleSize *= 2;
			}
		}
	return inSampleSize;
	}

    /**
     * Scales down the given bitmap by a preset size
     * 
     * 
     * @param realImage The bitmap to be scaled down
     * @param maxImageSize The size that the image will be scaled down to
     * @param filter Flag to determine if Bilinear filter should be used
     * @return The new scaled down Bitmap
     */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
		Bitmap bitmap = null;
		try {
			// The smaller ratio keeps the aspect ratio: 400x200 with a maximum of 100 gives 0.25
			// and 100x50; images smaller than the maximum are enlarged. Any exception returns
			// null.
			float ratio = Math.min(maxImageSize / realImage.getWidth(),
					maxImageSize / realImage.getHeight());
			int width = Math.round(ratio * realImage.getWidth());
			int height = Math.round(ratio * realImage.getHeight());
			bitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
		} catch (Exception ex) {
		}
		return bitmap;
	}

	public static Bitmap cropBitmapToSquare(Bitmap sentBitmap) {
		try {
			// Takes the centred square with side equal to the shorter edge; a 300x200 bitmap
			// starts at x = 150 - 100 = 50 and becomes 200x200. A square bitmap, or any exception,
			// returns the input unchanged.
			if (sentBitmap.getHeight() != sentBitmap.getWidth()) {
				Bitmap dstBmp;
				if (sentBitmap.getWidth() >= sentBitmap.getHeight()) {
					dstBmp = Bitmap.createBitmap(
							sentBitmap,
							sentBitmap.getWidth() / 2 - sentBitmap.getHeight() / 2,
							0,
							sentBitmap.getHeight(),
							sentBitmap.getHeight()
							);
				} else {
					dstBmp = Bitmap.createBitmap(
							sentBitmap,
							0,
							sentBitmap.getHeight() / 2 - sentBitmap.getWidth() / 2,
							sentBitmap.getWidth(),
							sentBitmap.getWidth()
							);
				}
				sentBitmap = dstBmp;
			}
		} catch(Exception ex) {
			// leave bitmap unmodified
		}
		return sentBitmap;
	}

	/**
	 * Loads the saved album art from past or current song.
	 * 
	 * @param con
	 * @return The saved bitmap or null if art not found. 
	 * @throws Exception
	 */
	public static Bitmap getArtFromDataFolder(Context con) throws Exception {
		File path = new File(getDataDir(con));
		File file = new File(path, SAVED_ALBUM_ART_PNG);
		Bitmap thumbnail = null;

		if (file != null) {
			// Tries the data directory first; when decoding there fails, the same file name under
			// the app's files directory is tried, and null means neither held decodable art.
			thumbnail = BitmapFactory.decodeFile(file.getPath());

			if (thumbnail == null) {
				try
				{
					File filePath = con.getFileStreamPath(SAVED_ALBUM_ART_PNG);
					FileInputStream fi = new FileInputStream(filePath);
					thumbnail = BitmapFactory.decodeStream(fi);
					fi.close();
				} catch (Exception ex)
				{
					Log.e("getImageFromDownloadFolder() on internal storage", ex.getMessage());
				}
			}
		}

		return thumbnail;
	}

	/**
	 * Return the colour converted to a Pebble 6-Bit Colour.
	 * 
	 * @param nonPebbleColor  The non-Pebble Colour to be converted
	 * 
	 * @return The Pebble Colour, converted from non-Pebble Colour
	 */
	public static int getPebbleColor(int nonPebbleColor) {
		// Converts the given colour into 6-Bit
		int currentColour = nonPebbleColor;
		int red = Color.red(currentColour);
		int green = Color.green(currentColour);
		int blue = Color.blue(currentColour);

		// Normal conversion
		int newRed = ConvertTo6Bit(red);
		int newGreen = ConvertTo6Bit(green);
		int newBlue = ConvertTo6Bit(blue);

		// Applies the same per-channel quantising as bitmapToPebbleColourImage to a single colour,
		// with alpha forced to 255.
		int pebbleColor = Color.argb(255, newRed, newGreen, newBlue);

		return pebbleColor;
	}

	public static String getPackageFromText( Context con, String newText )
	{
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(con, "getPackageFromText");		
	    String packageName = null;
	    for(int i = 0; i < userApps.size(); i++)
	    {
	    	// Each app name is lowercased with spaces removed ("Play Music" becomes "playmusic")
	    	// but newText is used as given, so it must already be lowercase and spaceless to
	    	// match; the first match in list order wins.
	    	if(newText.contains(userApps.get(i).getAppName().toLowerCase().replace(" ", "")))
	    	{
	    		packageName = userApps.get(i).getPackageName();
	    		break;
	    	}
	    }
	    return packageName;
	}

	public static String getPackageFromIndex(Context con, Integer accessorIndex)
	{
		ArrayList<PInfo> userApps = FileIOService.loadUserAppListFromFile(con, "getPackageFromIndex");		
	    String packageName = null;
		// Returns null for an index at or past the end of the saved list.
		if(accessorIndex.intValue() < userApps.size())
		{
			packageName = userApps.get(accessorIndex.intValue()).getPackageName();
		}
	    return packageName;
	}
}
