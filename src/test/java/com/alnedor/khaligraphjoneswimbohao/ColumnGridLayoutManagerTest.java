/*
 * Checks that ColumnGridLayoutManager keeps its constructor span until the RecyclerView is laid
 * out. On a large landscape screen the span then grows with the container width, while on a normal
 * phone screen it stays at 3.
 */
package com.alnedor.khaligraphjoneswimbohao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Span of a 3-column grid once a RecyclerView 1600 px wide is laid out in the dashboard. */
    static int spanAt1600() {
        MainDashboardActivity activity = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 100));
        // Attached before layout (width 0): the layout listener recomputes the span.
        activity.addContentView(frame, new FrameLayout.LayoutParams(1600, 100));
        // No layout pass has run yet, so the span is still the 3 given to the constructor.
        assertEquals(3, manager.getSpanCount());
        // Idling runs the layout pass, which fires the layout listener that may change the span.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    /** A large screen 1200 px wide: column width 400, so 1600 holds 4 columns. */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-land-mdpi")
    public void tabletSpanGrowsWithContainer() {
        assertEquals(4, spanAt1600());
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp-normal-mdpi")
    public void phoneSpanStays() {
        // A normal-size screen keeps the constructor span even though the container is 1600 px
        // wide.
        assertEquals(3, spanAt1600());
    }
}
