/*
 * Unchanging carrier handed to PlaylistListener.onResult, with its field fixed at construction.
 */
package com.fentevan.arisha;

/**
 * The outcome of a PlaylistRequest: the loaded or expanded playlist, or null when it failed.
 */
final class PlaylistResult {

    final Playlist playlist;

    PlaylistResult(Playlist playlist) {
        this.playlist = playlist;
    }
}
