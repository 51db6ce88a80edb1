/*
 * Posts and cancels two app notifications under fixed ids. One opens HeartAppActivity from its
 * body or its action button. The other is a debugging notification, shown only when debug messages
 * are enabled, that opens MainActivity and offers two broadcast actions. Posting again with the
 * same id replaces the earlier notification.
 */
package ca.garbenia.musicboss;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

public class NotificationPost {

    /**
     * Notification ids: notify and cancel with the same id refer to the same entry, and the two
     * ids differ so the two kinds never replace each other.
     */
    private final static int heartID = 0;
    private final static int debug = 1;

    public static void postNotificationForHeart(Context c){

        Intent heartIntent = new Intent(c, HeartAppActivity.class);

        // Flag indicating that if the described PendingIntent already exists, the current one should be canceled before generating a new one.
        PendingIntent heartPendingIntent = PendingIntent.getActivity(c, 0, heartIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        // The action button reuses the content PendingIntent, so tapping either one opens
        // HeartAppActivity.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c.getApplicationContext())
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(c.getResources().getString(R.string.love_music_boss))
                .setContentText(c.getResources().getString(R.string.love_music_boss_message))
                .setContentIntent(heartPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(c.getResources().getString(R.string.love_music_boss))
                        .bigText(c.getResources().getString(R.string.love_music_boss_message)))
                .addAction(R.drawable.ic_action_heart, "Open Pebble App Store", heartPendingIntent);


        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // finally build and post a notification
        mNotificationManager.notify(heartID, mBuilder.build());
    }

    public static void cancelNotificationForHeart(Context c){
        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(heartID);
    }

    public static void postDebuggingHelperNotification(Context c){

        // Returns before building anything when debug messages are off; a debug notification that
        // was already posted is not removed here.
        if(!MyPreferenceFragment.getShowDebuggMessages(c))
                return;

        Intent app = new Intent(c, MainActivity.class);
        // All three PendingIntents use request code 0 and FLAG_CANCEL_CURRENT. They stay distinct
        // because one is an activity and the two broadcasts have different actions, and each call
        // cancels the earlier match before creating a new one.
        PendingIntent appPendingIntent = PendingIntent.getActivity(c, 0, app, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent begin = new Intent("ca.garbenia.musicboss.SEND_BEGIN_APPMSG");
        PendingIntent beginPendingIntent = PendingIntent.getBroadcast(c, 0, begin, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent data = new Intent("ca.garbenia.musicboss.SEND_DATA_APPMSG");
        PendingIntent dataPendingIntent = PendingIntent.getBroadcast(c, 0, data, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager mNotifyMgr;
        Bitmap artTest = null;

        // A failure to load the art is printed and ignored; the notification is then posted
        // without a large icon.
        try {
            artTest = FileIOService.getArtFromDataFolder(c);
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c.getApplicationContext())
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentIntent(appPendingIntent)
                .setContentTitle("Music Boss Debugging Tool")
                .addAction(R.mipmap.ic_launcher, "Send BEGIN", beginPendingIntent)
                .addAction(R.mipmap.ic_launcher, "Send DATA", dataPendingIntent);


        if (artTest != null)
            mBuilder.setLargeIcon(artTest);

        mNotifyMgr= (NotificationManager)  c.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(debug, mBuilder.build());
    }
}
