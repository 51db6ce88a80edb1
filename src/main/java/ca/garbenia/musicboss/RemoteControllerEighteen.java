/*
 * Delivers one media key to the active player through the RemoteMetadataProvider fetched from
 * MainService, waking the screen first when the current app's settings ask for it. The command
 * runs in a runnable posted on the calling thread's Handler, one second later when waking and at
 * once otherwise. The runnable tries the raw key code first, falls back to the matching
 * MediaCommand, then releases the lock it captured.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand;

public class RemoteControllerEighteen {
	private static final String TAG = "RemoteControllerEighteen";
	
	/**
	 * Shared by all calls and read by the runnable only when it runs, so a later call can replace
	 * the provider an earlier queued command uses.
	 */
	static RemoteMetadataProvider mProvider = null;
	static PowerManager.WakeLock wl;
	
	public static void sendRemoteControlCommand(Context context, final int keyCode){
		Handler mHandler = new Handler();

		final Boolean screenOn = MyPreferenceFragment.getCurrentAppRequiresWakeForRemote(context);
		
		
		// If the provider can't be fetched, the method returns before taking a wake lock, so no
		// lock is left held.
		try {
			mProvider = MainService.getRemoteMediaProvider();
		} catch (Exception e) {
			Log.e(TAG, "Couldn't get remote metadata provider."); 
			return;
		}
		
		if(screenOn){
			PowerManager pm = (PowerManager) context .getSystemService(Context.POWER_SERVICE);
			// These flags turn the screen on at full brightness; the lock has no timeout, so only
			// the runnable releases it.
			wl = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"TAG");
			wl.acquire();
		}
		// Each command releases the lock it took, even when a later command takes another.
		final PowerManager.WakeLock heldLock = wl;
		 Runnable commandRunnable = new Runnable (){
			 @Override
				public void run() {
					if(mProvider!=null){
						// Key codes other than these five send nothing, but the lock is still
						// released.
						switch (keyCode)
						{
						 case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD :
							 // A false result from the key-code form triggers the enum form.
							 if(	 !mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) ){
								 mProvider.sendMediaCommand(MediaCommand.FAST_FORWARD); 
							 }
							 break;
			             case KeyEvent.KEYCODE_MEDIA_REWIND :
			            	 if(!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_REWIND) ){
			            		 mProvider.sendMediaCommand(MediaCommand.REWIND); 
							 }
			            	 break;
			             case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			            	 if(!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) ){
			            		 mProvider.sendMediaCommand(MediaCommand.PLAY_PAUSE);
							 }
			            	 break;
			             case KeyEvent.KEYCODE_MEDIA_NEXT:
			            	 if(!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_NEXT) ){
			            		 mProvider.sendMediaCommand(MediaCommand.NEXT);
							 }
			            	 break;
			             case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			            	 if(!mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_PREVIOUS) ){
			            		 mProvider.sendMediaCommand(MediaCommand.PREVIOUS);
							 }
			            	 break;
						}

					}

					if(screenOn){
						if(heldLock.isHeld()){
							heldLock.release();
						}
					}
				}//End Run
		 };
			if(screenOn){
			mHandler.postDelayed(commandRunnable, 1000);
		}else{
			mHandler.post(commandRunnable);
		}
	}
}
