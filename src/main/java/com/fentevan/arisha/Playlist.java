/*
 * Holds a playlist's settings and tracks in public fields, plus two helpers that produce one.
 * PlaylistLoader moves a whole Playlist to and from a JSON object with the same field names. It
 * reads the file fully into memory and decodes it as UTF-8. PlaylistExpander fills tracks from
 * parallel arrays and copies its own settings onto the playlist at the end. Both keep a volatile
 * state that another thread may set to CANCELLED. The loader only keeps that state when it
 * finishes and always runs to the end; the expander checks it between tracks.
 */
package com.fentevan.arisha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with its tracks. PlaylistLoader keeps it in the app's private files as JSON, and
 * PlaylistExpander builds it from the string arrays of the app's resources.
 */
public class Playlist {

    /**
     * One unchanging entry; only file is required when read back from JSON, and the other three
     * may be null.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public String name;
    public String author;
    public String album;
    public String genre;
    public String artwork;
    public boolean shuffle;
    public boolean repeat;
    public boolean autoPlay;
    public int startIndex;
    /**
     * Final list that fromJson and expand fill in place; callers add to it rather than replacing
     * it.
     */
    public final List<Track> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file, or writes the playlist it was made with. state may be set to
     * CANCELLED from another thread while it works.
     */
    public static final class PlaylistLoader {

        public enum LoaderState { PENDING, READING, WRITING, PAUSED, FAILED, CANCELLED, DONE }

        /**
         * Written by the worker and possibly by another thread; volatile so each sees the other's
         * latest write.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * The modification time of the file last read, in milliseconds.
         */
        public long lastModified;

        /**
         * Set by the constructor for save, or replaced by a successful load; a failed load leaves
         * it unchanged, and getPlaylist returns it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Replaces any earlier state, CANCELLED included, so only a cancel set during the call
            // survives finish.
            state = LoaderState.READING;
            File file = context.getFileStreamPath(filename);
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies until read stops returning bytes; the whole file is held in memory before
                // parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Recorded before parsing, so a file that reads but fails to parse still updates
                // lastModified.
                lastModified = file.lastModified();
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                // JSONException is wrapped so callers only ever see IOException; state is FAILED
                // unless a cancel came first.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Example: a cancel during the read leaves state CANCELLED here, although playlist now
            // holds the parsed result.
            finish(LoaderState.DONE);
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            // MODE_PRIVATE replaces any existing file of that name in the app's files directory.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        // A cancel that came while the loader worked stands.
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) state = end;
        }

        public boolean isPending() { return state == LoaderState.PENDING; }

        public boolean isReading() { return state == LoaderState.READING; }

        public boolean isWriting() { return state == LoaderState.WRITING; }

        public boolean isRunning() { return isReading() || isWriting(); }

        public boolean isPaused() { return state == LoaderState.PAUSED; }

        public boolean hasFailed() { return state == LoaderState.FAILED; }

        public boolean isCancelled() { return state == LoaderState.CANCELLED; }

        /**
         * JSONObject.put drops a key whose value is null, so null fields are absent from the
         * output and fromJson's optString gives null back.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (Track track : playlist.tracks) {
                tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("author", playlist.author).put("album", playlist.album)
                    .put("genre", playlist.genre).put("artwork", playlist.artwork)
                    .put("shuffle", playlist.shuffle).put("repeat", playlist.repeat)
                    .put("autoPlay", playlist.autoPlay).put("startIndex", playlist.startIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // id, the three flags, startIndex and tracks are required: getString, getBoolean,
            // getInt and getJSONArray throw JSONException on a missing key, which load turns into
            // IOException.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
            playlist.author = json.optString("author", null);
            playlist.album = json.optString("album", null);
            playlist.genre = json.optString("genre", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.shuffle = json.getBoolean("shuffle");
            playlist.repeat = json.getBoolean("repeat");
            playlist.autoPlay = json.getBoolean("autoPlay");
            playlist.startIndex = json.getInt("startIndex");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Tracks keep the array's order; a track without file fails the whole load.
                playlist.tracks.add(new Track(track.getString("file"), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist of one track per file. Titles, descriptions and track types are taken at
     * the file's index. cancel may be called from another thread while it works.
     */
    public static final class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Only expand sets RUNNING and DONE; cancel may set CANCELLED at any time from another
         * thread.
         */
        private volatile State state = State.PENDING;
        private final Playlist playlist;

        /**
         * Copied onto the playlist by toPlaylist, not by expand, so set them before calling
         * toPlaylist.
         */
        public String author;
        public String album;
        public String genre;
        public String artwork;
        public boolean shuffle;
        public boolean repeat;
        public boolean autoPlay;
        public int startIndex;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * titles, descriptions and trackTypes must each be at least as long as files, or indexing
         * throws. A second call appends another set of tracks to the same playlist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            state = State.RUNNING;
            // Cancel is checked before each track. With three files and a cancel after the first
            // is added, the playlist keeps one track and state stays CANCELLED.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel that lands after the loop is not overwritten by DONE.
            if (state != State.CANCELLED) state = State.DONE;
            return this;
        }

        /**
         * Returns the same instance every time, so later changes to the public fields only take
         * effect after another call.
         */
        public Playlist toPlaylist() {
            playlist.author = author;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.autoPlay = autoPlay;
            playlist.startIndex = startIndex;
            return playlist;
        }

        public void cancel() { state = State.CANCELLED; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        public boolean isRunning() { return state == State.RUNNING; }

        public boolean isPending() { return state == State.PENDING; }
    }
}
