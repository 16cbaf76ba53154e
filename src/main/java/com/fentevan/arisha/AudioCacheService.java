/*
 * Keeps an in-memory audio cache map for one current cache file and runs downloads, loads, saves
 * and cross-file updates by starting worker services with intents, then reacting to their local
 * broadcasts. Public calls and onStartCommand start work; the four receivers registered in
 * onCreate update item status, the pending URI set, the job counter and the foreground
 * notification, then re-broadcast results to the app. Shared state ties the steps together:
 * cacheMap and currentFileName name the active cache, savingFileName, loadingFileName and
 * queuedFileName sequence saves and loads, and the timestamps decide whether a save is needed. A
 * static registry lets a map be found by its file name. onCreate must run before any work, and
 * onDestroy unregisters the receivers before its final save.
 */
package com.fentevan.arisha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to cacheMap. Each delegate returns an empty or
 * false value instead when cacheMap is null, which is the state after onDestroy.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the private preferences file that holds the "notfound_" flags written by
     * markNotFound and read by mergeCacheFile.
     */
    private static final String SP_NAME = "AudioCacheService";

    /**
     * Outgoing actions, each sent on the local broadcast manager with CATEGORY_DEFAULT. An
     * IntentFilter must list every category of an intent to match it, so listeners have to add
     * that category as well.
     */
    public static final String BROADCAST_STATUS_CHANGE  = "com.fentevan.arisha.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING    = "com.fentevan.arisha.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED     = "com.fentevan.arisha.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED        = "com.fentevan.arisha.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED          = "com.fentevan.arisha.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED         = "com.fentevan.arisha.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED      = "com.fentevan.arisha.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.fentevan.arisha.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Shared by broadcastError, which carries an empty EXTRA_FILE and no message, and
     * broadcastErrorMessage, which carries both.
     */
    public static final String BROADCAST_ERROR          = "com.fentevan.arisha.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used both in outgoing broadcasts and in requests to the worker services;
     * EXTRA_FROM_URI holds the cache key and EXTRA_TO_PATH the local file path.
     */
    public static final String EXTRA_FILENAME       = "com.fentevan.arisha.extra.FILENAME";
    public static final String EXTRA_STATUS         = "com.fentevan.arisha.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE  = "com.fentevan.arisha.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI       = "com.fentevan.arisha.extra.FROM_URI";
    public static final String EXTRA_TO_PATH        = "com.fentevan.arisha.extra.TO_PATH";
    public static final String EXTRA_KEY            = "com.fentevan.arisha.extra.KEY";
    public static final String EXTRA_PATH           = "com.fentevan.arisha.extra.PATH";
    public static final String EXTRA_FILE           = "com.fentevan.arisha.extra.FILE";
    public static final String EXTRA_OVERWRITE      = "com.fentevan.arisha.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY       = "com.fentevan.arisha.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT  = "com.fentevan.arisha.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED  = "com.fentevan.arisha.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.fentevan.arisha.extra.MERGE_AND_DELETE";


    /**
     * The same id is passed to startForeground and to notify in the PROGRESS handler, so progress
     * updates replace the foreground notification instead of adding a second one.
     */
    private static final int FOREGROUND_ID      = R.id.audio_download_notification;

    /**
     * First constructor argument for every AudioCacheMap this service creates, in the field
     * initializer, switchCache and onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Turns the map's per-file delete result into a DELETED broadcast or an error broadcast with a
     * formatted message. It is passed to every new map and reattached to every map this service
     * adopts from the registry.
     */
    private AudioCacheMap.CacheListener cacheDeleteListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * File name that cacheMap belongs to; empty until the first setCurrentFile. Download
     * broadcasts are compared against it to decide whether they concern the active cache.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress, empty when none. startSaving refuses a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, empty when none. startLoading skips a repeated request for
     * this name until the loader receiver clears it.
     */
    private String loadingFileName;
    /**
     * File whose load waits for the running save to finish; any end of that save (SAVED, CANCELLED
     * or ERROR) starts it.
     */
    private String queuedFileName = "";

    /**
     * isSaveNeeded compares these two values. Example: a change at 1000 ms and a save started at
     * 1200 ms means no save is needed. Another change at 1300 ms, even while that save runs, makes
     * one needed. Equal times count as saved.
     */
    private long lastChangeTime;
    /**
     * Changed only by the saver receiver on SAVED. A cancelled or failed save leaves it unchanged,
     * so the pending change still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaving before the saver starts; SAVED copies it to lastSaveTime, so changes
     * made while the save runs still count as unsaved.
     */
    private long savingStartTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that hold the foreground notification. Each start adds one, and each
     * finished, cancelled or failed counted download removes one; when it reaches zero the cache
     * is saved if changed and foreground mode ends.
     */
    private int activeJobs;

    /**
     * Created in onCreate; every send and receiver registration goes through it, so these
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Optional outside listener, called after the STATUS_CHANGE broadcast; null means none.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Each call counts one job. Repeated startForeground calls with the same id update the one
     * notification rather than stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeJobs += 1;
        startForeground(FOREGROUND_ID, notification);
    }





    /**
     * Attached to every map that becomes current. Stamping lastChangeTime here is what makes
     * isSaveNeeded true after any reported status change.
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_STATUS_CHANGE)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS, status.name())
                    .putExtra(EXTRA_FILE, key));

            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service
     * instance. It is created lazily on the first registration and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null cache removes the entry, which also keeps nulls out of ConcurrentHashMap, since that
     * map rejects them. An empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or a registry that was never created.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;

        return cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    // Remembers cache files that were merged away or not found, so they are not merged again
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp == null) return;

        SharedPreferences.Editor spe = sp.edit();
        if (spe == null) return;

        // mergeCacheFile reads this same key; apply writes the preferences in the background.
        spe.putBoolean("notfound_".concat(filename), true);
        spe.apply();
    }

    /**
     * Built at construction with only the delete listener; onCreate attaches the status listener.
     * switchCache and mergeAndDelete replace it, and onDestroy sets it to null, which is why each
     * public method checks for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
    /**
     * For the same name, nothing happens. If another file was current, its map is registered and
     * saved under the old name and the new file's map is switched in without merging. If no file
     * was current yet, the switch merges, so items gathered before any file was set carry over.
     * Example: currentFileName is "" and cacheMap holds earlier downloads; setCurrentFile("a")
     * merges them into a's map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) return;

        if (cacheMap != null) {
            if (filename.equals(currentFileName)) return;

            if (currentFileName != null && currentFileName.length() > 0) {
                registerCache(currentFileName, cacheMap);
                saveCache(currentFileName);

            } else {
                switchCache(filename, true);
                return;
            }
        }
        // Reached after the old file's save has started, or when cacheMap is null.
        switchCache(filename, false);
    }

    // Makes the cache registered for the file current; creates and loads one if none is registered
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap current = getCache(filename);
        if (current == null) {
            current = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
            current.statusListener = internalStatusListener;
            // Only a brand-new map merges here, taking in the contents of the map it replaces.
            if (merge && cacheMap != null) current.merge(cacheMap);

            registerCache(filename, current);

            // A new map starts empty, so the stored file is loaded. On LOADED, the loader receiver
            // calls switchCache again with merge.
            startLoading(filename);
        } else {
            // Maps taken from the registry may have lost their listeners, since onDestroy clears
            // them, so both are reattached.
            current.deleteListener = cacheDeleteListener;
            current.statusListener = internalStatusListener;

            // The identity check stops a map from being merged into itself when the registered map
            // is already current.
            if (merge && cacheMap != null && current != cacheMap) {
                current.merge(cacheMap);
            }
        }
        cacheMap = current;
        currentFileName = filename;
    }

    /**
     * Used when a merge load finishes. The other file's registered map becomes current after
     * taking in the old current map, and is re-registered under currentFileName. The other file is
     * then deleted from disk in the background, flagged as not found and dropped from the
     * registry. Returns false when the name is empty, is the current file or has no registered
     * map; the LOADED handler then sends no LOADED broadcast.
     */
    private boolean mergeAndDelete(String file) {
        if (file != null && file.length() > 0 && !file.equals(currentFileName)) {
            AudioCacheMap map = getCache(file);
            if (map != null) {
                map.deleteListener = cacheDeleteListener;
                map.statusListener = internalStatusListener;

                if (map != cacheMap && cacheMap != null) {
                    map.merge(cacheMap);
                }

                cacheMap = map;

                registerCache(currentFileName, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete callback ignores the result.
                File oldFile = getFileStreamPath(file);
                final String filename = oldFile.getAbsolutePath();
                if (oldFile.exists()) {
                    DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {}
                    });
                    deleter.execute(filename);
                }
                // The flag is set even when no file existed on disk, so mergeCacheFile will not
                // request this name again.
                markNotFound(AudioCacheService.this, file);

                if (file.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(file);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Hands a finished download that belongs to a non-current cache file to AudioCacheUpdater,
     * started as a foreground service. The request gets all extras of the downloader broadcast,
     * such as autoplay and its PendingIntent, plus the target file, key and path. If any of the
     * three strings is null or empty, nothing is started.
     */
    private void startCacheUpdate(String cacheFilename, String key, String path, Intent source) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent update = new Intent("com.fentevan.arisha.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                update.putExtras(source.getExtras());
            }
            update.putExtra("com.fentevan.arisha.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            update.putExtra(EXTRA_KEY, key);
            update.putExtra(EXTRA_PATH, path);
            ContextCompat.startForegroundService(this, update);
        }
    }

    /**
     * URIs with an unfinished download. The set is null whenever it is empty, so each removal
     * nulls it after the last element and every reader checks for null.
     */
    private Set<String> pendingUrls;
    /**
     * startDownload uses it to treat a repeated request as already running. The receivers use it
     * to decide whether a finished URI releases a job.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }
    private void addPending(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();

        pendingUrls.add(url);
    }

    /**
     * Saves unconditionally, unlike saveCacheIfChanged, which first checks the timestamps.
     */
    private void saveCache(String filename) { startSaving(filename, cacheMap); }

    /**
     * Called when the last job ends and in onDestroy.
     */
    private void saveCacheIfChanged() {
        if (isSaveNeeded()) {
            startSaving(currentFileName, cacheMap);

        }
    }
    /**
     * Reports that a download was skipped because the cached file already exists on disk.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_ALREADY_IN_CACHE)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }
    final void broadcastDownloaded(String uri, String path) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }
    /**
     * Also used by the map's delete listener, which passes a cache key rather than a URI as the
     * first argument.
     */
    final void broadcastDeleted(String uri, String path) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }

    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
    /**
     * Receivers cannot tell which item failed from this broadcast. It is used when the failing
     * worker supplied no message.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILE, ""));
    }
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The first argument goes into EXTRA_FILE; the download handlers pass the URI key there.
     */
    final void broadcastErrorMessage(String path, String error) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, error)
                .putExtra(EXTRA_FILE, path));
    }

    /**
     * This and the following setters do nothing once onDestroy has set cacheMap to null.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false for an empty URI, a null map or unavailable storage.
     * Example: the first call for "u" sets QUEUED, names the file, starts FileDownloader, moves
     * activeJobs from 0 to 1 and adds "u" to pending; a second call returns true at once.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite set the cache check is skipped. A cached entry whose file has
            // vanished also falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (Storage.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // The directory is created before the downloader writes to the path below; the
                // mkdirs result is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is stored before the intent is built, because the path sent to the
                // downloader is read back from the map.
                String fileName = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, fileName);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, uri);
                download.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                download.putExtra("com.fentevan.arisha.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The receiver compares the AUDIO_CACHE_FILENAME of downloader broadcasts with
                // currentFileName to tell whether a result belongs to the active cache; this is
                // the value sent for that check.
                download.putExtra("com.fentevan.arisha.extra.AUDIO_CACHE_FILENAME", currentFileName);
                download.putExtra("com.fentevan.arisha.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                download.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                download.putStringArrayListExtra("com.fentevan.arisha.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                // Shown with empty text; the PROGRESS handler later fills in the file name and
                // progress bar.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(download);
                // The DOWNLOADING handler adds the URI again, which does not change a set.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    // Loads another cache file to merge it into the current cache and delete it afterwards
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_".concat(filename), false);
            }
            // Skipped for a file flagged by markNotFound and for the current file. The
            // EXTRA_MERGE_AND_DELETE flag makes the loader receiver route the load to
            // mergeAndDelete.
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The status and job count change
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancel = new Intent("com.fentevan.arisha.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra(EXTRA_FROM_URI, uri);
                cancel.putExtra("com.fentevan.arisha.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.fentevan.arisha.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true once a cached entry is being removed and false when nothing qualifies. If the
     * file is already gone, the entry is reset at once without a broadcast. Otherwise deletion
     * runs in the background, and success resets the entry to not cached and READY and broadcasts
     * DELETED. A cached entry with an empty path still returns true but changes nothing.
     */
    public final boolean deleteCached(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && Storage.isAvailable() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This and the following lookups return empty values when cacheMap is null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * A broadcast counts as current when its AUDIO_CACHE_FILENAME equals currentFileName; a
     * missing name never counts. Except for DOWNLOADED, a non-current broadcast is acted on only
     * if the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.fentevan.arisha.extra.AUDIO_CACHE_FILENAME");
            boolean current = filename != null && filename.equals(currentFileName);

            if ("com.fentevan.arisha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                if (!current && !cacheMap.contains(uri)) return;

                String path = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                // Marks downloads reported by the worker as pending without adding a job.
                addPending(uri);

                broadcastDownloading(uri, path);

                return;

            }
            if ("com.fentevan.arisha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;

                // The current map is updated when the result is current or the map already holds
                // the URI.
                if (current || cacheMap.contains(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setCached(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                    // For another cache file, autoplay and DOWNLOADED come with the updater's SAVED.
                    if (current && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Read before the removal below, which would make isPending false. Example:
                    // pending is {u}, the result is not current and activeJobs is 1; wasCounted is
                    // true, u is removed, activeJobs drops to 0, the cache is saved if changed and
                    // foreground mode ends.
                    boolean wasCounted = current || isPending(uri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    if (current) broadcastDownloaded(uri, path);

                    if (wasCounted) {
                        activeJobs -= 1;
                        if (activeJobs <= 0) {
                            // Clamped so that an extra release cannot leave the count negative.
                            activeJobs = 0;

                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                // A non-current result goes to the updater even if the current map was also
                // updated above.
                if (!current) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // The download belongs to another cache file, which is updated separately
                    startCacheUpdate(filename, uri, path, intent);
                }
                return;
            }
            if ("com.fentevan.arisha.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                if (!current && !cacheMap.contains(uri)) return;

                long progressBytes = intent.getLongExtra("com.fentevan.arisha.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                String file = "";
                if (path != null) {
                    // Keeps only the part after the last '/' or, failing that, the last '\'.
                    // Example: "/data/cache/abc.mp3" gives "abc.mp3", and "abc.mp3" stays whole.
                    int separator = path.lastIndexOf('/');
                    if (separator < 0) {
                        separator = path.lastIndexOf('\\');
                    }
                    if (separator >= 0) {
                        file = path.substring(separator + 1);
                    } else {
                        file = path;
                    }
                }

                // The builder is shared, so this text and progress stay in it for later builds
                // until showForegroundNotification resets the text.
                Notification foregroundNotification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                notificationManager.notify(FOREGROUND_ID, foregroundNotification);

                return;
            }
            if ("com.fentevan.arisha.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                if (!current && !cacheMap.contains(uri)) return;

                // Cancel and error results release a job only when the result is current or the
                // URI was pending, as in DOWNLOADED.
                cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                if (current || isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeJobs -= 1;
                    if (activeJobs <= 0) {
                        activeJobs = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.fentevan.arisha.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                if (!current && !cacheMap.contains(uri)) return;

                cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A non-empty message is sent with the URI; otherwise the generic error goes out
                // without naming the item.
                if (error != null && error.length() > 0) {
                    broadcastErrorMessage(uri, error);
                } else {
                    broadcastError();
                }

                if (current || isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeJobs -= 1;
                    if (activeJobs <= 0) {
                        activeJobs = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Reacts only to broadcasts naming savingFileName. SAVED, CANCELLED and ERROR all end the save
     * and start any queued load, but only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fentevan.arisha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if (path != null && path.equals(savingFileName)) {
                    // The start time is copied rather than the current time, so changes made
                    // during the save remain unsaved.
                    lastSaveTime = savingStartTime;

                    broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_SAVED)
                            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, path));

                    savingFileName = "";

                    // The queued load starts only after this save has ended.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.fentevan.arisha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.fentevan.arisha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles two kinds of load. A plain LOADED is applied only if the file is still current and
     * is otherwise ignored. A merge load, marked by EXTRA_MERGE_AND_DELETE, goes to
     * mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fentevan.arisha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file == null || file.length() <= 0) return;

                // A merge load folds the loaded file into the current cache and deletes it
                boolean merged = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merged) {
                    if (mergeAndDelete(file)) {
                        // Marks the merged content as unsaved, so the next saveCacheIfChanged
                        // writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        return;
                    }
                } else if (file.equals(currentFileName)) {
                    // The registered map for the file becomes current, taking in the in-memory map
                    // when the two differ.
                    switchCache(file, true);

                    if (file.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.fentevan.arisha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);

                    loadingFileName = "";
                }
                return;
            }
            // For a merge load, a missing file is flagged so mergeCacheFile stops asking for it.
            // For a plain load, an error is reported only if the name matches the load in
            // progress.
            if ("com.fentevan.arisha.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FILENAME);
                boolean merged = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merged) {
                    markNotFound(AudioCacheService.this, from);
                    return;
                }
                if (from != null && from.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
                return;
            }
            if ("com.fentevan.arisha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean merged = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a broadcast.
                if (!merged) {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ignores empty names and the file already loading. Example: two startLoading("a") calls
     * before LOADED start only one loader. A queued request for the same file is satisfied and
     * cleared.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        loadingFileName = filename;

        startService(intent);

        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Ignores empty names, a null map and a name already being saved. The map is registered first,
     * so getCache(filename) returns it while the save runs. startForegroundService is used, so on
     * Android 8 and later the saver must call startForeground shortly after it starts.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        intent.putExtra(EXTRA_FILENAME, filename);

        savingFileName = filename;
        savingStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles results of startCacheUpdate for non-current cache files. SAVED fires any autoplay
     * intent and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR release a job only for a
     * pending URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fentevan.arisha.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0) return;

                String path = intent.getStringExtra(EXTRA_PATH);

                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                if (isPending(uri)) {
                    // pendingUrls cannot be null here, because isPending just returned true.
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty()) pendingUrls = null;

                    broadcastDownloaded(uri, path);

                    activeJobs -= 1;
                    if (activeJobs <= 0) {
                        activeJobs = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, path);
                }
                return;
            }
            if ("com.fentevan.arisha.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0) return;

                if (isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeJobs -= 1;
                    if (activeJobs <= 0) {
                        activeJobs = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.fentevan.arisha.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0) return;

                if (isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeJobs -= 1;
                    if (activeJobs <= 0) {
                        activeJobs = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }

    /**
     * Runs before any command. The broadcast manager is needed by every later send, the map gets
     * its status listener, and the four receivers are registered so worker results reach this
     * instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8 and later. The "audio_cache" id must match
        // the one in getNotificationBuilder; the channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel cacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            cacheChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            cacheChannel.setShowBadge(false);
            cacheChannel.enableLights(false);
            cacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(cacheChannel);
        }
        // A null map, or the shared AudioCacheMap.EMPTY instance, is replaced with a fresh map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

        }

        cacheMap.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filters = new IntentFilter("com.fentevan.arisha.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.fentevan.arisha.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.fentevan.arisha.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.fentevan.arisha.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.fentevan.arisha.FileDownloader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filters);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filters = new IntentFilter("com.fentevan.arisha.AudioCacheSaver.broadcast.SAVED");
            filters.addAction("com.fentevan.arisha.AudioCacheSaver.broadcast.CANCELLED");
            filters.addAction("com.fentevan.arisha.AudioCacheSaver.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filters);
                // Each instance starts with no save in progress.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filters = new IntentFilter("com.fentevan.arisha.AudioCacheLoader.broadcast.LOADED");
            filters.addAction("com.fentevan.arisha.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filters.addAction("com.fentevan.arisha.AudioCacheLoader.broadcast.CANCELLED");
            filters.addAction("com.fentevan.arisha.AudioCacheLoader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filters);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filters = new IntentFilter("com.fentevan.arisha.AudioCacheUpdater.broadcast.SAVED");
            filters.addAction("com.fentevan.arisha.AudioCacheUpdater.broadcast.CANCELLED");
            filters.addAction("com.fentevan.arisha.AudioCacheUpdater.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filters);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

    }

    /**
     * Receivers are unregistered first, so no late worker broadcast touches the map. The save
     * check runs before cacheMap is set to null; after that, startSaving would reject the null
     * map. The result of this final save is not received here, because the saver receiver is
     * already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when no name is given, and DOWNLOAD and DELETE forward their extras.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            boolean isOnlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With ONLY_IF_CHANGED set, the save runs only if isSaveNeeded is true. A name that is
            // still empty is then ignored by startSaving.
            if (!isOnlyIfChanged || isSaveNeeded())
                saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            startLoading(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {

        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCached(uri);

        }

        return START_NOT_STICKY;
    }


    /**
     * Sent when the downloader reports that a transfer has begun, with the key and target path.
     */
    private void broadcastDownloading(String uri, String path) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_DOWNLOADING)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TO_PATH, path));
    }


    /**
     * Built once and reused, so settings from earlier builds carry over. setOnlyAlertOnce keeps
     * frequent progress updates from alerting again, and setOngoing keeps the notification from
     * being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Actions handled by onStartCommand.
     */
    public static final String ACTION_START         = "com.fentevan.arisha.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE    = "com.fentevan.arisha.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE    = "com.fentevan.arisha.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM      = "com.fentevan.arisha.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD      = "com.fentevan.arisha.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE        = "com.fentevan.arisha.AudioCache.action.DELETE";

    /**
     * Key of the total size read from the downloader's PROGRESS broadcasts.
     */
    public static final String EXTRA_TOTAL_BYTES    = "com.fentevan.arisha.extra.TOTAL_BYTES";

}
