/*
 * Static helper only; the private constructor keeps it from being instantiated.
 */
package com.fentevan.arisha;

import android.os.Environment;

final class Storage {
    private Storage() {}

    /**
     * The cache directory lives on external storage, which is usable only while mounted.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
