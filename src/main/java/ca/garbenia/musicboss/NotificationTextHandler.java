package ca.garbenia.musicboss;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NotificationTextHandler {
	private final static String TAG = "NotificationTextHandler";

	/**
	 * This method is called when a media notification is received. Using reflection is retrieves the text text of a
	 * notification. Depending on the media app, the order of album/artist may be reversed. From here the data is sent
	 * out; NOTE - data is only sent if notification is received from current responding package.
	 * 
	 * @param Context
	 *            context - The context
	 * @param Notification
	 *            noti - The Notification being handled
	 * @param String
	 *            curResPack - The package the notification came from
	 */
	public static void getTextAndSendUpdate(Context context, Notification noti, String curResPack) {
		// declare our variables
		String artist = "";
		String album = "";
		String track = "";
		boolean reverseAlbumArtist = false;
		NotificationHandler mNH;
		List<String> textList;

		Log.d(TAG, "Notification comes from current responding package");

		// Get the text from the notification
		textList = getText(noti, curResPack);

		// getText returns null when the notification has no content view, and an empty list when
		// no setText actions were found. In both cases all three fields stay "" and the fallback
		// below runs.
		if (textList != null && textList.size() > 0) {
			// For each piece of info in the text list
			for (int i = 0; i < textList.size(); i++) {
				Log.i(TAG, "Notification[" + String.valueOf(i) + "] = " + textList.get(i));

				// Set the flag if the media app has album/artist reversed
				if (curResPack.equals("com.spotify.music")) {
					reverseAlbumArtist = true;
				}
				// Maps entries arrive as artist, track, album. Other apps send track first.
				// Entries past index 2 are logged but not used.
				if (curResPack.equals("com.google.android.apps.maps")) {
					switch (i) {
						case 0:
							artist = textList.get(i);
							break;

						case 1:
							track = textList.get(i);
							break;

						case 2:
							album = textList.get(i);
							break;
					}
				} else {
					switch (i) {
						case 0:
							track = textList.get(i);
							break;

						case 1:
							if (reverseAlbumArtist) {
								album = textList.get(i);
							} else {
								artist = textList.get(i);
							}
							break;

						case 2:
							if (reverseAlbumArtist) {
								artist = textList.get(i);
							} else {
								album = textList.get(i);
							}
							break;
					}
				}

				Log.d(TAG, "Text List Item " + String.valueOf(i) + ": " + textList.get(i));
			}
		}

		// Compare against the stored current responding package
		if (curResPack.equals(MyPreferenceFragment.getCurrentRespondingAppPackage(context))) {
			// The fallback runs only when reflection extracted nothing at all.
			if (artist.equals("") && track.equals("") && album.equals("")) {
				try {
					boolean reverseArtistTrack = false;
					if (curResPack.equals("com.netflix.mediaclient")) {
						reverseArtistTrack = true;
					}
					// Fall back to the notification's title/subtext/text
					mNH = NotificationHandler.getInstance(noti, curResPack, (ContextWrapper) context);
					if (track != null) {
						track = mNH.getTitle();
					}
					if (artist != null) {
						artist = mNH.getSubText();
					}
					if (album != null) {
						album = mNH.getText();
					}

					// For Netflix, the title and subtext are swapped: the subtext becomes the
					// track and the title the artist. This must run after the default assignments
					// above, because it overwrites them.
					if (reverseArtistTrack) {
						if (track != null) {
							track = mNH.getSubText();
						}
						if (artist != null) {
							artist = mNH.getTitle();
						}
					}

				} catch (Exception e) {
					Log.e(TAG, "Error getting notification media info");
				}
			}
			// Only send update if notification comes from the current responding package
			sendMediaDataUpdate(context, artist, track, album);

		}
	}

	/**
	 * Broadcasts the new track data within the app via intent
	 */
	public static void sendMediaDataUpdate(Context context, String artist, String track, String album) {
		// Send MediaData Update
		Intent i = new Intent("ca.garbenia.MusicBoss.NEW_TRACK_DATA");
		i.putExtra("track", track);
		i.putExtra("artist", artist);
		i.putExtra("album", album);
		// Limits delivery to receivers in this app's package.
		i.setPackage("ca.garbenia.musicboss");
		context.sendBroadcast(i);
	}

	/**
	 * Uses reflection to retrieve the text of a notification
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public static List<String> getText(Notification notification, String curResPack) {
		RemoteViews views = null;
		// The expanded view is preferred when available; the compact contentView is used
		// otherwise.
		if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN)) {
			views = notification.bigContentView;
		}
		if (views == null) {
			views = notification.contentView;
		}
		if (views == null) {
			return null;
		}

		List<String> text = new ArrayList<String>();
		try {
			// Reads the private mActions list of RemoteViews. Any failure is swallowed, and the
			// text gathered up to that point is returned.
			Field field = views.getClass().getDeclaredField("mActions");
			field.setAccessible(true);

			@SuppressWarnings("unchecked")
			ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field.get(views);

			for (Parcelable p : actions) {
				Parcel parcel = Parcel.obtain();
				p.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);

				// The tag tells which type of action it is
				int tag = parcel.readInt();
				// Only actions written with tag 2 are parsed; all others are skipped.
				if (tag != 2) {
					parcel.recycle();
					continue;
				}

				// View id
				parcel.readInt();

				String methodName = parcel.readString();
				if (methodName == null) {
					parcel.recycle();
					continue;
				}
				if (methodName.equals("setText")) {
					// Parameter type
					parcel.readInt();
					// Reads must follow the write order: tag, view id, method name, parameter
					// type, then the CharSequence value. Values are trimmed before being added.
					text.add(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim());
				}
				// Save memory by recycling
				parcel.recycle();
			}
		} catch (Exception e) {
		}
		return text;
	}
}
