/*
 * Delivers one media key through the RemoteMetadataProvider from getInstance, waking the screen
 * first when the current app's settings ask for it. It acquires the remote controls, then posts a
 * runnable on the calling thread's Handler, one second later when waking and at once otherwise.
 * The runnable tries the MediaCommand first, falls back to the raw key code, drops the remote
 * controls and releases its wake lock.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.woodblockwithoutco.remotemetadataprovider.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.MediaCommand;

public class RemoteControllerPreEighteen {

	static PowerManager.WakeLock wl;
	
	public static void sendRemoteControlCommand(Context context, final int keyCode){
		Handler mHandler = new Handler();

		final Boolean screenOn = MyPreferenceFragment.getCurrentAppRequiresWakeForRemote(context);
		final RemoteMetadataProvider mProvider = RemoteMetadataProvider.getInstance(context);

		if(screenOn){
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// ON_AFTER_RELEASE resets the user activity timer when the lock is released, so the
			// screen stays lit a little longer afterwards.
			wl = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE,
					"TAG");
			wl.acquire();
		}
		// Each command releases the lock it took, even when a later command takes another.
		final PowerManager.WakeLock heldLock = wl;

		final Runnable commandRunnable = new Runnable (){
				@Override
				public void run() {
					// The order is the reverse of RemoteControllerEighteen: the enum first, and
					// the key code only if the enum returns false; unknown key codes send nothing.
					switch (keyCode)
					{
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD :
						if( !mProvider.sendMediaCommand(MediaCommand.FAST_FORWARD) ){
							mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD); 
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_REWIND :
						if( !mProvider.sendMediaCommand(MediaCommand.REWIND) ){
							mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_REWIND); 
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						if(!mProvider.sendMediaCommand(MediaCommand.PLAY_PAUSE) ){
							mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						if(!mProvider.sendMediaCommand(MediaCommand.NEXT) ){
							mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_NEXT);
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						if(!mProvider.sendMediaCommand(MediaCommand.PREVIOUS) ){
							mProvider.sendMediaCommand(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
						}
						break;
					}
					// Runs after any key code, handled or not, so the controls taken before
					// posting are handed back.
					mProvider.dropRemoteControls(false);
					if(screenOn){
						if(heldLock.isHeld()){
							heldLock.release();
						}
					}
				}//End Run
		 };
		 // Taken before posting, so the controls are held through the one-second wait when waking.
		 mProvider.acquireRemoteControls();
		 if(screenOn){
			mHandler.postDelayed(commandRunnable, 1000);
		}else{
			mHandler.post(commandRunnable);
		}
	}
}
