/*
 * Holds the latest playlist given to either setter in one volatile static, so whichever setter
 * runs last wins.
 */
package com.fentevan.arisha;

/**
 * Keeps the playlist that the playlist managers hand over once they have loaded or expanded it.
 */
final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void setLoadedPlaylist(Playlist loaded) {
        playlist = loaded;
    }

    static void setExpandedPlaylist(Playlist expanded) {
        playlist = expanded;
    }
}
