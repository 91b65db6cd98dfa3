/*
 * Abstract base for dashboard screens on AndromoRecyclerActivity: subclasses decide whether the
 * action bar is hidden and whether a content ad is shown. With a visible bar it finds its own
 * position in getActivityNames. It adds an always-visible share action to the options menu and
 * passes other items to OptionsMenuHelper, then to the superclass.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
    private ImageView adImage;
    
    /**
     * Position of this activity in getActivityNames, or -1 when no entry matches or the action bar
     * is hidden, since the search runs only when the bar is shown.
     */
    int matchedIndex = -1;
    
    protected abstract boolean hasHiddenActionBar();
    protected abstract boolean hasContentAd();
    
    @Override
    public void onBackPressed()
    {
        //noinspection deprecation
		super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (hasHiddenActionBar())
        {
        	ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) actionBar.hide();
        }
        else
        {
        	if (matchedIndex == -1)
        	{
        		final String thisName = this.getClass().getName();
        		
        		final String activitiesPrefix = this.getPackageName() + '.';
        		
        		final String[] activities = getActivityNames();
        		
        		final int activityCount = activities.length;
        		
        		for (int index = 0; index < activityCount; ++index)
        		{
        			// Entries are class names relative to the package: an entry X matches only
        			// when this class's full name is the package name, a dot, then X. The first
        			// match wins.
        			if (thisName.equals(activitiesPrefix + (activities[index])))
        			{
        				matchedIndex = index;
        				
        				break;
        			}
        		}
        	}
        }

        if (hasContentAd())
        {
            // When hasContentAd returns true the layout must contain contentAdLayout for the ad to
            // be placed.
            LinearLayout layout = findViewById(R.id.contentAdLayout);
            
            AdManager.loadContentAd(this, layout);
        }

        // Called on every dashboard creation, with or without a content ad.
        AdManager.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();

    	if (inflater != null)
    	{
    		inflater.inflate(R.menu.dashboard_options_menu, menu);
    	}

        // Added in code after the inflated menu and shown as an action at all times, whatever the
        // menu file holds.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

        if (shareItem != null)
        {
        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Runs after super.onDestroy, dropping the image and background drawables and then the
        // reference.
        if (adImage != null)
        {
            //noinspection deprecation
            adImage.setImageDrawable(null);
            adImage.setBackgroundDrawable(null);
            //noinspection UnusedAssignment
            adImage = null;
        }
    }

    @SuppressWarnings("SameReturnValue")
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.share:
                startActivity(ShareIntents.createShareIntent(this));
                return(true);
            default:
                // Items OptionsMenuHelper does not handle fall through to the superclass.
                return OptionsMenuHelper.handleOptionsItem(this, item) || (super.onOptionsItemSelected(item));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
