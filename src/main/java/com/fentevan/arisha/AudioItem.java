/*
 * Immutable pair of display title and source; the activity builds one for the playlist and one for
 * each track.
 */
package com.fentevan.arisha;

/**
 * A playlist or one of its tracks, as the player screen shows it: its title and its source (the
 * playlist's file, or the track's file).
 */
final class AudioItem {

    final String title;
    final String source;

    AudioItem(String title, String source) {
        this.title = title;
        this.source = source;
    }
}
