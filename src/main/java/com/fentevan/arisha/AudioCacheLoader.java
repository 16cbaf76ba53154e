/*
 * Loads one saved cache file into memory on a queued background worker. onHandleIntent takes the
 * map AudioCacheService already holds for the file name, or builds a fresh one sized by
 * defaultCacheSize, and fills it through read. A fresh map is registered only after a successful
 * read, so a missing or unreadable file never leaves a new empty map registered. The outcome goes
 * out as a local broadcast.
 */
package com.fentevan.arisha;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import static com.fentevan.arisha.AudioCacheService.EXTRA_FILENAME;
import static com.fentevan.arisha.AudioCacheService.EXTRA_MERGE_AND_DELETE;

/**
 * Reads the private file EXTRA_FILENAME into the map registered for it, or into a new map that
 * it then registers, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the
 * EXTRA_MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.fentevan.arisha.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file name, so nothing is read or broadcast.
        if (intent == null) return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap registered = AudioCacheService.getCache(filename);
        AudioCacheMap map = registered != null ? registered
                : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Assumed until a failure below overwrites it; when an IOException hits a registered map,
        // the entries read before it stay in that map.
        String result = "LOADED";
        try {
            if (!read(this, filename, map)) {
                result = "FILE_NOT_FOUND";
            } else if (registered == null) {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * Adds the private file's entries to the map; false when there is no such file.
     */
    static boolean read(Context context, String filename, AudioCacheMap map) throws IOException {
        // Only FileNotFoundException is caught here and turned into false; any other read error
        // reaches the caller as an IOException.
        try (InputStream in = context.openFileInput(filename)) {
            map.readFrom(in);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
