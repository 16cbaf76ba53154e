/*
 * Immutable snapshot of one cache entry: file name, whether the file is present, download status
 * and progress. empty() is what AudioCacheMap returns for a key it does not hold.
 */
package com.fentevan.arisha;

/**
 * One entry of the download cache. Items are never changed in place: AudioCacheMap puts a new
 * item for every change, so an item handed out stays as it was read.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The name of the file in the cache directory, empty until a download names one.
     */
    public final String fileName;
    public final boolean cached;
    public final Status status;
    /**
     * Saved cache files keep no progress, so it is 0 for every loaded entry.
     */
    public final int progress;

    CacheItem(String fileName, boolean cached, Status status, int progress) {
        this.fileName = fileName;
        this.cached = cached;
        this.status = status;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return new CacheItem("", false, Status.READY, 0);
    }
}
