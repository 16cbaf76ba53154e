/*
 * Checks how AudioCacheService keeps its cache map in named files: saving, loading when the
 * current file changes, merging, and dropping duplicate or outdated work. restart gives a fresh
 * service with no map registered, so anything found after it must have been read from a file.
 */
package com.fentevan.arisha;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;

import static com.fentevan.arisha.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheFilesTest extends AudioCacheTest {

    private Intent save(String file) {
        return new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, file);
    }

    /**
     * Waits for one more SAVED broadcast than before, so it works whatever was saved earlier.
     */
    private void saved(String file) {
        long before = count(BROADCAST_SAVED);
        svc.onStartCommand(save(file), 0, 1);
        runner.runUntil(() -> count(BROADCAST_SAVED) > before);
    }

    @Test
    public void saveWritesOnlyWhenChanged() throws InterruptedException {
        svc.setCached("k", true);
        svc.onStartCommand(save("a"), 0, 1);
        Thread.sleep(2);
        svc.setCached("j", true); // while the save runs
        runner.runUntil(() -> count(BROADCAST_SAVED) == 1);
        // j changed after the first save began, so this only-if-changed save still writes.
        svc.onStartCommand(save("a").putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        runner.runUntil(() -> count(BROADCAST_SAVED) == 2);
        assertTrue(app.getFileStreamPath("a").length() > 0);

        // Nothing has changed since, so this save starts no service.
        svc.onStartCommand(save("a").putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void setCurrentFileMergesSwitchesAndLoads() {
        String uri = url("/a.mp3");
        download(uri);
        svc.setCurrentFile("a"); // the first choice takes in the entries; "a" is missing
        runner.runUntil(() -> count(BROADCAST_ERROR) == 1);
        assertTrue(svc.isCached(uri));
        String path = svc.getPath(uri);

        svc.setCurrentFile("b"); // saves "a", then loads the missing "b"
        runner.runUntil(() -> count(BROADCAST_SAVED) == 1 && count(BROADCAST_ERROR) == 2);
        // Switching away takes a's entries out of the map.
        assertFalse(svc.contains(uri));

        restart();
        svc.setCached("k", true);
        svc.setCurrentFile("a"); // "a" is read from its file, into the map that took in "k"
        runner.runUntil(() -> count(BROADCAST_LOADED) == 1);
        assertTrue(svc.isCached(uri) && svc.isCached("k"));
        // The path recorded for uri is the one that was saved before.
        assertEquals(path, svc.getPath(uri));
    }

    @Test
    public void mergeCacheFileFoldsItInAndDeletesIt() {
        svc.setCached("k", true);
        saved("m");
        restart();
        svc.mergeCacheFile("b"); // missing
        svc.mergeCacheFile("m");
        // Only m loads, and its file is deleted after the merge.
        runner.runUntil(() -> count(BROADCAST_LOADED) == 1 && !app.getFileStreamPath("m").exists());
        assertTrue(svc.isCached("k"));

        // With b missing and m gone, further merges start no service.
        svc.mergeCacheFile("b");
        svc.mergeCacheFile("m");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() {
        String uri = url("/held.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        svc.setCurrentFile("a");
        // Started while a is current; the switch to b below happens mid-download.
        assertTrue(svc.startDownload(uri, false, true, play));
        runner.runUntil(() -> svc.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        svc.setCurrentFile("b");
        runner.runUntil(() -> count(BROADCAST_SAVED) == 1);
        gate.countDown();
        runner.runUntil(() -> count(BROADCAST_DOWNLOADED) == 1);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        restart();
        svc.setCurrentFile("a");
        runner.runUntil(() -> count(BROADCAST_LOADED) == 1);
        // The finished download was recorded in a's file, the one current when it started.
        assertTrue(svc.isCached(uri));
    }

    @Test
    public void loadOfFileNoLongerCurrentIsDropped() {
        saved("a");
        restart();
        svc.setCurrentFile("a");
        // Switching before a's load is applied drops that load, so no LOADED broadcast is sent.
        svc.setCurrentFile("b");
        runner.runUntil(() -> count(BROADCAST_ERROR) == 1); // "b" is missing
        assertEquals(0, count(BROADCAST_LOADED));
    }

    @Test
    public void secondSaveOfFileBeingSavedIsDropped() {
        svc.onStartCommand(save("a"), 0, 1);
        // The second save of the same file starts nothing, so only one started service is
        // recorded.
        svc.onStartCommand(save("a"), 0, 2);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
    }
}
