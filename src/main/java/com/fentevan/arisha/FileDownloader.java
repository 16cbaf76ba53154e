/*
 * Runs queued HTTP downloads one by one on the IntentService worker and reports each stage as a
 * local broadcast. Cancelling works by time: onStartCommand records a cancel for a URI on the main
 * thread, and the worker compares that record with the request's own timestamp before connecting,
 * after each read and after the copy. result copies the request's URI, target path and cache file
 * name into every broadcast so a receiver can match it to its request.
 */
package com.fentevan.arisha;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.fentevan.arisha.AudioCacheService.EXTRA_AUTOPLAY;
import static com.fentevan.arisha.AudioCacheService.EXTRA_AUTOPLAY_INTENT;
import static com.fentevan.arisha.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.fentevan.arisha.AudioCacheService.EXTRA_FROM_URI;
import static com.fentevan.arisha.AudioCacheService.EXTRA_TO_PATH;
import static com.fentevan.arisha.AudioCacheService.EXTRA_TOTAL_BYTES;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP(S), one request at a time on the worker
 * thread, and broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR, each with
 * the URI, the path and the cache file name it was asked with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.fentevan.arisha.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.fentevan.arisha.FileDownloader.action.CANCEL";

    private static final String EXTRA_ACCEPT_HEADER = "com.fentevan.arisha.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fentevan.arisha.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.fentevan.arisha.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fentevan.arisha.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.fentevan.arisha.extra.PROGRESS_BYTES";

    /**
     * At most one PROGRESS broadcast per this many milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * URI to the time of its latest CANCEL: a download of it requested at or before that time
     * stops. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
     * download runs or waits. The CANCEL intent itself reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without a timestamp takes the current time, so every request for that URI
        // already made is stopped.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        Long at = cancelled.get(uri);
        // Example: a cancel at 1000 stops requests stamped 1000 or 999 but not 1001.
        return at != null && requested <= at;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without a timestamp is stamped when handled, so only a cancel stamped at or
        // after that moment stops it.
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // A cancel that came while this waited in the queue stops it before any connection is
        // made.
        if (isCancelled(uri, requested)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request; a status outside 200 to 299 ends as ERROR before
            // the target file is opened.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // A type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold
                // lower-case types without parameters.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(type)) {
                    error(intent, "Unacceptable content type " + type);
                    return;
                }
            }

            // -1 when the server gives no length; PROGRESS then reports a total of 0.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before writing, so a cancel ends the copy after at most one more
                    // read.
                    if (isCancelled(uri, requested)) break;
                    out.write(buffer, 0, n);
                    done += n;

                    long now = System.currentTimeMillis();
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL;
                        // Throttled to PROGRESS_INTERVAL, so the last PROGRESS can be short of the
                        // final byte count.
                        send(result("PROGRESS", intent).putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, Math.max(total, 0)));
                    }
                }
            }
            // Catches a cancel that arrived during the last read, removing the partial file.
            if (isCancelled(uri, requested)) {
                file.delete();
                send(result("CANCELLED", intent));
                return;
            }
            send(result("DOWNLOADED", intent)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    .putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
        } catch (IOException e) {
            // Any I/O failure deletes whatever is at the target path, whether or not the copy had
            // begun.
            file.delete();
            error(intent, e.toString());
        } finally {
            // Runs on every exit, including the early ERROR returns.
            if (connection != null) connection.disconnect();
        }
    }

    private void error(Intent request, String message) {
        send(result("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * A missing request extra is put as null, so every broadcast carries the same three keys.
     */
    private Intent result(String what, Intent request) {
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
                .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
