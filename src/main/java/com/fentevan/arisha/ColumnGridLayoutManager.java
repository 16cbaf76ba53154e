/*
 * Grid layout manager for a RecyclerView that, where DisplayUtils allows multiple columns, raises
 * the requested span count so each column comes close to the width one column of the requested
 * count would have across the whole screen. The requested count is kept in spanCount, while
 * computed counts go straight to the superclass. Recomputation happens on attach; if the view has
 * no width yet, a one-shot layout listener recomputes afterwards.
 */
package com.fentevan.arisha;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int defaultSpanCount) {

        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // Zero width means the view has not been laid out yet, so the default is used for now.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();
        final boolean multiColumn = DisplayUtils.useMultipleColumns(context);
        if (!multiColumn) {
            return defaultSpanCount;
        }

        // pick the column count whose column width comes closest to the target width
        int bestColumnCount = defaultSpanCount;
        int width = recyclerView.getWidth();
        int screenWidth = DisplayUtils.getScreenWidth(context);
        int targetColumnWidth = screenWidth / defaultSpanCount;
        int minDiff = Integer.MAX_VALUE;
        int prevDiff = Integer.MAX_VALUE;
        int diff;
        // Tries up to nine counts from the default upward and stops once the difference starts
        // growing. Example: default 2 and screen 1080 give a target of 540; width 1600 yields
        // differences 260, 7 and 140 for 2, 3 and 4 columns, so the loop stops and returns 3.
        for (int n = 0; n < 9; n++) {
            int columnCount = defaultSpanCount + n;
            diff = Math.abs(width / columnCount - targetColumnWidth);
            if (diff < minDiff) {
                minDiff = diff;
                bestColumnCount = columnCount;
            }
            else if (diff > prevDiff) {
                break;
            }
            prevDiff = diff;
        }
        return bestColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Uses the superclass setter so the computed count does not overwrite the requested one in
        // spanCount.
        super.setSpanCount(computeSpanCount(spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);

    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);
        // Keeps the requested count as the base for later recomputes; it does not recompute by
        // itself.
        this.spanCount = spanCount;

    }

    /**
     * Weak, so the manager holds no strong reference to the view; cleared on detach, after which
     * computeSpanCount returns the default.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * The span count asked for, the default of computeSpanCount; computed counts go to the
     * superclass alone. It has no initializer, so a value stored by setSpanCount during the
     * superclass constructor is not overwritten afterwards.
     */
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        public SpanCountUpdater(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;

        }

        @Override
        public final void onGlobalLayout() {

            // Removes itself before recomputing so it runs only after the first layout; below API
            // 16 the older method name is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));

        }

        private RecyclerView recyclerView;

    }

}
