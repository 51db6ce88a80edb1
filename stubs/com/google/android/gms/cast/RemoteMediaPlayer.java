// Stand-in for Google Cast's RemoteMediaPlayer (com.google.android.gms.cast), which no registry
// serves: a plain stand-in. The app attaches it to no media channel, so no status ever arrives:
// getMediaStatus() stays null and the listener is only kept.
package com.google.android.gms.cast;

public class RemoteMediaPlayer {
    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    private OnStatusUpdatedListener statusUpdatedListener;
    private MediaStatus mediaStatus;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusUpdatedListener = listener;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }
}
