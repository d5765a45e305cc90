/*
 * A grid layout manager that, on large screens, changes the column count so each column's width
 * comes closest to the screen width divided by the requested count. The count is recalculated when
 * the manager is attached to a RecyclerView. If the view has no width yet, a one-shot global
 * layout listener repeats the calculation after layout. The view is held weakly and released on
 * detach.
 */
package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * A one-shot listener: it unregisters itself before recalculating, so each registration runs
     * once.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // Remove ourselves from the listening for layout changes
            RecyclerView view = recyclerView;

            // Before API 16 the removal method had a different name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Applies the result through the view's current layout manager.
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; while it is empty,
     * calculateSpanCount returns the default.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int defaultCount)
    {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
        {
            return defaultCount;
        }

        // A zero width means the view has not been laid out, so the listener retries after layout.
        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return defaultCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context))
        {
            // Determine the number of columns that gives the best approximation to the optimum column width
            int viewWidth = recyclerView.getWidth();
            // Example: screen 1200, default 3 gives an optimum of 400; with a view width of 2000,
            // counts 3, 4, 5 and 6 give errors 266, 100, 0 and 67, so the loop returns 5.
            int optimumWidth = ScreenUtils.getScreenWidth(context) / defaultCount;

            int smallestError = Integer.MAX_VALUE;
            int bestCount = defaultCount;
            int lastError = smallestError;

            // At most nine counts are tried, from the default up to the default plus eight.
            int maxToTest = 9;
            for (int i = 0; i < maxToTest; ++i)
            {
                int colCount = defaultCount + i;

                int error = Math.abs((viewWidth / colCount) - optimumWidth);
                if (error < smallestError)
                {
                    smallestError = error;
                    bestCount = colCount;
                }

                // Stop as soon as the error grows compared to the previous column count
                else if (error > lastError)
                {
                    return bestCount;
                }

                lastError = error;
            }

            return bestCount;
        }

        recyclerView.getWidth();
        // Screens that are not large keep the count as given.
        return defaultCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);

        // spanCount holds the last value set, so the recalculation starts from it.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Recorded so later recalculations start from this count.
        this.spanCount = spanCount;
    }
}
