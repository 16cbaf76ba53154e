/*
 * Two read-only queries on the context's display resources.
 */
package com.fentevan.arisha;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager asks of the display.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A landscape display takes several columns.
     */
    static boolean useMultipleColumns(Context context) {
        // Any other orientation, undefined included, means one column.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's shorter side in pixels, its width when held upright.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080x1920 gives 1080 in either orientation, so the value does not change on
        // rotation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
