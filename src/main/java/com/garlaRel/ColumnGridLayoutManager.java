/*
 * On large screens, a GridLayoutManager raises its column count so that tile width in the
 * RecyclerView comes close to the screen width divided by the starting count. The count is
 * recomputed when the manager is attached. If the view has no width yet, a one-time global layout
 * listener recomputes it after layout. The view is held weakly and cleared on detach.
 */
package com.garlaRel;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A Grid layout manager that computes the appropriate span count for the current screen.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Kept in step by the setSpanCount override, and used as the starting count for every
     * recompute.
     */
    protected int spanCount;
    /**
     * Holds the view weakly; while it is empty, computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int initialSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        // If the recycler view's width is not yet available, add a layout listener and
        // re-compute the span count when the width becomes available.
        if (recyclerView.getWidth() == 0) {
            // A new listener is added on each call made while the width is 0; each listener
            // removes itself after it runs once.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            // Example: screen 1200 and initial count 3 give a preferred width of 400. For a view
            // width of 1000, count 3 gives 333 (difference 67, the best so far) and count 4 gives
            // 250 (difference 150, rising), so the loop stops and returns 3.
            final int preferredTileWidth = screenWidth / initialSpanCount;
            int candidatePartitionCount = initialSpanCount;
            int prevCandidateSizeDiff = Integer.MAX_VALUE;
            int bestCandidate = initialSpanCount;
            int bestCandidateSizeDiff = prevCandidateSizeDiff;
            final int maxPartitionCount = 9;

            // Try increasing column counts until the tile width stops getting closer
            // to the preferred width.
            final int maxCandidatePartitionCount = initialSpanCount + maxPartitionCount;
            boolean sizeDiffIncreasing = false;
            // Candidates run from the initial count to initial+8, so the result is never below the
            // initial count. The loop stops after the first difference that is larger than the one
            // before it.
            for (; candidatePartitionCount < maxCandidatePartitionCount
                    && ! sizeDiffIncreasing; ++candidatePartitionCount) {

                int candidateSize = recyclerViewWidth / candidatePartitionCount;
                int candidateSizeDiff = Math.abs(candidateSize - preferredTileWidth);

                if (candidateSizeDiff < bestCandidateSizeDiff) {
                    bestCandidate = candidatePartitionCount;
                    sizeDiffIncreasing = false;
                    bestCandidateSizeDiff = candidateSizeDiff;
                } else if (candidateSizeDiff > prevCandidateSizeDiff) {
                    sizeDiffIncreasing = true;
                }
                prevCandidateSizeDiff = candidateSizeDiff;
            }
            return bestCandidate;
        } else {
            // Only large screens are recomputed.
            return initialSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The count is computed from the stored spanCount, so a later attach starts from the last
        // computed count rather than the constructor's.
        int computedSpanCount = computeSpanCount(spanCount);
        setSpanCount(computedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes computeSpanCount return its input until the next attach.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    final protected class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        final public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before recomputing, so it runs once. Before Jelly
                // Bean only the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Now that the width is known, recompute the span count.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The new count is applied through the view's current layout manager, starting from
            // this manager's stored count.
            int computedSpanCount = computeSpanCount(spanCount);
            layoutManager.setSpanCount(computedSpanCount);
        }
    }
}
