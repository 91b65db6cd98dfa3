/*
 * Grid layout manager that, on tablets, widens the span count so each column stays near the width
 * it would have if the whole screen held the requested number of columns. It holds its
 * RecyclerView weakly between attach and detach, and when the view has no width yet it defers the
 * calculation to a one-shot global layout listener.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak so the manager never keeps a detached view alive; empty while detached, which makes
     * computeSpanCount return its input.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Written only by the setSpanCount override, so attaching recomputes from the span last
     * applied.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount)
    {
        super(context, columnCount);
    }

    /**
     * Removes itself on its first call so it runs once, then applies a span computed now that the
     * view has a width.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
		@Override
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }

    protected final int computeSpanCount(int columnCount)
    {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) return(columnCount);

        int span = columnCount;

        int columnWidth;
        int containerWidth;

        // A width of 0 means the view has not been laid out; the requested count is used until the
        // listener recomputes.
        if ((containerWidth = recyclerView.getWidth()) == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));

            return(span);
        }

        Context context = recyclerView.getContext();

        // Phones always keep the requested count.
        if (ScreenUtils.isTablet(context))
        {
            columnWidth = ScreenUtils.getScreenWidth(context) / columnCount;

            int minimumDelta = Integer.MAX_VALUE;
            int previousDelta = minimumDelta;
            int delta = minimumDelta;

            // try up to 9 extra columns, stop once the width difference starts growing
            for (int i = 0; i < 9; ++i)
            {
                //noinspection NumericOverflow
                int columns = columnCount + i;

                // Example: a 1200 px screen and 3 columns give a target of 400; in a 2000 px
                // container 3 columns give delta 266, 4 give 100, 5 give 0, and 6 give 67, larger
                // than the previous delta, so the loop stops with span 5. An equal delta neither
                // updates nor stops the loop.
                delta = Math.abs((containerWidth / columns) - columnWidth);

                if (delta < minimumDelta)
                {
                    span = columns;

                    minimumDelta = delta;
                }
                else if (delta > previousDelta)
                {
                    break;
                }

                previousDelta = delta;
            }
        }
        return(span);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int columnCount)
    {
        super.setSpanCount(columnCount);
        this.columnCount = columnCount;
    }
}
