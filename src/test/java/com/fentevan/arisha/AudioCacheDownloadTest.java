/*
 * Checks AudioCacheService's download, cancel, delete and eviction paths end to end against the
 * local server from AudioCacheTest. Each test starts work through an intent or a service method.
 * It then lets runner run the started services until a broadcast or item status appears, and
 * checks the cache map, the files on disk and the foreground state. Paths under /held keep a
 * download open until gate opens, which leaves a window to watch progress or to cancel.
 */
package com.fentevan.arisha;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import static com.fentevan.arisha.AudioCacheService.*;
import static com.fentevan.arisha.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheDownloadTest extends AudioCacheTest {

    /** The download's slot is free: it is no longer pending and the foreground has ended. */
    private void assertSlotFreed(String uri) {
        assertFalse(svc.isPending(uri));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloadFetchesIntoCacheAndAutoplays() throws IOException {
        String uri = url("/held/a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Autoplay with a PendingIntent: once the download is done, the test expects it to be
        // sent, which shows up as the play broadcast.
        svc.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play), 0, 1);
        String name = svc.getFileName(uri);
        assertTrue(name.endsWith(".mp3"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits while the download is held: the notification must name the file and show a maximum
        // of 3000, the Content-Length the server declares.
        runner.runUntil(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return name.equals(String.valueOf(shown.extras.get(Notification.EXTRA_TEXT)))
                    && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == BYTES.length;
        });
        // Releases the remaining 2000 bytes.
        gate.countDown();
        runner.runUntil(() -> count(BROADCAST_DOWNLOADED) == 1);

        assertEquals(1, count(BROADCAST_DOWNLOADING));
        // The service asked the server for audio only.
        assertEquals("audio/*", accept);
        assertTrue(svc.isCached(uri));
        assertEquals(new File(svc.getCacheDirectory(), name).getPath(), svc.getPath(uri));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(svc.getPath(uri)).toPath()));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertSlotFreed(uri);

        // A second request for a cached uri downloads nothing and ends the foreground again.
        svc.download(uri);
        runner.run();
        assertEquals(1, count(BROADCAST_ALREADY_IN_CACHE));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() {
        String uri = url("/held.mp3");
        svc.download(uri);
        runner.runUntil(() -> svc.getItem(uri).status == DOWNLOADING);
        svc.cancelDownload(uri);
        // Lets the cancel run while the server is still held, then opens gate so the server thread
        // can finish.
        runner.run();
        gate.countDown();
        runner.runUntil(() -> svc.getItem(uri).status == CANCELLED);

        assertFalse(svc.isCached(uri));
        assertFalse(new File(svc.getPath(uri)).exists());
        assertSlotFreed(uri);
    }

    @Test
    public void deleteRemovesCachedFile() {
        String uri = url("/a.mp3");
        download(uri);
        File file = new File(svc.getPath(uri));
        svc.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 1);
        runner.runUntil(() -> count(BROADCAST_DELETED) == 1);

        assertFalse(file.exists());
        assertFalse(svc.isCached(uri));
    }

    @Test
    public void itemChangesAreBroadcast() {
        // Four setters give four STATUS_CHANGE broadcasts; the last one carries the status set by
        // setProgress.
        svc.setStatus("k", QUEUED);
        svc.setProgress("k", 40);
        svc.setProgress("k", 50, DOWNLOADING);
        svc.setCached("k", true);
        runner.run();

        assertEquals(4, count(BROADCAST_STATUS_CHANGE));
        assertEquals("DOWNLOADING", last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
        CacheItem item = svc.getItem("k");
        assertEquals(DOWNLOADING, item.status);
        assertEquals(50, item.progress);
        assertTrue(svc.contains("k") && svc.isCached("k"));
    }

    @Test
    public void fullMapDropsOldestEntriesWithTheirFiles() {
        String first = url("/1.mp3"), second = url("/2.mp3");
        download(first);
        download(second);
        File deletable = new File(svc.getPath(first)), stuck = new File(svc.getPath(second));
        // Swaps the second file for a non-empty directory, which File.delete cannot remove.
        assertTrue(stuck.delete() && new File(stuck, "x").mkdirs());
        // Adding defaultCacheSize new entries pushes both downloads out as the oldest.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) svc.setStatus("k" + i, READY);
        runner.runUntil(() -> count(BROADCAST_DELETED) == 1 && count(BROADCAST_ERROR) == 1);

        assertEquals(first, last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        // The second entry leaves the map even though its file could not be deleted, and the error
        // names its path.
        assertFalse(deletable.exists() || svc.contains(first) || svc.contains(second));
        assertTrue(last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains(stuck.getPath()));
    }

    @Test
    public void failedDownloadsGiveError() throws IOException {
        int closed;
        // Binds port 0 to get a free port, then closes it, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Three failures: a 404, a text/html body and a refused connection.
        for (String uri : new String[] {url("/404.mp3"), url("/page.html"), "http://127.0.0.1:" + closed + "/a.mp3"}) {
            svc.download(uri);
            runner.runUntil(() -> svc.getItem(uri).status == ERROR);
            assertFalse(svc.isCached(uri));
            assertFalse(last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).isEmpty());
            assertSlotFreed(uri);
        }
        assertEquals(3, count(BROADCAST_ERROR));
    }

    @Test
    public void noDownloadWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download refuses at once: no service is started and no foreground
        // notification is shown.
        assertFalse(svc.download(url("/a.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }
}
