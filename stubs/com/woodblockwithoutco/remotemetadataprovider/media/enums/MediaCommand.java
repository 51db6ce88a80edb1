// Stand-in for RemoteMetadataProvider (com.woodblockwithoutco.remotemetadataprovider, legacy
// package), used only below Android 4.3; its real work needs the platform's hidden
// remote-control-display API, so this is a plain stand-in that reaches no player.
package com.woodblockwithoutco.remotemetadataprovider.media.enums;

public enum MediaCommand {
    FAST_FORWARD, REWIND, PLAY_PAUSE, NEXT, PREVIOUS
}
