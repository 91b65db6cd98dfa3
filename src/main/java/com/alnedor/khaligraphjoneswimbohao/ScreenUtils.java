/*
 * Provides two stateless helpers that read the context's resources: a screen size-class test and
 * the current display width.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts from the device's configuration and display metrics.
 */
public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * A tablet is a device whose screen layout size is large or more.
     */
    public static boolean isTablet(Context context)
    {
        // The mask keeps only the size bits of screenLayout. Large and xlarge are the higher size
        // values, so both count as tablets while small and normal do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return(size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context)
    {
        // widthPixels follows the current orientation, so the value changes when the device
        // rotates.
        return(context.getResources().getDisplayMetrics().widthPixels);
    }
}
