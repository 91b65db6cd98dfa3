/*
 * Shows a two-column grid of the subclass's activities and starts the one that is tapped. onCreate
 * sets the layout, gives the RecyclerView its grid manager, and hands the result of
 * getActivityNames to EntryAdapter once. The adapter makes one holder per cell from the item
 * layout. On each bind it looks up the entry's label and sets the entry's click listener. A
 * subclass supplies only getActivityNames.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base for the grid screens: a RecyclerView laid out by ColumnGridLayoutManager lists the
 * activities named by getActivityNames, each under its label, and tapping one starts it. The
 * layout also holds contentAdLayout for the content ad.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
    private static final int COLUMN_COUNT = 2;

    /**
     * Activity names relative to the package: with package p, the entry "Main" is class "p.Main".
     */
    protected abstract String[] getActivityNames();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.andromo_recycler_activity);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        // getActivityNames is called once here and the adapter keeps that array, so its length
        // fixes the item count for the life of the screen.
        recyclerView.setAdapter(new EntryAdapter(getActivityNames()));
    }

    /**
     * One grid entry per activity name; a tap starts that activity by its class name.
     */
    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder>
    {
        private final String[] names;

        EntryAdapter(String[] names)
        {
            this.names = names;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because the RecyclerView adds the item view itself; parent is
            // passed only so the layout's parameters are read against it.
            return(new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.andromo_recycler_item, parent, false)));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position)
        {
            // Final so the click listener below can capture it; rebuilt on every bind because a
            // holder is reused for other positions.
            final String className = getPackageName() + '.' + names[position];

            PackageManager packageManager = getPackageManager();
            CharSequence label;

            try
            {
                // Looks up the manifest entry for the class and loads its label, so the grid shows
                // screen titles rather than class names.
                label = packageManager.getActivityInfo(new ComponentName(getPackageName(), className), 0).loadLabel(packageManager);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // No activity of that name is declared, so the bare name from getActivityNames is
                // shown instead.
                label = names[position];
            }

            ((TextView) holder.itemView).setText(label);

            // Set on every bind, replacing the listener a recycled view still had, so a tap always
            // starts the entry now shown.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The Intent names only the component, built from this activity's package and
                    // the full class name; it carries no action.
                    startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, className));
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return(names.length);
        }
    }

    private static final class EntryHolder extends RecyclerView.ViewHolder
    {
        EntryHolder(View itemView)
        {
            super(itemView);
        }
    }
}
