/*
 * Background worker, run as an IntentService, that loads, expands and saves the app's playlist,
 * each step requested by an intent action and reported back through local broadcasts. LOAD reads a
 * playlist file and, if it passes the age check, makes it the static current playlist; EXPAND
 * builds a full playlist from the current one plus four string-array resources; SAVE writes the
 * current playlist to a file. Each step records its progress as a PlaylistStatus, kept in a field
 * and also committed to private SharedPreferences, so readStatus and the
 * isLoading/isExpanding/isSaving helpers can query it from other components. Intents are handled
 * one at a time on the worker thread, while CANCEL is caught in onStartCommand on the main thread
 * and stops the running loader or expander through the volatile fields they share.
 */
package com.fentevan.arisha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592743318_7545e7790b_PlaylistManager extends IntentService {
    private static final String PKG = "com.fentevan.arisha.Audioplayer_1592743318_7545e7790b";

    private static final String ACTION_PREFIX = PKG + ".PlaylistManager.action";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    /**
     * Extras are built on a base string that differs from PKG, so senders and receivers must use
     * these constants rather than rebuilding the names.
     */
    private static final String EXTRA_PREFIX = "com.fentevan.arisha.PlaylistManager.extra";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = PKG + ".PlaylistManager.broadcast";

    /**
     * Sent for every failure and cancellation; EXTRA_STATUS names the status that caused it, and
     * the filename and playlist id extras are added only when known.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * Name of the private SharedPreferences file that holds the last status under
     * PREFS_KEY_STATUS, so the status outlives this service instance.
     */
    private static final String PREFS_KEY = PKG + ".PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared across service instances and with other classes through
     * getCurrentPlaylist and setCurrentPlaylist; the LOAD and EXPAND broadcasts replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the value last written to preferences; volatile because the worker thread writes it
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * Whichever load or save ran last; onStartCommand and onDestroy reach it from the main thread
     * to mark it CANCELLED while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent on the main thread and read by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when the key was never written; a stored name is mapped back with valueOf,
     * which throws IllegalArgumentException for a name not in PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusString = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audioplayer_1592743318_7545e7790b_PlaylistManager() {
        super("Audioplayer_1592743318_7545e7790b_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // In-process broadcaster; every result goes through it, so receivers must register with
        // LocalBroadcastManager rather than with the system.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // While a save is running its loader is left to finish; otherwise a loader still reading
        // or writing is marked CANCELLED. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent;
     * handling CANCEL here lets it reach work already running, which a queued CANCEL would only
     * see after that work ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();

            }

        }

        // Every intent, CANCEL included, is still passed on and queued; the CANCEL branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
     * within the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra falls back to 86400000 ms; createLoadIntent always sends 0,
                // which loadPlaylist treats as no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING with the
                // filename as given.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks the result: if the flag is set or either worker is
                    // cancelled, any loaded playlist is dropped and CANCELLED_LOADING is
                    // broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(
                                filename,
                                playlist
                        );
                    }
                    else {
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, or still LOADING when the loader reported failure without
                        // throwing; it is sent as EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename, status);
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist already made current by a LOAD, an earlier
                // EXPAND or setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so the error broadcasts below can still name the source playlist.
                final String playlistId = playlist.id;

                // Each id must name a string-array resource; an absent extra gives 0, which names
                // no resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Worked case: a null filename makes !"".equals(null) true, so with the flag set
                // savePlaylist runs after the EXPANDED broadcast and reports ERROR_SAVING; only an
                // empty string turns the save off outright.
                boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so a CANCEL on the main thread can
                        // reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.shuffle = playlist.shuffle;
                            expander.repeat = playlist.repeat;
                            expander.autoPlay = playlist.autoPlay;
                            expander.startIndex = playlist.startIndex;
                            expander.author = playlist.author;
                            expander.album = playlist.album;
                            result = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // Checked after the work, so a CANCEL that arrives during expand discards the
                // result even if one was returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the result first; broadcastPlaylistExpanded then makes
                    // it the current playlist, so the optional save below and later SAVE intents
                    // use the expanded version.
                    AudioService.setExpandedPlaylist(result);
                    broadcastPlaylistExpanded(
                            result,
                            result.id
                    );
                    if (saveAfterExpansion) {
                        savePlaylist(result, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at this moment; savePlaylist reports ERROR_SAVING when
                // there is none or the filename is null or empty.
                savePlaylist(currentPlaylist, filename);

            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }

        }

    }

    /**
     * Returns the playlist only when it loaded with no failure or cancellation and passed the age
     * check, also handing it to AudioService; otherwise returns null with status STALE, NOT_FOUND
     * or ERROR_LOADING, or left as the caller set it after a failure or cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Replaces the shared field so CANCEL and onDestroy act on this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Worked example: with max age 1000 and a file modified 1500 ms before now,
                    // age 1500 > 1000 gives STALE and null; a negative age, from a modification
                    // time after now, is also stale.
                    long age = now - loader.lastModified;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setLoadedPlaylist(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)
                ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL during the save marks this saver cancelled, while
        // onDestroy leaves it alone because status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // SAVED is reported only when save returns without an IOException.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist see the playlist just
        // loaded.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus playlistStatus) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, playlistStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the failing status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Every change is committed to preferences at once, so readStatus in other components and
     * later service instances sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREFS_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new value is stored before any broadcast
                // that follows.
                prefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592743318_7545e7790b_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1592743318_7545e7790b_PlaylistManager.currentPlaylist;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING
                ;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING
                ;
    }

    /**
     * Also true during EXPANDING, which ends in a save when the save-after-expanding extra is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING
                ;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1592743318_7545e7790b_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 turns off the age check in loadPlaylist, so any saved playlist that is found
        // gets loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common start of every action and broadcast name, such as ACTION_LOAD and BROADCAST_ERROR,
     * but not of the extra names.
     */
    public static String getActionPrefix() {

        return
                PKG
                + ".PlaylistManager."
                ;

    }
}
