/*
 * Runs each of two playlist manager services through its intents under Robolectric and checks the
 * local broadcasts it sends and the status it stores. Static manager methods are found and invoked
 * by name through reflection (call), and action names come from the prefix the manager itself
 * reports. send starts an intent and lets ServiceRunner deliver it until a new broadcast has
 * arrived and the service has stopped. setUp records every broadcast in arrival order, and
 * assertLast checks the newest one against the status read back from preferences.
 */
package com.fentevan.arisha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Both playlist managers, run as Android runs an IntentService, through their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this fixed string plus a name, while action and broadcast names are built
     * from prefix(), which each manager supplies.
     */
    private static final String EXTRA = "com.fentevan.arisha.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds one manager class, and the runner creates one instance of the whole test
        // class per row, named after that class by {0}.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1592743313_8a5b1e49d0_PlaylistManager.class},
                {Audioplayer_1592743318_7545e7790b_PlaylistManager.class}});
    }

    private final Class<?> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order, so assertLast and the index checks in the tests
     * depend on that order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceRunner runner;

    public PlaylistManagerTest(Class<?> manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // The ServiceRunner constructor replaces the LocalBroadcastManager singleton, so it has to
        // run before the receiver below is registered, or the receiver would sit on the discarded
        // instance.
        runner = new ServiceRunner();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            // For a prefix P this gives actions such as P + "broadcast.ERROR".
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent with no categories matches regardless of this line, and one that carries the
        // default category also matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist lives in static manager state and outlives a test instance, so it
        // is cleared here. The cast makes the varargs hold one null element rather than a null
        // array, which would fail on args.length.
        call("setCurrentPlaylist", (Playlist) null);
    }

    @Test
    public void savedPlaylistLoadsBackWithAllItsFields() {
        Playlist saved = playlist();
        call("setCurrentPlaylist", saved);
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // Clearing the playlist makes the load rebuild it from the file instead of reusing the one
        // in memory.
        call("setCurrentPlaylist", (Playlist) null);

        send((Intent) call("createLoadIntent", app, "p.json"));
        Intent loaded = assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals("p.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id7", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = (Playlist) call("getCurrentPlaylist");
        // All fields go into one list so that a failure shows every value; repeat is false because
        // playlist() never sets it.
        assertEquals(Arrays.asList("id7", "Mix", "Ann", "Best", "Pop", "art.png", true, false,
                true, 1), Arrays.<Object>asList(playlist.id, playlist.name, playlist.author,
                playlist.album, playlist.genre, playlist.artwork, playlist.shuffle,
                playlist.repeat, playlist.autoPlay, playlist.startIndex));
        Playlist.Track track = playlist.tracks.get(1);
        // The second track's empty description has to come back as "" rather than being dropped or
        // turned into null.
        assertEquals(Arrays.asList(2, "b.mp3", "B", "", "song"), Arrays.<Object>asList(
                playlist.tracks.size(), track.file, track.title, track.description, track.type));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndNoFile() throws Exception {
        call("setCurrentPlaylist", playlist());
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // 2 × 86,400,000 = 172,800,000 ms.
        long twoDays = 2 * 86400000L;
        // After backdating, a LOAD without MAX_AGE_MILLISECS is expected to report the file as
        // STALE.
        assertTrue(app.getFileStreamPath("old.json")
                .setLastModified(System.currentTimeMillis() - twoDays));
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // The limit is 172,860,000 ms, one minute more than the file's age, so the file passes.
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", twoDays + 60000));
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        // createLoadIntent asks for a max age of 0, which accepts any age
        send((Intent) call("createLoadIntent", app, "old.json"));
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);

        send((Intent) call("createLoadIntent", app, "missing.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // Mode 0 is private mode, and the file lands in the same directory that getFileStreamPath
        // and the manager's loads use.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes());
        }
        send((Intent) call("createLoadIntent", app, "bad.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // A LOAD with no FILENAME extra gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        send(action("LOAD"));
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandBuildsOneTrackPerFileAndSavesIt() throws ReflectiveOperationException {
        // setUp cleared the current playlist, so there is nothing to expand.
        send(expand());
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        call("setCurrentPlaylist", playlist());
        send(expand().putExtra(EXTRA + "FILENAME", "x.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Expanding broadcasts PLAYLIST_EXPANDED and then saves, so the expansion is second to
        // last and the save is last.
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED",
                broadcasts.get(broadcasts.size() - 2).getAction());
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // The expanded playlist must be the very instance held in AudioService's static field, not
        // a copy of it.
        Field shared = AudioService.class.getDeclaredField("playlist");
        shared.setAccessible(true);
        assertSame(expanded, shared.get(null));
        // Tracks come from the string-array resources whose ids expand() passes, with one track
        // per entry in files.
        String[] files = app.getResources().getStringArray(R.array.files);
        String[] titles = app.getResources().getStringArray(R.array.titles);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[0], expanded.tracks.get(0).file);
        assertEquals(titles[0], expanded.tracks.get(0).title);
        assertEquals(Arrays.asList("id7", "Mix", "Ann", "Best"), Arrays.asList(
                expanded.id, expanded.name, expanded.author, expanded.album));

        call("setCurrentPlaylist", (Playlist) null);
        // Reloading x.json shows that the saved file holds the expanded tracks, not the original
        // two.
        send((Intent) call("createLoadIntent", app, "x.json"));
        assertEquals(files.length, ((Playlist) call("getCurrentPlaylist")).tracks.size());
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionThatFollow() {
        call("setCurrentPlaylist", playlist());
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        // All three starts are queued before anything runs, so one run delivers them to the same
        // service instance in this order.
        app.startService(action("CANCEL"));
        app.startService((Intent) call("createLoadIntent", app, "p.json"));
        app.startService(expand());
        // Broadcast 0 comes from the SAVE, and 1 and 2 are the cancelled load and the cancelled
        // expansion.
        runner.runUntil(() -> runner.get(manager.asSubclass(android.app.Service.class)) == null);
        assertEquals(prefix() + "broadcast.ERROR", broadcasts.get(1).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(prefix() + "broadcast.ERROR", broadcasts.get(2).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // The preferences name is the prefix without its last character; for example, "a.b."
        // becomes "a.b".
        String prefs = prefix().substring(0, prefix().length() - 1);
        assertEquals(PlaylistStatus.UNKNOWN, call("readStatus", app));
        // commit writes synchronously, so the readStatus and is* calls that follow see the new
        // value.
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue((Boolean) call("isLoading", app) && (Boolean) call("isExpanding", app)
                && (Boolean) call("isSaving", app));
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue((Boolean) call("isLoading", app));
        assertFalse((Boolean) call("isExpanding", app) || (Boolean) call("isSaving", app));
    }

    /**
     * A fixture with every field set except repeat, and with two tracks whose second has an empty
     * description.
     */
    private Playlist playlist() {
        Playlist playlist = new Playlist("id7", "Mix");
        playlist.author = "Ann";
        playlist.album = "Best";
        playlist.genre = "Pop";
        playlist.artwork = "art.png";
        playlist.shuffle = true;
        playlist.autoPlay = true;
        playlist.startIndex = 1;
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "first", "song"));
        playlist.tracks.add(new Playlist.Track("b.mp3", "B", "", "song"));
        return playlist;
    }

    private Intent expand() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private Intent action(String name) {
        // The explicit class gives the intent a component, and ServiceRunner.deliver reads the
        // class to start from that component.
        return new Intent(prefix() + "action." + name).setClass(app, manager);
    }

    private String prefix() {
        return (String) call("getActionPrefix");
    }

    /** Starts the intent and runs the manager until it has handled it and stopped. */
    private void send(Intent intent) {
        // The count taken before starting makes the wait hold out for a broadcast produced by this
        // intent.
        int before = broadcasts.size();
        app.startService(intent);
        // Waiting for both conditions keeps the next step from starting while the manager is still
        // running.
        runner.runUntil(() -> broadcasts.size() > before && runner.get(
                manager.asSubclass(android.app.Service.class)) == null);
    }

    private Intent assertLast(String broadcast, PlaylistStatus status) {
        // This throws if no broadcast has arrived yet.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix() + "broadcast." + broadcast, last.getAction());
        assertEquals(status, call("readStatus", app));
        return last;
    }

    /**
     * The first declared method matching both name and argument count is used. It is invoked with
     * a null target, so only static methods work. A reflection failure, or no match at all,
     * becomes an AssertionError.
     */
    private Object call(String name, Object... args) {
        try {
            for (Method method : manager.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(name);
    }
}
