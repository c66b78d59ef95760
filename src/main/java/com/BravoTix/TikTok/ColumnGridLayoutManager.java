/*
 * Grid layout manager that, on tablets, picks a column count giving column widths close to the
 * screen width divided by the requested count. On other devices the requested count is used
 * unchanged. The requested count is kept in the spanCount field and the chosen count goes only to
 * the base class, so each new calculation starts from the requested count. A weak reference to the
 * RecyclerView is held between attach and detach. If the view has no width yet, the calculation
 * waits for a one-shot global layout listener.
 */
package com.BravoTix.TikTok;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * A weak reference, so the layout manager does not keep a detached view alive; it is empty
     * before attach and after detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Picks the span count (columns up to columns + 8) whose column width is closest to the preferred one
    protected final int computeSpanCount(int columns) {
        RecyclerView view = this.recyclerViewRef.get();
        if (view == null) {
            return columns;
        }
        // A width of 0 means the view has not been laid out yet; the requested count is used until
        // the listener recalculates.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalculator(view));
            return columns;
        }
        Context context = view.getContext();
        if (ScreenUtils.isTablet(context)) {
            int width = view.getWidth();
            int preferredWidth = ScreenUtils.getScreenWidth(context) / columns;
            int best = columns;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Example: requested 3 columns, screen width 1200 gives a preferred width of 400. With
            // a view width of 1000, 3 columns gives 333 (diff 67) and 4 gives 250 (diff 150). The
            // diff grew, so 3 is returned. A tie keeps the smaller count.
            for (int offset = 0; offset < 9; offset++) {
                int candidate = columns + offset;
                int diff = Math.abs((width / candidate) - preferredWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = candidate;
                } else if (diff > previousDiff) {
                    return best;
                }
                previousDiff = diff;
            }
            return best;
        }
        return columns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // super's setter, so the field keeps the base count that each computation starts from.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Records the requested count as the base for later calculations, in addition to applying it.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recalculates the span count once, after the first layout that follows a zero-width attempt.
     */
    protected final class SpanRecalculator implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRecalculator(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it fires only once; older API levels have only the
            // differently named removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
