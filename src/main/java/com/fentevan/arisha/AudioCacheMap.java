/*
 * Holds the download cache entries of one cache file in insertion order and caps their number,
 * evicting the oldest entry and deleting its file. Every setter builds a new CacheItem from the
 * current one and stores it through put, the only writer and the place where eviction happens;
 * changed also tells statusListener. writeTo and readFrom give the stored form, and createFileName
 * with getDirectory give where a download lands.
 */
package com.fentevan.arisha;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by URI, oldest first. The loader thread fills a map while
 * the main thread reads it, so every access holds the map's lock, and a change reads and puts the
 * item in one hold of it.
 */
public class AudioCacheMap {
    public interface CacheListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0 every put is evicted at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile CacheListener deleteListener;

    /**
     * The most entries kept: past it the oldest entry goes, and its file with it if cached.
     */
    private final int size;
    /**
     * Insertion-ordered, and putting an existing key keeps its place, so the first entry is the
     * oldest key added, not the least recently changed one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, CacheListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the other map's entries; where both hold a key, the other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // snapshot takes and releases the other map's lock before any put takes this one, so the
        // two locks are never held together.
        for (Map.Entry<String, CacheItem> entry : other.snapshot()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        return new ArrayList<>(items.entrySet());
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key reads as an empty item, so the getters never return null and a setter can
        // start a new entry from those defaults.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Empty while the entry has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * This goes straight to put, so unlike the setters below it does not notify statusListener.
     */
    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(fileName, item.cached, item.status, item.progress));
    }

    /**
     * The read and the replacement happen in one hold of the lock, so a concurrent setter cannot
     * undo this change; the listener is called while the lock is still held.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = getItem(key);
        changed(key, new CacheItem(item.fileName, item.cached, status, item.progress));
    }

    public synchronized void setProgress(String key, int progress) {
        setProgress(key, progress, getStatus(key));
    }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        CacheItem item = getItem(key);
        changed(key, new CacheItem(item.fileName, item.cached, status, progress));
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = getItem(key);
        changed(key, new CacheItem(item.fileName, cached, item.status, item.progress));
    }

    /**
     * Callers hold the lock. The volatile listener is read once into a local so it cannot turn
     * null between the check and the call.
     */
    private void changed(String key, CacheItem item) {
        put(key, item);
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, item.status);
    }

    /**
     * A new key goes last. When that makes the map too big, the oldest entries go, and the file
     * of each cached one is deleted off the main thread, reported to deleteListener.
     */
    private synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        // The iterator walks oldest first. Since every insertion comes through here, the map is
        // over size by at most one, so one entry goes; with size 0 that is the entry just put.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
                items.size() > size; ) {
            Map.Entry<String, CacheItem> oldest = it.next();
            it.remove();
            // An entry that is not cached, or has no file name, has no file to delete and is just
            // dropped.
            if (!oldest.getValue().cached || oldest.getValue().fileName.length() == 0) continue;

            // Key and path are captured now because the entry is already removed when the delete
            // result arrives.
            final String oldKey = oldest.getKey();
            final String path = new File(getDirectory(), oldest.getValue().fileName).getPath();

            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    CacheListener listener = deleteListener;
                    if (listener != null) listener.onFileDeleted(oldKey, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * The app's cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fentevan.arisha/cache").getPath();
    }

    /**
     * A new unique name that keeps the extension of the URI's last path segment, if any, as
     * it stands in the URI (still encoded, so it holds no separator).
     */
    public String createFileName(String uri) {
        String path = Uri.parse(uri).getEncodedPath();
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        int dot = name.lastIndexOf('.');
        return UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * The cache file format, used by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater:
     * one record per entry, oldest first, each the key, the file name and the cached flag.
     */
    void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Writing from a snapshot keeps the lock free while the stream is slow.
        for (Map.Entry<String, CacheItem> entry : snapshot()) {
            // writeUTF stores a two-byte length, so a key or name over 65535 encoded bytes throws
            // UTFDataFormatException.
            data.writeUTF(entry.getKey());
            data.writeUTF(entry.getValue().fileName);
            data.writeBoolean(entry.getValue().cached);
        }
        data.flush();
    }

    /**
     * Adds the entries read; a key the map already holds keeps its entry, as that is newer.
     */
    void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            String key;
            try {
                // End of stream at a record boundary is the normal end; an EOF inside a record
                // reaches the caller as an IOException.
                key = data.readUTF();
            } catch (EOFException end) {
                return;
            }
            // Fields are read in the order writeTo wrote them; status and progress are not stored,
            // so every loaded entry starts READY at 0.
            CacheItem item = new CacheItem(data.readUTF(), data.readBoolean(),
                    CacheItem.Status.READY, 0);
            // Check and put share one hold of the lock, so an entry set on another thread between
            // them is not overwritten.
            synchronized (this) {
                if (!items.containsKey(key)) put(key, item);
            }
        }
    }
}
