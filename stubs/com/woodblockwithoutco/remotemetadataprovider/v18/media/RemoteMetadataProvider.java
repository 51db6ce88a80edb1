// Stand-in for RemoteMetadataProvider (com.woodblockwithoutco.remotemetadataprovider, v18 package),
// used only on Android 4.3; its real work needs the platform's hidden remote-control-display API,
// so this is a plain stand-in that reaches no player.
package com.woodblockwithoutco.remotemetadataprovider.v18.media;

import android.content.Context;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;

public final class RemoteMetadataProvider {
    private static RemoteMetadataProvider instance;
    private OnMetadataChangeListener metadataListener;
    private OnPlaybackStateChangeListener playbackStateListener;
    private OnArtworkChangeListener artworkListener;

    private RemoteMetadataProvider() {
    }

    public static synchronized RemoteMetadataProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteMetadataProvider();
        }
        return instance;
    }

    public void acquireRemoteControls() {
    }

    public void acquireRemoteControls(int maxWidth, int maxHeight) {
    }

    public void setOnMetadataChangeListener(OnMetadataChangeListener listener) {
        metadataListener = listener;
    }

    public void setOnPlaybackStateChangeListener(OnPlaybackStateChangeListener listener) {
        playbackStateListener = listener;
    }

    public void setOnArtworkChangeListener(OnArtworkChangeListener listener) {
        artworkListener = listener;
    }

    // The stored listeners, for a test that plays the player's part.
    public OnMetadataChangeListener getOnMetadataChangeListener() {
        return metadataListener;
    }

    public OnPlaybackStateChangeListener getOnPlaybackStateChangeListener() {
        return playbackStateListener;
    }

    public OnArtworkChangeListener getOnArtworkChangeListener() {
        return artworkListener;
    }

    // No player is reached.
    public boolean sendMediaCommand(int keyCode) {
        return false;
    }

    public boolean sendMediaCommand(MediaCommand command) {
        return false;
    }
}
