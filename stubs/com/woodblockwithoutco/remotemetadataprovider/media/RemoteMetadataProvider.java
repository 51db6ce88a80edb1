// Stand-in for RemoteMetadataProvider (com.woodblockwithoutco.remotemetadataprovider, legacy
// package), used only below Android 4.3; its real work needs the platform's hidden
// remote-control-display API, so this is a plain stand-in that reaches no player.
package com.woodblockwithoutco.remotemetadataprovider.media;

import android.content.Context;

import com.woodblockwithoutco.remotemetadataprovider.media.enums.MediaCommand;

public final class RemoteMetadataProvider {
    private static RemoteMetadataProvider instance;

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

    public void dropRemoteControls(boolean destroyRemoteControls) {
    }

    // No player is reached.
    public boolean sendMediaCommand(int keyCode) {
        return false;
    }

    public boolean sendMediaCommand(MediaCommand command) {
        return false;
    }
}
