/*
 * Grid layout manager that, on tablets, may raise the configured column count so that cells stay
 * near a target width. setSpanCount records the base count. Attaching to a RecyclerView stores a
 * weak reference to it and applies computeSpanCount; if the view has no width yet, a one-shot
 * global layout listener repeats the computation after layout. Detaching clears the reference,
 * after which the base count is used unchanged.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs once per registration;
            // the older removal method is used below Jelly Bean, where the newer one does not
            // exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the superclass setter directly, so the recomputed count does not replace the
            // base count kept in spanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    protected final int computeSpanCount(int spanCount) {
        RecyclerView currentRecyclerView = recyclerViewRef.get();
        if (currentRecyclerView == null) {
            return spanCount;
        }
        if (currentRecyclerView.getWidth() == 0) {
            // Not laid out yet: recompute once the width is known.
            currentRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(currentRecyclerView));
            return spanCount;
        }
        Context context = currentRecyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int recyclerViewWidth = currentRecyclerView.getWidth();
            // The target cell width is the screen width divided by the base count. The loop tries
            // the base count and the next eight, keeps the count whose cell width is nearest the
            // target, and stops once the difference starts growing. Example: with a 1200 px screen
            // and a base of 3, the target is 400; a 1000 px view gives 333 (diff 67) at 3 and 250
            // (diff 150) at 4, so the loop stops and keeps 3.
            int idealCellWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount, minDiff = Integer.MAX_VALUE, prevDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; ++i) {
                int newSpanCount = spanCount + i;
                int diff = Math.abs(recyclerViewWidth / newSpanCount - idealCellWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    bestSpanCount = newSpanCount;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The base of every computation: a recompute sets only the grid's count, through super.
        this.spanCount = spanCount;
    }
}
