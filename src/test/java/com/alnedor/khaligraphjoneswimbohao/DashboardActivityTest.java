/*
 * Launches the dashboard with a launcher intent and checks its grid of screens, the action bar,
 * the content ad slot and the options menu. Bare overrides two hooks to check the other branch of
 * each. AdManager.contentAdLayout is a static field shared across tests, so each test that checks
 * it clears it first.
 */
package com.alnedor.khaligraphjoneswimbohao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * setup drives the activity through create, start and resume, so the grid and the menu hooks
     * are ready when it returns.
     */
    static MainDashboardActivity launch(Class<? extends MainDashboardActivity> cls) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(cls, launcher).setup().get();
    }

    /** Hides the action bar and has no content ad. */
    public static class Bare extends MainDashboardActivity {
        /**
         * Overriding these hooks is enough to hide the action bar and skip the ad slot, with no
         * other change to the launch.
         */
        @Override protected boolean hasHiddenActionBar() { return true; }
        @Override protected boolean hasContentAd() { return false; }
    }

    @Test
    public void launcherListsScreensGivesAdSlotAndOpensTappedScreen() {
        // Cleared so that a view left by an earlier test cannot make the assertSame below pass.
        AdManager.contentAdLayout = null;
        MainDashboardActivity activity = launch(MainDashboardActivity.class);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getChildCount());
        assertEquals("Songs 1", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Songs 2", ((TextView) grid.getChildAt(1)).getText().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        // The activity hands its own contentAdLayout view to AdManager, so the two must be the
        // same object.
        assertSame(activity.findViewById(R.id.contentAdLayout), AdManager.contentAdLayout);

        // The second tile opens the screen whose class is the package name plus
        // Audioplayer_1588989699_0ec9789669.
        grid.getChildAt(1).performClick();
        assertEquals(activity.getPackageName() + ".Audioplayer_1588989699_0ec9789669",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenActionBarAndNoContentAd() {
        AdManager.contentAdLayout = null;
        MainDashboardActivity activity = launch(Bare.class);
        assertFalse(activity.getSupportActionBar().isShowing());
        // With hasContentAd false the static field is never set, so it keeps the null set above.
        assertNull(AdManager.contentAdLayout);
    }

    @Test
    public void optionsMenuSharesTheAppAndExits() {
        MainDashboardActivity activity = launch(MainDashboardActivity.class);
        // A RoboMenu lets the menu be built and its items looked up without a real action bar.
        Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        activity.onCreateOptionsMenu(menu);
        assertEquals("Share", menu.findItem(R.id.share).getTitle().toString());
        assertEquals("Exit", menu.findItem(R.id.exit).getTitle().toString());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Songs "));
        // The shared text starts with "Songs " and ends with the app's package name after "id=".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + activity.getPackageName()));

        // An id the menu does not handle returns false and must not finish the activity; only Exit
        // does.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.contentAdLayout)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.exit)));
        assertTrue(activity.isFinishing());
    }
}
