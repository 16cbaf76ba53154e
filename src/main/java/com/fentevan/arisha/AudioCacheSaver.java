/*
 * Writes one registered cache map to the app's private storage as a foreground IntentService. The
 * map is looked up when the intent is handled, not when it was sent, so the file gets the entries
 * current at that moment. write and startForeground are also called by AudioCacheUpdater.
 */
package com.fentevan.arisha;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

import static com.fentevan.arisha.AudioCacheService.EXTRA_FILENAME;

/**
 * Writes the map registered for EXTRA_FILENAME (AudioCacheService.getCache) to that file in the
 * app's private files, then broadcasts SAVED, or ERROR when no map is registered or the write
 * fails. Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.fentevan.arisha.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start before the intent is queued, so the foreground call comes promptly
        // after startForegroundService even while earlier work is still waiting.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        boolean saved = false;
        if (map != null) {
            try {
                write(this, filename, map);
                saved = true;
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"))
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * Replaces the private file with the map's entries.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates the existing file first, so an exception during writeTo leaves a
        // partial file, not the old contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    /**
     * The foreground notification of the services that AudioCacheService starts with
     * startForegroundService, on its "audio_cache" channel. Each service class has an id of its
     * own, so one stopping does not take down another's notification.
     */
    static void startForeground(Service service) {
        // A class always hashes to the same id, so repeated starts of one service update a single
        // notification instead of adding more.
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }
}
