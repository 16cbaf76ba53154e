/*
 * Shows the tracks of the app's playlist in a one-column list and a track-info dialog. onCreate
 * starts a PlaylistRequest for the playlist file, with a listener holding this activity and the
 * playlist item, and handlePlaylistResult fills the list from a result. Tapping a row runs
 * selectTrack, which reads the playlist on its own thread and posts a runnable back to the main
 * thread. The trackInfo fields are state shared with those helpers: resetTrackInfo clears them,
 * updateTrackInfo renders them for dialog 2 and refreshControls enables the info button from
 * trackInfoAvailable.
 */
package com.fentevan.arisha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's launcher activity: lists the tracks of the app's playlist and shows a track's info.
 * Managed dialogs: 3 is a wait while track info is looked up, 2 the track info.
 */
public class Audioplayer_1592743318_7545e7790b extends Activity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoDescription;
    String trackInfoComment;
    String trackInfoSource;
    boolean trackInfoAvailable;
    /**
     * Shown in the message view when a result carries no playlist.
     */
    String lastErrorMessage;

    /** The track info as dialog 2 shows it, put together by updateTrackInfo. */
    private String trackInfoText;
    private AlertDialog trackInfoDialog;
    private AudioItem playlistItem;
    private PlaylistRequest playlistRequest;
    /**
     * Backs TrackAdapter; each change needs notifyDataSetChanged so the list matches.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        findViewById(R.id.track_info).setOnClickListener(view -> showDialog(2));
        // trackInfoAvailable is still false here, so the info button starts disabled.
        refreshControls();
        playlistItem = new AudioItem(getString(R.string.playlist_name), getString(R.string.playlist_file));
        // Kept so onDestroy can cancel it.
        playlistRequest = new PlaylistRequest(this, playlistItem.source,
                new Audioplayer_1592743318_7545e7790b_AudioPlaylistListener(this, playlistItem));
    }

    @Override
    protected void onDestroy() {
        playlistRequest.cancel();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // trackInfoText is read only when the dialog is first made; later text reaches it
            // through updateTrackInfo.
            trackInfoDialog = new AlertDialog.Builder(this).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackInfoDialog;
        }
        return null;
    }

    void handlePlaylistResult(AudioItem item, PlaylistResult result) {
        setTitle(item.title);
        tracks.clear();
        // Without a playlist the list stays empty and lastErrorMessage is shown; with one, the
        // message view is cleared.
        if (result.playlist != null) {
            for (Playlist.Track track : result.playlist.tracks) {
                tracks.add(new AudioItem(track.title, track.file));
            }
        }
        ((TextView) findViewById(R.id.message)).setText(result.playlist == null ? lastErrorMessage : null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears trackInfoAvailable too: the helpers set it again once the fields are filled.
     */
    void resetTrackInfo() {
        trackInfoAvailable = false;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoDescription = "";
        trackInfoComment = "";
        trackInfoSource = "";
    }

    /**
     * Dialog 2 is made once and reused, so the next track's info goes into it here.
     */
    void updateTrackInfo() {
        // The six fields fill the format arguments of track_info_text in this order; after
        // resetTrackInfo each is an empty string, not null.
        trackInfoText = getString(R.string.track_info_text, trackInfoTitle, trackInfoArtist,
                trackInfoAlbum, trackInfoDescription, trackInfoComment, trackInfoSource);
        // Null until dialog 2 is first shown; that first showing picks up trackInfoText in
        // onCreateDialog.
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    void refreshControls() {
        findViewById(R.id.track_info).setEnabled(trackInfoAvailable);
    }

    /**
     * Shows dialog 3 and reads the track's info from the playlist file off the main thread. A
     * track without a description has no expand info.
     */
    private void selectTrack(final AudioItem track) {
        showDialog(3);
        new Thread(() -> {
            Runnable next;
            try {
                // The playlist file is read again on each tap because an AudioItem keeps only
                // title and source.
                Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
                loader.load(this, playlistItem.source);
                Playlist playlist = loader.getPlaylist(this);
                // Kept when no track matches the source or the match has no description.
                next = new Audioplayer_1592743318_7545e7790b_AudioItemRunnable(this, track);
                // The loop does not stop at a match, so with duplicate file entries the last one
                // with a description wins.
                for (Playlist.Track t : playlist.tracks) {
                    if (t.file.equals(track.source) && !TextUtils.isEmpty(t.description)) {
                        ExpandInfo info = new ExpandInfo(playlist.author, playlist.album, t.description);
                        // The callback is built and called only inside the posted runnable, so it
                        // runs on the main thread.
                        next = () -> new Audioplayer_1592743318_7545e7790b_AudioDialogCallback(this, track).onTrackInfo(info);
                    }
                }
            } catch (IOException e) {
                // A read failure posts the error runnable instead of either result.
                next = new Audioplayer_1592743318_7545e7790b_TrackInfoErrorRunnable(this);
            }
            runOnUiThread(next);
        }).start();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row's root is a TextView, which onBindViewHolder casts itemView to.
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem track = tracks.get(position);
            ((TextView) holder.itemView).setText(track.title);
            // Set on every bind because recycled rows move to other positions; the lambda captures
            // this row's track.
            holder.itemView.setOnClickListener(view -> selectTrack(track));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
