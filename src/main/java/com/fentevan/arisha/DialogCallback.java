/*
 * Receives the artist, album and description found for a track.
 */
package com.fentevan.arisha;

/**
 * Told on the main thread once a track's info is found.
 */
interface DialogCallback {

    void onTrackInfo(ExpandInfo expandInfo);
}
