/*
 * The base for dashboard activities. On creation it either disables the home button, when the
 * subclass hides the action bar, or finds this activity's position in getActivityNames by its
 * fully qualified class name. It then loads the content ad when the subclass enables it and
 * refreshes the ads. The options menu inflates a resource and adds a share item. Selections go
 * first to the share intent, then to MenuActionHelper, then to the superclass.
 */
package com.mivorio.dev712412.app759186;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity
{
    /**
     * -1 means not yet looked up or not found, and the lookup runs only while it is -1.
     */
    int activityIndex = -1;

    private ImageView imageView;

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    protected abstract boolean isActionBarHidden();
    protected abstract boolean isContentAdEnabled();

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isActionBarHidden())
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setHomeButtonEnabled(false);
            }
        }
        else
        {
            if (this.activityIndex == -1)
            {
                // Find the position of this activity among the app's activities
                String[] activityClass = getActivityNames();
                int index = -1;

                String currentClass = this.getClass().getName();
                // Entries are joined to the package name with a dot, so they must be class names
                // relative to the package; a subclass in a sub-package needs that sub-package in
                // its entry.
                String baseName = getPackageName() + ".";

                for (int i = 0, limit = activityClass.length; i < limit; ++i)
                {
                    String className = baseName + activityClass[i];
                    if (currentClass.equals(className))
                    {
                        index = i;
                        break;
                    }
                }

                // Stays -1 when no entry matches.
                this.activityIndex = index;
            }
        }

        if (isContentAdEnabled())
        {
            // Set up the content banner, if present
            AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        }

        // Runs whether or not the content ad is enabled.
        AdLoader.refresh();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null)
        {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Always add the share menu item
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy()
    {
        super.onDestroy();

        // Release the drawables held by the image view
        if (imageView != null)
        {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Share is handled here before the helper sees the selection.
        if (id == R.id.share)
        {
            startActivity(IntentUtils.createShareIntent(this));

            return true;
        }

        // Returns true when the helper or the superclass consumed the item, and false otherwise.
        if (!MenuActionHelper.handleOptionsItem(this, item))
        // If we did not consume their selection...
        {
            if (super.onOptionsItemSelected(item))
            // If they dealt with the item...
            {
                // We are done
                return true;
            }

            return false;
        }

        return true;
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }
}
