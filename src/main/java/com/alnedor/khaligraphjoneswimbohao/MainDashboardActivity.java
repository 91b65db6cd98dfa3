/*
 * Configures the shared DashboardActivity through three overrides: which screens it lists, by
 * class name; that the action bar is shown; and that a content ad is placed.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * The launcher: a dashboard with an action bar and a content ad slot, listing the two audio
 * player screens.
 */
public class MainDashboardActivity extends DashboardActivity
{
    @Override
    protected String[] getActivityNames()
    {
        return(new String[] { "Audioplayer_1588989698_280f22274a", "Audioplayer_1588989699_0ec9789669" });
    }

    @Override
    protected boolean hasHiddenActionBar()
    {
        return(false);
    }

    @Override
    protected boolean hasContentAd()
    {
        return(true);
    }
}
