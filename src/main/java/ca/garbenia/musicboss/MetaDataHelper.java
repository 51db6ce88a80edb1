/*
 * Broadcasts a track's duration and position as long extras in a PROGRESS_UPDATE intent limited to
 * this app's package; a null argument throws on unboxing.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.Intent;

public class MetaDataHelper {
    public static void sendProgressUpdateIntent(Context context, Long trackDuration, Long currentPosition){

        Intent i  = new Intent("ca.garbenia.musicboss.PROGRESS_UPDATE");
        i.setPackage("ca.garbenia.musicboss");
        i.putExtra("track_duration", trackDuration.longValue());
        i.putExtra("current_position", currentPosition.longValue());
        context.sendBroadcast(i);

    }
}
