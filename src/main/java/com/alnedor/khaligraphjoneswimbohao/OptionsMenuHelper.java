/*
 * Lets an activity's onOptionsItemSelected delegate to one static call. Only Exit is handled; any
 * other item returns false so the caller can treat it.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the items of dashboard_options_menu: Exit finishes the activity.
 */
public final class OptionsMenuHelper
{
    private OptionsMenuHelper()
    {
    }

    /**
     * Returns true when the item was one of the menu's and was handled, false otherwise.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item)
    {
        // Compared by resource id, so the menu item must keep the id exit.
        if (item.getItemId() == R.id.exit)
        {
            activity.finish();

            return(true);
        }

        return(false);
    }
}
