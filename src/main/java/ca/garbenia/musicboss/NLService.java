/*
 * Tracks whatever media player is active and relays its state to the watch-display and
 * main-service helpers, while also reacting to notifications from apps in the user's list. Player
 * data arrives on one of two paths: the KitKat RemoteController callbacks (onClientMetadataUpdate,
 * onClientPlaybackStateUpdate), or, on Lollipop and later, a MediaController.Callback that
 * onCreate's active-sessions listener attaches to the first active session. Both paths write the
 * same static fields (duration, position, play state, album art, metadata). The static command
 * methods read those fields to send keys, ratings and volume changes, so they have a controller to
 * act on only after onCreate has run. Posted notifications can trigger track-text extraction,
 * auto-switch broadcasts and cast-connect broadcasts, and they refresh the cached notification
 * array that activateAndroidAction searches.
 */
package ca.garbenia.musicboss;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.Rating;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Suppressed lint because the class calls KitKat and Lollipop APIs; each such use is guarded at
 * run time by FileIOService.isSDKHighEnough or sits inside a try.
 */
@SuppressLint("NewApi")
public class NLService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {
    /**
     * Key for the user rating in RemoteController metadata; setRating writes the rating under this
     * key.
     */
    public static int RATING_KEY_BY_USER = RemoteController.MetadataEditor.RATING_KEY_BY_USER;

    /**
     * Same key value as above; getCurrentSongRating reads the KitKat rating with it.
     */
    public static final int RATING_KEY_BY_USER_2 = RemoteController.MetadataEditor.RATING_KEY_BY_USER;
	/**
	 * Application context; it is assigned only in the KitKat branch of onCreate, and onDestroy
	 * uses it to unregister the RemoteController.
	 */
	private Context mContext;
	/**
	 * Baseline used to detect new artwork: incoming bitmaps are compared to it with sameAs, and
	 * setCurrentAlbumArt replaces it.
	 */
	private static Bitmap currentAlbumArt = null;
	private CheckForCurrentAppReceiver checkForCurrentAppReceiver; 
	/**
	 * Action that CheckForCurrentAppReceiver listens for; a broadcast with it makes the service
	 * re-read the active notifications for track data.
	 */
	private static final IntentFilter updateTrackInfoFilter = new IntentFilter("ca.garbenia.musicboss.CHECK_FOR_CURRENT_APP_NOTIFICATION");
	MediaSessionManager mMediaSessionManager = null;
	/**
	 * Static so that the static command methods (transport keys, volume, rating) can reach the
	 * controller the listener picked; null until a session is found.
	 */
	private static MediaController mMediaController = null;
	private MediaController.Callback mediaControllerCallback;
	private MediaSessionManager.OnActiveSessionsChangedListener activeSessionsListener;
	/**
	 * Snapshot of the active notifications, refreshed on post and removal; activateAndroidAction
	 * searches it instead of querying the listener again.
	 */
	private static StatusBarNotification[] currentSBNs;
	private static String TAG = "NLService";
	private static RemoteController mRemoteController = null;
	/**
	 * The player's metadata as last reported to the KitKat RemoteController.
	 */
	private static RemoteController.MetadataEditor mRemoteMetadata = null;
	/**
	 * Duration in milliseconds; setTrackDuration accepts only values above 0, so the last positive
	 * duration is kept.
	 */
	private static Long trackDuration = 0l; 
	/**
	 * Last reported position in milliseconds; getCurrentPositionSeconds falls back to it when the
	 * RemoteController has no estimate.
	 */
	private static Long currentPosition = 0l;
	/**
	 * Raw play state from whichever path reported last; comparing it to the incoming state is what
	 * limits watch updates to real state changes.
	 */
	private static int currentPlayState = 99;
	/**
	 * Title of the notification action to fire next for the special video controls;
	 * sendNetflixPlayPause flips it between "Play" and "Pause" after each send.
	 */
	static String currentNetflixPlayPause = "Play";
	static Bitmap currentNotificationLargeImage = null;
	/**
	 * Shared wake lock slot; each command captures its own reference before posting, so a later
	 * command that replaces this field does not change which lock the earlier one releases.
	 */
	static PowerManager.WakeLock wl;

