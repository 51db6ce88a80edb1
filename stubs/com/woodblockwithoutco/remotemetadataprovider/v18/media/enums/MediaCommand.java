// Stand-in for RemoteMetadataProvider (com.woodblockwithoutco.remotemetadataprovider, v18 package),
// used only on Android 4.3; its real work needs the platform's hidden remote-control-display API,
// so this is a plain stand-in that reaches no player.
package com.woodblockwithoutco.remotemetadataprovider.v18.media.enums;

public enum MediaCommand {
    FAST_FORWARD, REWIND, PLAY_PAUSE, NEXT, PREVIOUS
}
