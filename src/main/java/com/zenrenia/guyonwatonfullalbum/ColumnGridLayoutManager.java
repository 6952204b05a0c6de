/*
 * Chooses a grid column count from the RecyclerView's measured width, so that columns stay near a
 * preferred width on wide screens. Attaching stores a weak reference to the view and sets the
 * count from requestedSpanCount. Detaching clears that reference, after which computeSpanCount
 * returns its argument unchanged. When the view has no width yet, a one-shot global layout
 * listener redoes the calculation after layout.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Adjusts the spanCount so that the column width remains close to a desired value.
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The count asked for, from which each attach works out the preferred column width.
     */
    private final int requestedSpanCount;
    /**
     * Weak, so the manager does not keep the view reachable; it is empty before attach and after
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // Starts from the requested count, so attaching again gives the same count.
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerView.get();
        if (recycler == null) {
            return spanCount;
        }

        // Not laid out yet: recompute once the width is known.
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
            return spanCount;
        }

        final Context context = recycler.getContext();
        if (ScreenUtils.hasWideScreen(context)) {
            final int width = recycler.getWidth();
            // The preferred grid width is split over the requested count; for example, 1200 / 3
            // gives 400 px per cell.
            final int desiredCellWidth = ScreenUtils.getPreferredGridWidth(context) / spanCount;
            // Starts at MAX_VALUE so that the first candidate is always accepted.
            int lastColDevFromOpt = Integer.MAX_VALUE;
            int ii=0;
            int retVal=spanCount;
            // Tries spanCount up to spanCount + 8 and stops once the deviation grows; a tie
            // neither wins nor stops the loop, so the smaller count is kept. With width 1500 and
            // desired 400, 3 columns give 500 (off by 100), 4 give 375 (off by 25) and 5 give 300
            // (off by 100), so the loop stops and returns 4.
            for (; ii < 9; ++ii) {
                int currSpanCount = spanCount + ii;
                int colWidth = width / currSpanCount;
                int colDevFromOpt = Math.abs(colWidth - desiredCellWidth);
                if (colDevFromOpt < lastColDevFromOpt) {
                    lastColDevFromOpt = colDevFromOpt;
                    retVal = currSpanCount;
                } else if (colDevFromOpt > lastColDevFromOpt) {
                    break;
                }
            }
            spanCount = retVal;
        }
        return spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so that it runs once; if the width is still zero,
            // computeSpanCount registers a fresh listener. Before Jelly Bean the removal method
            // has a different name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