	/**
	 * Registered in onCreate against updateTrackInfoFilter, so the action check in onReceive
	 * matches only that filter's one action.
	 */
	private class CheckForCurrentAppReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){
			if(intent.getAction().equals("ca.garbenia.musicboss.CHECK_FOR_CURRENT_APP_NOTIFICATION")){
				queryNotificationsForCurrentSong(context);
			}
		}
	}
	
	/**
	 * Sets up both player paths. The RemoteController is created with this service as its update
	 * listener. On Lollipop and later the session listener is registered with this service's own
	 * component name, which getActiveSessions and addOnActiveSessionsChangedListener need because
	 * access is granted through the notification listener.
	 */
	@Override
	public void onCreate(){
		super.onCreate();

		//Register our broadcast receiver, filter defined above
		checkForCurrentAppReceiver = new CheckForCurrentAppReceiver();
		registerReceiver(checkForCurrentAppReceiver,updateTrackInfoFilter);

		// Register the remote controller so that we can start pulling metadata
		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
			try{
				mContext = getApplicationContext();
				// Passing this as the listener routes RemoteController updates to the onClient*
				// overrides further down.
				mRemoteController = new RemoteController(mContext, this);
				AudioManager audioManager = (AudioManager)(mContext.getSystemService(Context.AUDIO_SERVICE));
				boolean registered = audioManager.registerRemoteController(mRemoteController);

				// Artwork size for the bitmaps later delivered in onClientMetadataUpdate; the call
				// follows registration and any failure is swallowed by the surrounding catch.
				mRemoteController.setArtworkConfiguration(MBConstants.ART_DIMENSIONS,MBConstants.ART_DIMENSIONS);

				if(registered){
					Log.i(TAG,"Remote Controller Registered");
				} else{
					Log.e(TAG,"Remote Controller NOT Registered");
				}
			} catch(Exception ex){
				Log.e(TAG,"Error creating remote controller");
			}
		} else{
			Log.e(TAG,"SDK not high enough, not instantiating RMC");
		}
		
		// Stays null if the package name is null; the session listener is then registered with a
		// null component.
		ComponentName thisCN = null;

		//Set up lollipop workaround to get media controller
		if(getApplication().getPackageName() != null){
			thisCN = new ComponentName(getApplication().getPackageName(),NLService.class.getName());
		}
		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP)){

			mMediaSessionManager = (MediaSessionManager)getSystemService(Context.MEDIA_SESSION_SERVICE);
			// Only seeds mMediaController so static commands have a target at once; the callback
			// that feeds play state and metadata is attached only inside the listener below.
			getCurrentMediaController();

			// Runs whenever the set of active sessions changes; only the first controller in the
			// list is followed, and the others are ignored.
			activeSessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener(){
				public void onActiveSessionsChanged(List<MediaController> controllers){
					if(controllers!= null){
						if(controllers.size()>0){
							if(controllers.get(0) != null){
								// Detaches the shared callback from the previous controller before
								// switching, so events from the old session stop updating the
								// static state.
								if(mMediaController != null && mediaControllerCallback != null){
									mMediaController.unregisterCallback(mediaControllerCallback);
								}
								mMediaController = controllers.get(0);
								if(mMediaController!=null){
									//Lookup the new current app to see if it matches the current RespondingApp
									try{
										PInfo thisApp = FileIOService.getAppWithPackage(getApplicationContext(), mMediaController.getPackageName());
										// An auto-switch is considered only when the new session's
										// package differs from the current responding app and
										// appears in the user's app list.
										if(!MyPreferenceFragment.getCurrentRespondingAppPackage(getApplicationContext()).equals(mMediaController.getPackageName())){
											if(FileIOService.thisAppIsInList(getApplication(), mMediaController.getPackageName())){
												// Either the global auto-switch preference or the
												// per-app auto-connect flag is enough to send the
												// switch broadcast.
												if(MyPreferenceFragment.getAutoSwitchToNewApp(getApplicationContext()) || (thisApp!= null && thisApp.getAutoConnectToChromecast())){
													if((mMediaController == null)){
														return;
													}
													// The switch itself happens in whatever receives
													// ca.garbenia.musicboss.AUTO_SWITCH_APP; this code
													// only names the package in the "packageName" extra.
													Intent sw = new Intent("ca.garbenia.musicboss.AUTO_SWITCH_APP");
													sw.putExtra("packageName", mMediaController.getPackageName());
													getApplicationContext().sendBroadcast(sw);
													
												} 
											}
										}
									} catch(Exception ex){
										// Any lookup failure is logged, and the callback is still
										// registered below.
										Log.e(TAG,"Error getting package name for media controller");
									}
									// The one callback moves to each controller that becomes
									// first, and it reads the static mMediaController, so it acts
									// on the current controller only.
									mMediaController.registerCallback(mediaControllerCallback = new MediaController.Callback( ){
										// Reports a duration only when it is positive and differs
										// from the stored one. For example, a change from 180000
										// to 215000 ms stores 215000 and tells MainService, while
										// a repeat of 215000 does nothing.
										public void onMetadataChanged(MediaMetadata metadata){
											super.onMetadataChanged(metadata);
											if((mMediaController==null) || (metadata==null)){
												return;
											} else{
												long mDuration = 0;
												try{
													mDuration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
												} catch(Exception ex){
													ex.printStackTrace();
												}
												if(mDuration != trackDuration && mDuration > 0){
													setTrackDuration(mDuration);
													Log.i(TAG,"Lollipop: Media Controller detected new Duration: " + String.valueOf(mDuration));
													MainService.reportNewMediaDuration(getBaseContext(), mDuration);
												}
											}
											// Runs even when metadata was null and the branch
											// above returned early; it re-reads the controller's
											// current metadata rather than using the argument.
											if(MyPreferenceFragment.getCurrentAppCaptureLockScreenMediaData(getBaseContext())){
												try{
													sendMediaMetadataUpdate(mMediaController.getMetadata());
												} catch(Exception ex){
												}
											}
										}

										// Mirrors onClientPlaybackStateUpdate for the Lollipop
										// path: watch updates fire only when the state differs
										// from currentPlayState, while position and state are
										// stored on every call.
										public void onPlaybackStateChanged(PlaybackState mediaState){
											super.onPlaybackStateChanged(mediaState);
						
											if(!(mediaState==null)){
												int mState = mediaState.getState();
												long mPosition = mediaState.getPosition();

												if(!(currentPlayState == mState)){
													// A negative position is treated as unknown, so
													// neither the stored position nor the progress
													// update is touched.
													if(mPosition >= 0){
														setCurrentPosition(mPosition);
														PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(getBaseContext(),getCurrentPlayState(mState), false, 0);
														Log.i(TAG,"onPlaybackStateChanged 5.0+ -----------: " + String.valueOf(mState));
													}
													
													currentPlayState = mState;
													
													// The raw session state is reduced to 0 (paused or
													// stopped) or 1 (playing) by the instance
													// getCurrentPlayState before it is sent.
													PebbleDisplayManager.sendPlayPauseStatusToWatchApp(getBaseContext(),true, getCurrentPlayState(mState));
													Log.i(TAG,"MediaController onPlaybackStateChanged sending state: " + String.valueOf(getCurrentPlayState(mState)));
													
													//Send startwatch intent if play state is playing
													if(mState == MBConstants.PLAYSTATE_PLAYING){
														// The watch app is launched only on a change into
														// the playing state and only when the
														// launch-on-media preference is set.
														if(MyPreferenceFragment.getLaunchWhenMediaStarts(getBaseContext())){
															PebbleDisplayManager.startWatchApp(getBaseContext());
														}
													}
												}
												// Stored again outside the change check so the value
												// is current even when no update was sent.
												currentPlayState = mState;
												if(mPosition >= 0){
													setCurrentPosition(mPosition);
												}
											}
										}
									});
								}
							}
						}
					}
				}
			};

			//Register our new listener
			mMediaSessionManager.addOnActiveSessionsChangedListener(activeSessionsListener, thisCN);
		}
	}
	
	/**
	 * Builds artist, track and album from session metadata and hands them to
	 * NotificationTextHandler. When the artist is null or empty, the album artist is used; the
	 * other fields can be passed on as null.
	 */
	private void sendMediaMetadataUpdate(MediaMetadata mMeta){
		String artist;
		String track;
		String album;
		if(mMeta != null){
			try{
				artist = mMeta.getString(MediaMetadata.METADATA_KEY_ARTIST);
				if(artist == null || artist.isEmpty() || artist.equals("")){
					artist = mMeta.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
				}
				track = mMeta.getString(MediaMetadata.METADATA_KEY_TITLE);
				album = mMeta.getString(MediaMetadata.METADATA_KEY_ALBUM);
				if(mMediaController!=null){
					Log.i(TAG,"MEDIACONTROLLERUPDATE: " + mMediaController.getPackageName() + " / "+ artist + "/" + track + "/" + album);
				}
				NotificationTextHandler.sendMediaDataUpdate(getBaseContext(),artist,track,album);
			} catch(Exception ex){
				Log.e("MEDIACONTROLLERUPDATE","Error getting info from MediaController)");
			} 
		}
	}
	
	/**
	 * Returns nothing; the result goes into the static mMediaController, which is left unchanged
	 * when no session is active or the query throws.
	 */
	private void getCurrentMediaController(){
		List<MediaController> mMediaControllers;
		try{
				mMediaControllers = mMediaSessionManager.getActiveSessions(new ComponentName(getApplication().getPackageName(), NLService.class.getName()));

				if(mMediaControllers!= null){
					if(mMediaControllers.size()>0){
						if(mMediaControllers.get(0) != null){
							mMediaController = mMediaControllers.get(0);
						}
					}
				}
				
			} catch(Exception ex){
				Log.e(TAG,"Error getting current media controller");
			} 
	}
	
	/**
	 * Prefers the session's own volume so remote playback is adjusted. The percentage is current
	 * over max times 100, truncated: 7 of 15 gives 46. Without a controller it adjusts the music
	 * stream and asks VolumeService for the percentage. Both outcomes are sent to the watch.
	 */
	public static void adjustLollipopVolume(Context context, int direction){
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int volume = 0;
		
		if(!(mMediaController==null)){
			try{
				mMediaController.adjustVolume(direction, AudioManager.FLAG_SHOW_UI);
				double curVol = mMediaController.getPlaybackInfo().getCurrentVolume();
				double max = mMediaController.getPlaybackInfo().getMaxVolume();
				volume = (int) ((curVol/max)*100);
				
			} catch(Exception ex){
				// Fallback when the session volume call fails; the music stream is adjusted
				// instead.
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
			}
		} else{
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
			volume = VolumeService.getCurrentVolumePercentageByte(context).byteValue();
		}

		VolumeService.watchAppVolumeUpdate(context,true,Byte.valueOf((byte) volume),true);
		VolumeService.sendVolumeUpdateToPebble(context, true,volume);
	 }
	
	/**
	 * Maps media key codes to the controller's transport methods; other key codes, or a null
	 * controller, do nothing.
	 */
	public static void lollipopTransportControls(int key){
			if(!(mMediaController == null)){
				switch(key){
				case KeyEvent.KEYCODE_MEDIA_PLAY: 			mMediaController.getTransportControls().play();
															break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:			mMediaController.getTransportControls().pause();
															break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:	mMediaController.getTransportControls().fastForward();
															break;	
				case KeyEvent.KEYCODE_MEDIA_REWIND:			mMediaController.getTransportControls().rewind();
															break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:			mMediaController.getTransportControls().skipToNext();
															break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:		mMediaController.getTransportControls().skipToPrevious();
															break;
				}
			}
	}
	
	/**
	 * Toggles thumb ratings: sending the rating the song already has clears it. For example, thumb
	 * up on a thumb-up song sends an unrated thumb rating, and thumb down on it sends thumb down.
	 * The new rating is then reported to the watch through MainService, even when nothing was set.
	 */
	public static void setRating(Context context,Rating sentRating){

		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP)){
			// Without a controller the method returns before the rating report at the end.
			if(mMediaController == null){
				return;
			}
			
			//Determine the rating result
			Rating r = sentRating;
			if((getCurrentSongRating().equals(MBConstants.RATED_THUMB_UP)) && sentRating.isThumbUp()){
				r = Rating.newUnratedRating(Rating.RATING_THUMB_UP_DOWN);
			} else if((getCurrentSongRating().equals(MBConstants.RATED_THUMB_DOWN)) && !sentRating.isThumbUp()){
				r = Rating.newUnratedRating(Rating.RATING_THUMB_UP_DOWN);
			}
			
			try{
				mMediaController.getTransportControls().setRating(r);
			
			} catch(Exception ex){
			Log.e(TAG,"Error setting Rating for current media controller");
			}
		} else if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
			try{
				// The KitKat path writes the rating as given, without the toggle applied on the
				// Lollipop path.
				mRemoteController.editMetadata().putObject(NLService.RATING_KEY_BY_USER, sentRating).apply();
			} catch(Exception ex){
				Log.e(TAG,"Error setting Rating for current RemoteController");
				ex.printStackTrace();
			}
		}
		Log.i("TAG","sendCurrentSongRating NLService");
		MainService.sendCurrentSongRating(context, true);
		
	}

	/**
	 * Reads the user rating from the session metadata, or from the last RemoteController metadata
	 * on KitKat, and maps it to NOT_RATED, RATED_THUMB_UP or RATED_THUMB_DOWN. Any other rating
	 * style, a missing rating or an exception gives NOT_RATED.
	 */
	public static Integer getCurrentSongRating(){
		Rating rating = null;

		if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP)){
			if(mMediaController == null){
				Log.e(TAG,"mMediaController null, sending not rated rating");
				return MBConstants.NOT_RATED;
			}
			try{
				// Throws when the controller has no metadata; the catch then leaves rating null,
				// which falls through to NOT_RATED.
				rating = mMediaController.getMetadata().getRating(MediaMetadata.METADATA_KEY_USER_RATING);

				if(rating == null){
					Log.i(TAG,"Song is NOT_RATED/NULL");
					return MBConstants.NOT_RATED;
				}
			} catch(Exception ex){
				Log.e(TAG,"Error getting Rating for current media controller");
			} 
		} else if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)){
			try{
				// Depends on onClientMetadataUpdate having stored mRemoteMetadata; while it is
				// null this throws and the catch leads to NOT_RATED.
				Object ratingObject = mRemoteMetadata.getObject(NLService.RATING_KEY_BY_USER_2, null);
				if(ratingObject == null){
					Log.e(TAG,"ratingObject from RemoteController is NULL");
					return MBConstants.NOT_RATED;
				} else{
					rating =(Rating) ratingObject;
				}
			} catch(Exception ex){
				Log.e(TAG,"Error setting Rating for current RemoteController");
				ex.printStackTrace();
			}
		} 
		
		Integer result;

		// Only thumb up/down ratings are understood; star or percentage ratings map to NOT_RATED.
		if((rating != null) && rating.getRatingStyle() == Rating.RATING_THUMB_UP_DOWN){
			if(!rating.isRated()){
				Log.i(TAG,"Song is NOT_RATED");
				result = MBConstants.NOT_RATED;
			} else{
				if(rating.isThumbUp()){
					Log.i(TAG,"Song is rated: THUMB_UP");
					result = MBConstants.RATED_THUMB_UP;
				} else{
					Log.i(TAG,"Song is rated: THUMB_DOWN");
					result = MBConstants.RATED_THUMB_DOWN;
				}
			}
		} else{
			Log.i(TAG,"Song is rated: NOT_RATED");
			result = MBConstants.NOT_RATED;
		}
		return result;
	}
	
	/**
	 * Sends the key as a full press (down then up) to the session. new Handler() binds to the
	 * caller's Looper, so the caller must run on a thread that has one. When the current app needs
	 * the screen awake, a full wake lock that wakes the device is taken and the command waits 1000
	 * ms, so the press reaches the app after the screen is on.
	 */
	public static void sendLollipopMediaControl(final Context context,final int keyCode){
		Handler mHandler = new Handler();
		Boolean screenOn = MyPreferenceFragment.getCurrentAppRequiresWakeForRemote(context);
		if(screenOn){
			PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
			wl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP |
	                PowerManager.FULL_WAKE_LOCK), "TAG");
			wl.acquire();
		}
		// Each command releases the lock it took, even when a later command takes another.
		final PowerManager.WakeLock heldLock = wl;
		
		Runnable commandRunnable = new Runnable(){
			public void run(){
				// The controller is read when the runnable runs, not when it is posted, so a
				// session switch during the delay redirects the key.
				if(!(mMediaController== null)){
					KeyEvent commandKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
					mMediaController.dispatchMediaButtonEvent(commandKeyEvent);
					KeyEvent commandKeyEvent2 = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
					mMediaController.dispatchMediaButtonEvent(commandKeyEvent2);
				} else{
					Log.e(TAG,"mMediaController is null");
					Toast.makeText(context,"mMediaController is NULL", Toast.LENGTH_SHORT).show();
				}
				// Releases only the lock this call captured, and only if it is still held.
				if(screenOn){
					if(heldLock.isHeld()){
						heldLock.release();
					}
				}
			}
		};
		
		if(screenOn){
			mHandler.postDelayed(commandRunnable, 1000L);
		} else{
			mHandler.post(commandRunnable);
		}
	}
	
	/**
	 * Tears down in reverse of onCreate. The null checks skip the Lollipop parts on older systems,
	 * and the try covers the case where mContext or the RemoteController was never set.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(checkForCurrentAppReceiver);
		if(activeSessionsListener != null){
			mMediaSessionManager.removeOnActiveSessionsChangedListener(activeSessionsListener);
		}
		if(mMediaController != null && mediaControllerCallback != null){
			mMediaController.unregisterCallback(mediaControllerCallback);
		}

		try{
			AudioManager audioManager = (AudioManager)(mContext.getSystemService(Context.AUDIO_SERVICE));
			audioManager.unregisterRemoteController(mRemoteController);
		} catch(Exception ex){
			Log.e(TAG,"Error unregisteringRemoteController");
		}
	}
	
	/**
	 * KitKat counterpart of sendLollipopMediaControl: the same wake-lock and 1000 ms delay rules,
	 * but the key press goes through the RemoteController.
	 */
	public static void sendMediaKeyEvent(Context context,int keycode){
		Handler mHandler = new Handler();
		Boolean screenOn = MyPreferenceFragment.getCurrentAppRequiresWakeForRemote(context);
		if(screenOn){
			PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
			wl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP |
	                PowerManager.FULL_WAKE_LOCK), "TAG");
			wl.acquire();
		}
		// Each command releases the lock it took, even when a later command takes another.
		final PowerManager.WakeLock heldLock = wl;
		// The key code is captured from the parameter, so it must not be reassigned in this
		// method.
		Runnable commandRunnable = new Runnable(){
			public void run(){
			if(!(mRemoteController== null)){
				KeyEvent commandKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
				mRemoteController.sendMediaKeyEvent(commandKeyEvent);		
				KeyEvent commandKeyEvent2 = new KeyEvent(KeyEvent.ACTION_UP, keycode);
				mRemoteController.sendMediaKeyEvent(commandKeyEvent2);
			} else{
				Log.e(TAG,"mRemoteController is null");
			}
				if(screenOn){
					 if(heldLock.isHeld()){
						 heldLock.release();
					 }
			  	}
			}
		};
		if(screenOn){
			mHandler.postDelayed(commandRunnable, 1000L);
		} else{
			mHandler.post(commandRunnable);
		}
	}

	/**
	 * Handles notifications only from packages in the user's list. The steps in order are track
	 * text from the responding app, auto-switch to another listed app, a cast-connect broadcast,
	 * artwork for the special video app, and a refresh of currentSBNs.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		PInfo thisApp = null;
		if(sbn != null){
			if(FileIOService.thisAppIsInList(getApplicationContext(), sbn.getPackageName())){
			
			thisApp = FileIOService.getAppWithPackage(getApplicationContext(), sbn.getPackageName());
			
			Log.i(TAG,"******Notification Posted: " + sbn.getPackageName() + " / ");
			
			Log.d(TAG,MyPreferenceFragment.getCurrentRespondingAppPackage(this) + " / " + sbn.getPackageName());
			//If track info should be pulled from lockscreen notifications
			if(MyPreferenceFragment.getCurrentRespondingAppPackage(this).equals(sbn.getPackageName())){
				// Notification text is parsed only when the current app is set to take track data
				// from notifications rather than from the session.
				if(MyPreferenceFragment.getCurrentAppRequiresNotificationTrackMethod(this)){
					Log.d(TAG,"About to check notification for track data");
					NotificationTextHandler.getTextAndSendUpdate(this,sbn.getNotification(),sbn.getPackageName());
				}
			}
			
			if(MyPreferenceFragment.getAutoSwitchToNewApp(getApplicationContext()) || (thisApp!= null && thisApp.getAutoConnectToChromecast())){
				if(FileIOService.thisAppIsInList(getApplicationContext(), sbn.getPackageName())){
					if(!sbn.getPackageName().equals(MyPreferenceFragment.getCurrentRespondingAppPackage(getApplicationContext()))){
						Log.d(TAG,"Auto Switch to app: " + sbn.getPackageName());
						// The maps package is excluded from auto-switch unless its own auto-switch
						// preference is on; every other listed package switches directly.
						if(!sbn.getPackageName().equals("com.google.android.apps.maps")){
							Intent sw = new Intent("ca.garbenia.musicboss.AUTO_SWITCH_APP");
							sw.putExtra("packageName", sbn.getPackageName());
							getApplicationContext().sendBroadcast(sw);
						} else{
							if(sbn.getPackageName().equals("com.google.android.apps.maps") && MyPreferenceFragment.getAutoSwitchToMaps(getApplicationContext())){
								Intent sw = new Intent("ca.garbenia.musicboss.AUTO_SWITCH_APP");
								sw.putExtra("packageName", sbn.getPackageName());
								getApplicationContext().sendBroadcast(sw);
							}
						}
					}
				} 
			}
		
			// Each notification from the responding app resends the connect broadcast while
			// auto-connect is enabled for it.
			if(MyPreferenceFragment.getCurrentAppAutoConnectToChromecast(this)){
				if(MyPreferenceFragment.getCurrentRespondingAppPackage(this).equals(sbn.getPackageName())){
					Log.i(TAG,"Sending CONNECT_TO_DEFAULT_CHROMECAST");
					sendBroadcast(new Intent("ca.garbenia.musicboss.CONNECT_TO_DEFAULT_CHROMECAST"));
				}
			} 
			
			if(MyPreferenceFragment.getNetflixSpecialControls(this.getApplicationContext())){
				if(MyPreferenceFragment.getCurrentRespondingAppPackage(this).equals(sbn.getPackageName())){
					// For this one package, track artwork comes from the notification's large
					// icon, since it is not read from session metadata.
					if(sbn.getPackageName().equals("com.netflix.mediaclient")){
						try{
							Bitmap notificationImage =  sbn.getNotification().largeIcon;
							// Bitmap.sameAs returns false for a null baseline, so the first icon
							// always counts as new art.
							if(notificationImage != null && !notificationImage.isRecycled() && !notificationImage.sameAs(currentAlbumArt)){
								setCurrentAlbumArt(notificationImage);
								MainService.sendAlbumArtBeginMessage(this.getApplicationContext(), "MyPreferenceFragment.getNetflixSpecialControls(getApplicationContext()");
							} else {
								Log.e(TAG,"Notification Image is null");
							}
						} catch(Exception ex){
							
						}
					}
				}
			}
			try{
					// Refreshed here and in onNotificationRemoved so activateAndroidAction sees a
					// recent list; notifications from unlisted apps do not refresh it.
					currentSBNs = NLService.this.getActiveNotifications();
				} catch(Exception ex){
						Log.e(TAG,ex.toString());
			}
			} else{
				Log.i(TAG,"App isn't in list, returning");
			}
		}
	}
	
	/**
	 * Triggered by the CHECK_FOR_CURRENT_APP_NOTIFICATION broadcast. Only the first active
	 * notification from the current responding app is parsed, and an empty or unreadable list ends
	 * the call quietly.
	 */
	public void queryNotificationsForCurrentSong(Context context){
		StatusBarNotification[] sbns;
		try{
			sbns = this.getActiveNotifications();
		} catch(Exception ex){
			ex.printStackTrace();
			return;
		}
		
		if(sbns==null||sbns.length==0){
			return;
		}
		
		Log.d(TAG,"Querying notifications and updating track info on watch.");
		
		try{
		for(int i=0;i<sbns.length;i++){
			if(sbns[i].getPackageName().equals(MyPreferenceFragment.getCurrentRespondingAppPackage(context))){
				NotificationTextHandler.getTextAndSendUpdate(this,sbns[i].getNotification(),sbns[i].getPackageName());
				break;
			}
		}
		} catch(Exception ex){
			Log.d(TAG,"Error getting activite notifications: " + ex.toString());
		}
	}
	
	/**
	 * Decodes the notification with NotificationHandler and logs the text of each button it finds;
	 * the context and buttonNumber parameters are not read.
	 */
	public void activateButton(Context context,StatusBarNotification mSBN,int buttonNumber){
		NotificationHandler mb = null;
		ArrayList<Button> bl = null;
		
		Log.i(TAG,"Activate buttons class");
		
		//Get the notification
		try{
			Log.i(TAG,"About to decode notification...");
			mb=NotificationHandler.getInstance(mSBN.getNotification(), mSBN.getPackageName() ,this);
			bl= mb.getButtons();
			
			Log.i(TAG,"About to show some buttons...activateButton");
			for(int i=0;i<bl.size(); i++){
				Log.i(TAG,"Button " + String.valueOf(i) + ": " + bl.get(i).getText());
			}
			
		} catch(Exception ex){
			Log.d(TAG,"Error getting activite notifications: " + ex.toString());
		}
	}
	
	/**
	 * Same decoding and logging as activateButton, with the parameters in a different order.
	 */
	public void checkButtons(StatusBarNotification mSBN,Context context,int buttonNumber){
		NotificationHandler mb = null;
		ArrayList<Button> bl = null;
		
		Log.i(TAG,"Activate buttons class");
		
		//Get the notification
		try{
			Log.i(TAG,"About to decode notification...");
			mb=NotificationHandler.getInstance(mSBN.getNotification(), mSBN.getPackageName() ,this);
			bl= mb.getButtons();
			
			Log.i(TAG,"About to show some buttons...checkButtons");
			for(int i=0;i<bl.size(); i++){
				Log.i(TAG,"Button " + String.valueOf(i) + ": " + bl.get(i).getText());
			}
			
		} catch(Exception ex){
			Log.d(TAG,"Error getting activite notifications: " + ex.toString());
		}
	}
	
	/**
	 * Logs how many wearable actions the notification carries; nothing is returned or stored.
	 */
	public void showWearableActions(StatusBarNotification mSBN,Context context){
		List<NotificationCompat.Action> mActions = null;
		Log.i(TAG,"Show Actions");
		
		//Get the notification
		try{
			Log.i(TAG,"Actions About to decode notification...");
			NotificationCompat.WearableExtender we = new NotificationCompat.WearableExtender(mSBN.getNotification());
			mActions = we.getActions();
		
			if(mActions == null){
				Log.e(TAG,"No Actions");
			} else{
				Log.i(TAG,"Number of actions: " + String.valueOf(mActions.size()));
			}
			
		} catch(Exception ex){
			Log.d(TAG,"Error getting Actions from notifications: " + ex.toString());
		}
	}
	
	/**
	 * Logs the title of each standard notification action; nothing is returned or stored.
	 */
	@SuppressLint("NewApi")
	public void showAndroidActions(StatusBarNotification mSBN,Context context){
		Notification.Action[] mActions = null;
		Log.i("ANDROIDACTIONS","Show Android Actions");
		
		//Get the notification
		try{
			Log.i("ANDROIDACTIONS","Actions About to decode notification...");
			
			mActions = mSBN.getNotification().actions;
		
			if(mActions == null){
				Log.e("ANDROIDACTIONS","No Actions");
			} else{
				Log.i("ANDROIDACTIONS","Number of actions: " + String.valueOf(mActions.length));
			}
			
			if(mActions==null){
				Log.e(TAG,"Notification doesn't have any actions");
				
			} else {
				Log.i("ANDROIDACTIONS","About to show some Actions..." + String.valueOf(mActions.length));
				for(int i = 0;i<mActions.length;i++){
					Log.i("ANDROIDACTIONS","Action " + String.valueOf(i) + ": " + mActions[i].title);
				}
			}
			
		} catch(Exception ex){
			Log.d(TAG,"Error getting Actions from notifications: " + ex.toString());
		}
	}
	
	/**
	 * Fires a notification action by its visible title. From the cached currentSBNs it takes the
	 * last notification from the current responding app, then sends the PendingIntent of the first
	 * action whose title equals mActionString. With no match, no cache or no actions, nothing
	 * happens.
	 */
	@SuppressLint("NewApi")
	public static void activateAndroidAction(Context context,String mActionString){
		StatusBarNotification mSBN = null;
		PendingIntent mIntent = null;
		Notification.Action[] mActions = null;
		
		if(currentSBNs != null){
		for(int i=0;i<currentSBNs.length;i++){
			if(currentSBNs[i].getPackageName().equals(MyPreferenceFragment.getCurrentRespondingAppPackage(context))){
				mSBN = currentSBNs[i];
			}
		}
 
		if(mSBN != null){
			Log.i("ANDROIDACTIONS","NotificationAction start: " + mActionString);
			//Get the notification
			try{
				mActions = mSBN.getNotification().actions;
				
				if(mActions != null){
				for(int i =0; i<mActions.length;i++){
					Log.i("ANDROIDACTIONS","Action " + String.valueOf(i) + ": " + mActions[i].title);
					// Titles are compared with String.equals; a title that is not a String never
					// matches, and a null title throws into the catch below.
					if(mActions[i].title.equals(mActionString)){
						mIntent = mActions[i].actionIntent;
						mIntent.send();
						return;
						
					}
				}
				}else{
					Log.e("ANDROIDACTIONS","No Actions");
				}
				
			} catch(Exception ex){
				Log.d(TAG,"Error getting Actions: " + ex.toString());
			}
		}
		}
		
	}

	@Override
	public void onClientChange(boolean clearing) {
		
	}
	
	@Override
	public void onClientPlaybackStateUpdate(int state) {
		
	}

	public void onClientSessionEvent(String someString, Bundle aBundle) {
		
	}

	/**
	 * KitKat playback path, with the same change-only watch updates as the Lollipop callback. The
	 * state and a non-negative position are stored on every call.
	 */
	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
		if(!(currentPlayState == state)){
			if(currentPosMs >= 0){
				setCurrentPosition(currentPosMs);
				PebbleDisplayManager.sendCurrentTrackProgressUpdateToWatch(getBaseContext(),getCurrentPlayState(state), false, 0);
				Log.i(TAG,"onClientPlaybackStateUpdate 4.4+ -----------: " + String.valueOf(state));
			}
			currentPlayState = state;
			
			PebbleDisplayManager.sendPlayPauseStatusToWatchApp(getBaseContext(),true, getCurrentPlayState(state));
			Log.i(TAG,"RMC onClientPlaybackStateUpdate sending state: " + String.valueOf(getCurrentPlayState(state)));
			
			//Send startwatch intent if play state is playing
			if(state == MBConstants.PLAYSTATE_PLAYING){
				if(MyPreferenceFragment.getLaunchWhenMediaStarts(getBaseContext())){
					PebbleDisplayManager.startWatchApp(getBaseContext());
				}
			}
		}
		currentPlayState = state;
		if(currentPosMs >= 0){
			setCurrentPosition(currentPosMs);
		}
	}

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) {
		
	}

	/**
	 * Keeps the metadata for getCurrentSongRating, then reports the duration, text fields and
	 * artwork in turn. The artist falls back to the album artist and then to an empty string.
	 */
	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor meta) {
		mRemoteMetadata = meta;
		
		long duration = 0;
		try{
			// When the key is absent, 0 is returned.
			duration = meta.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		// Text fields are forwarded only when the current app takes track data from lock-screen
		// media data.
		if(MyPreferenceFragment.getCurrentAppCaptureLockScreenMediaData(getBaseContext())){
			try{
				String artist = meta.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, meta.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, ""));
				String track = meta.getString(MediaMetadataRetriever.METADATA_KEY_TITLE,"");
				String album = meta.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM,"");
				NotificationTextHandler.sendMediaDataUpdate(getBaseContext(),artist,track,album);
				
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
				// This path stores and reports the duration on every metadata update that carries
				// one, without the change check used on the Lollipop path.
				if(duration > 0){
					// Worked case: an update carrying 215000 ms stores it and reports it, and
					// another update with the same 215000 reports it again.
					setTrackDuration(duration);
					Log.i(TAG,"NLService: Detected new Duration: " + String.valueOf(duration));
					MainService.reportNewMediaDuration(getBaseContext(), duration);
				}
			
		
		try{
			Bitmap mAlbumArt=null;
			mAlbumArt = meta.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null);
			// New artwork is stored and announced only when it differs pixel-wise from
			// currentAlbumArt; identical or missing art logs and stops.
			if(mAlbumArt != null && !mAlbumArt.isRecycled() && !mAlbumArt.sameAs(currentAlbumArt)){
				setCurrentAlbumArt(mAlbumArt);
				Log.i("IMAGESEND","NEW ART sendAlbumArtBeginMessage");
				MainService.sendAlbumArtBeginMessage(getApplicationContext(), "onClientMetadataUpdate");
			} else Log.e(TAG,"Received bitmap is null");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reports true only when this service's class appears among the running services, taken as a
	 * sign that notification access is granted. It returns false below Jelly Bean MR2 or on any
	 * exception.
	 */
	public static Boolean isNotificationAccessActive(Context context) {
	     if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2)) {  
	    	 try{ 
	    	
	      ActivityManager manager = (ActivityManager) context.getSystemService(
	    		  Context.ACTIVITY_SERVICE);             
	      Iterator<ActivityManager.RunningServiceInfo> iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();
	      while (iterator.hasNext()) {              
	    	  ActivityManager.RunningServiceInfo service = iterator.next();              
	    	  if (NLService.class.getName().equals(service.service.getClassName())) {
	            return true;              
	    	  }
	    	  } 
	    	  return false;         
	    	  } catch(Exception ex){
	    		  return false;
	    	  }
	     } else return false; 
	}

	@Override
	public IBinder onBind(Intent intent){
		Log.i(TAG,"NLService Bind");
		return super.onBind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		Log.i(TAG,"NLService Unbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// When auto-connect is on and the responding app's notification goes away, a disconnect
		// broadcast is sent; the cached notification list is refreshed afterwards in either case.
		if(sbn != null){
			try{
				
				if(MyPreferenceFragment.getCurrentAppAutoConnectToChromecast(this)){
					if(MyPreferenceFragment.getCurrentRespondingAppPackage(this).equals(sbn.getPackageName())){
						sendBroadcast(new Intent("ca.garbenia.musicboss.DISCONNECT_FROM_DEFAULT_CHROMECAST"));
					}
				} 
				
			} catch(Exception ex){
				Log.e(TAG,"Error with auto disconnecting to chromecast");
			}
		try{
				currentSBNs = this.getActiveNotifications();
			} catch(Exception ex){
				Log.e(TAG,ex.toString());
			}
		}
	}
	
	/**
	 * Converts milliseconds to whole seconds by truncation, for example 215999 ms gives 215.
	 */
	public static int getTrackDurationSeconds(){
			return (int) (trackDuration/1000);
	}
	
	private void setTrackDuration(Long duration){
		if(duration > 0){
		trackDuration = duration;
		}
	}
	
	/**
	 * Prefers the RemoteController's estimated position, which moves on while playing, over the
	 * last stored value. A negative estimate, or no RemoteController as on the Lollipop path,
	 * falls back to currentPosition. For example 93500 ms gives 93.
	 */
	public static int getCurrentPositionSeconds(){
		int position;
		if(!(mRemoteController == null)){
			if(mRemoteController.getEstimatedMediaPosition() >= 0){
				position = (int) (mRemoteController.getEstimatedMediaPosition() / 1000);
			}else{
				position = (int) (currentPosition/1000);
			}
		}else{
			Log.e(TAG,"RMC is null, returning 0 position");
			position = (int) (currentPosition/1000);
		}
		return position;
	}

	private void setCurrentPosition(Long currentPosition){
		NLService.currentPosition = currentPosition;
	}

	/**
	 * Maps the stored raw state for callers: paused or stopped give 0, playing gives 1, and any
	 * other value, including the initial one, gives 99.
	 */
	public static int getCurrentPlayState(){
		int state = 99;

			if(currentPlayState == MBConstants.PLAYSTATE_PAUSED || currentPlayState == MBConstants.PLAYSTATE_STOPPED){
				state = 0;
			} else if (currentPlayState == MBConstants.PLAYSTATE_PLAYING){
				state = 1;
			}

		Log.i(TAG,"Remote control service RETURNING PLAY STATE: " + String.valueOf(state));
		return state;
	}

	/**
	 * Same mapping as the static version for an explicit state, except that unknown states give 0
	 * instead of 99.
	 */
	private int getCurrentPlayState(int playState){
		int state = 0;

		if(playState == MBConstants.PLAYSTATE_PAUSED || playState == MBConstants.PLAYSTATE_STOPPED){
			state = 0;
		} else if (playState == MBConstants.PLAYSTATE_PLAYING){
			state = 1;
		}

		Log.i(TAG,"Get Remote Control Playstate (int playState) RETURNING PLAY STATE: " + String.valueOf(state));
		return state;
	}
	
	/**
	 * Fires the action whose title matches the expected label, then flips the label. This relies
	 * on the notification's action title alternating in step; if one send finds no matching
	 * action, the label still flips.
	 */
	public static void sendNetflixPlayPause(Context context){
		activateAndroidAction(context, currentNetflixPlayPause);
		Log.i("NETFLIX CONTROL","Sending Netflix: " + currentNetflixPlayPause);
		if(currentNetflixPlayPause.equals("Play")){
			currentNetflixPlayPause = "Pause";
		} else{
			currentNetflixPlayPause = "Play";
		}
	}
	
	   /**
	    * Formats milliseconds with strictly-greater tests, so an exact 60000 ms prints "60 s".
	    * Trace for 3725000: no days, then "1 h " leaves 125000, "2 m" leaves 5000, and "5 s" gives
	    * "1 h 2 m5 s". Any remainder of 1000 ms or less appends "Less than 1 minute." instead of
	    * seconds.
	    */
	   public String getDaysHoursMinutesString(long duration) {

	        long ms = duration;
	        StringBuffer text = new StringBuffer("");
	        if (ms > 86400000L) {
	            text.append(ms / 86400000L).append(" d ");
	            ms %= 86400000L;
	        }

	        if (ms > 3600000L) {
	            text.append(ms / 3600000L).append(" h ");
	            ms %= 3600000L;
	        }

	        if (ms > 60000L) {
	            text.append(ms / 60000L).append(" m");
	            ms %= 60000L;
	        }
			if(ms > 1000L){
				text.append(ms / 1000L).append(" s");
			} else{
				text.append("Less than 1 minute.");
			}
	        return text.toString();
	    }
	   
		/**
		 * Sets the comparison baseline from Bitmap.createBitmap(art) and saves the given bitmap
		 * through FileIOService. A null or recycled bitmap changes nothing, and a failed save
		 * leaves the new baseline in place.
		 */
		private void setCurrentAlbumArt(Bitmap art){
			if(!(art == null || art.isRecycled())){
				currentAlbumArt = Bitmap.createBitmap(art);
				try{
					FileIOService.saveBitmapToSDCard(getApplicationContext(),art);
				} catch(Exception ex){
					ex.printStackTrace();
				}
			
			}
			
		}
}
