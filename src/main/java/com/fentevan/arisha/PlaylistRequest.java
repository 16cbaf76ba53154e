/*
 * Drives one request from registration to a single answer. The constructor registers for four
 * local broadcasts and then starts the manager's load. onReceive either starts an expand and stays
 * registered, or unregisters and reports. Success passes on whatever playlist the manager holds as
 * current when the broadcast arrives; any other outcome sends a message and then a null result.
 */
package com.fentevan.arisha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets the app's playlist from Audioplayer_1592743318_7545e7790b_PlaylistManager: loads its file,
 * or, when the file is missing or stale, expands the playlist from the app's string arrays and
 * saves it to the file, so the next request loads it. The listener hears once, on the main thread.
 */
final class PlaylistRequest extends BroadcastReceiver {

    interface PlaylistListener {

        void onResult(PlaylistResult result);

        /**
         * status -1: loading or saving failed; -3: expanding failed.
         */
        void onMessage(String message, int status);
    }

    private static final String BROADCAST = Audioplayer_1592743318_7545e7790b_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String ACTION_EXPAND = Audioplayer_1592743318_7545e7790b_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String EXTRA = "com.fentevan.arisha.PlaylistManager.extra.";

    private final Context context;
    private final String filename;
    private final PlaylistListener listener;

    PlaylistRequest(Context context, String filename, PlaylistListener listener) {
        this.context = context;
        this.filename = filename;
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        // Only these four actions are heard; onReceive strips the same prefix off again.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // Lets broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the service starts means no reply can be sent while nobody listens.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.startService(Audioplayer_1592743318_7545e7790b_PlaylistManager.createLoadIntent(context, filename));
    }

    /**
     * Stops listening; the listener hears nothing more.
     */
    void cancel() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Relies on the action carrying the BROADCAST prefix, which the filter ensures.
        String action = intent.getAction().substring(BROADCAST.length());
        String statusName = intent.getStringExtra(EXTRA + "STATUS");
        // A missing extra gives null; valueOf throws on a name that is not a PlaylistStatus.
        PlaylistStatus status = statusName == null ? null : PlaylistStatus.valueOf(statusName);
        // A missing or stale file starts an expand instead of an answer, and the receiver stays
        // registered for PLAYLIST_EXPANDED or ERROR.
        if (action.equals("PLAYLIST_NOT_LOADED")
                && (status == PlaylistStatus.NOT_FOUND || status == PlaylistStatus.STALE)) {
            expand();
            return;
        }
        // Unregisters before calling the listener, so it hears exactly once.
        cancel();
        if (action.equals("PLAYLIST_LOADED") || action.equals("PLAYLIST_EXPANDED")) {
            listener.onResult(new PlaylistResult(Audioplayer_1592743318_7545e7790b_PlaylistManager.getCurrentPlaylist()));
            return;
        }
        // ERROR, or PLAYLIST_NOT_LOADED with ERROR_LOADING
        boolean expanding = status == PlaylistStatus.ERROR_EXPANDING || status == PlaylistStatus.CANCELLED_EXPANDING;
        listener.onMessage(context.getString(R.string.playlist_error, statusName), expanding ? -3 : -1);
        // The message always comes before the null result.
        listener.onResult(new PlaylistResult(null));
    }

    private void expand() {
        // The manager's current playlist is set before the expand starts, with id, name, author
        // and album taken from string resources.
        Playlist playlist = new Playlist(context.getString(R.string.playlist_id), context.getString(R.string.playlist_name));
        playlist.author = context.getString(R.string.playlist_author);
        playlist.album = context.getString(R.string.playlist_album);
        Audioplayer_1592743318_7545e7790b_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1592743318_7545e7790b_PlaylistManager.class);
        // The intent carries resource ids, not the arrays themselves.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "FILENAME", filename);
        context.startService(intent);
    }
}
