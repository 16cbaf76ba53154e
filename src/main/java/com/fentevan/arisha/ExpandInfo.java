/*
 * Immutable holder the activity builds from the playlist's author and album and the matching
 * track's description.
 */
package com.fentevan.arisha;

/**
 * The track info that a playlist adds to a track: the playlist's author and album, and the
 * track's description.
 */
final class ExpandInfo {

    final String artist;
    final String album;
    final String description;

    ExpandInfo(String artist, String album, String description) {
        this.artist = artist;
        this.album = album;
        this.description = description;
    }
}
