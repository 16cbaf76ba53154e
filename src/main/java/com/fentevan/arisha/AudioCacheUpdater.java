/*
 * Marks one key as downloaded in a cache file other than the current one and writes that file
 * back, as a foreground IntentService. It fills a fresh map with AudioCacheLoader.read when none
 * is registered, records the file name, cached flag and status through the map's setters, and
 * saves with AudioCacheSaver.write.
 */
package com.fentevan.arisha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import static com.fentevan.arisha.AudioCacheService.EXTRA_KEY;
import static com.fentevan.arisha.AudioCacheService.EXTRA_PATH;

/**
 * SET_DOWNLOADED: records EXTRA_KEY as downloaded to EXTRA_PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. The map registered
 * for the file is updated when there is one, so a later switch back to it sees the entry;
 * otherwise the file is read first. Broadcasts SAVED or ERROR with the extras it was given.
 * Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.fentevan.arisha.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.fentevan.arisha.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fentevan.arisha.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // This map is never registered, so the change lives only in the saved file; a
                // missing file is ignored and yields a file holding just this entry.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                AudioCacheLoader.read(this, filename, map);
            }
            // Only the last path segment is kept, because getPath joins it back onto the cache
            // directory. Example: <dir>/ab.mp3 stores ab.mp3.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
