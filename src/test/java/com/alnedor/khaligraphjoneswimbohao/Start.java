/*
 * Launches the dashboard activity with a launcher intent and prints its title and the text of each
 * row in its grid, asserting nothing. setup() runs the activity through create, start, resume and
 * its first layout, so the grid's rows exist. Each child is cast to TextView, so a row of another
 * view type throws ClassCastException.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches the launcher activity as Android does and prints the entries its grid
 * lists. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainDashboardActivity activity = Robolectric.buildActivity(MainDashboardActivity.class, launcher).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        System.out.println(activity.getTitle() + " lists:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
