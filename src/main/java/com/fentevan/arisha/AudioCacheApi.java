/*
 * Declares the operations a bound client uses on the audio cache: starting, cancelling and
 * deleting downloads by URI, choosing and merging cache files, reading an entry by key, and
 * changing an entry's status, progress or cached flag.
 */
package com.fentevan.arisha;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService, which LocalBinder hands over.
 */
public interface AudioCacheApi {
    /**
     * Called with the key and its new status after each change made through AudioCacheMap's
     * status, progress or cached setters.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean download(String uri);
    void cancelDownload(String uri);
    boolean deleteCached(String uri);

    void setCurrentFile(String filename);
    void mergeCacheFile(String filename);

    CacheItem getItem(String key);
    boolean contains(String key);
    boolean isCached(String key);
    String getPath(String key);
    String getFileName(String key);
    String getCacheDirectory();

    void setStatus(String key, CacheItem.Status status);
    void setProgress(String key, int progress);
    void setProgress(String key, int progress, CacheItem.Status status);
    void setCached(String key, boolean cached);
}
