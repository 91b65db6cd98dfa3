package com.alnedor.khaligraphjoneswimbohao;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: it shows no ads. It only lets the
 * dashboard run, and remembers the layout it was given for a content ad so a test can check it.
 */
public final class AdManager
{
    /** The layout given to the last loadContentAd call. */
    static LinearLayout contentAdLayout;

    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
        contentAdLayout = layout;
    }

    public static void onActivityCreated()
    {
        // The ad service would count the activity here; the stand-in has nothing to do.
    }
}
