// Stand-in for Google Cast's MediaStatus (com.google.android.gms.cast), which no registry serves:
// a plain stand-in holding a player state.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_PLAYING = 2;

    private final int playerState;

    public MediaStatus(int playerState) {
        this.playerState = playerState;
    }

    public int getPlayerState() {
        return playerState;
    }
}
