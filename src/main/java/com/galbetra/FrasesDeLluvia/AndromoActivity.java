/*
 * Base activity for every screen. onCreate installs the subclass layout, sets up the action bar
 * from the subclass's toolbar and parent hooks, then posts the banner hook to run after onCreate
 * returns; onPostCreate reads the theme's primary colour and passes it to onToolbarSwatchReady. Up
 * navigation goes through NavigationHelper.parentClass, which walks the subclass's parent class
 * names, so getParentClassNamesArray must give usable names before onCreate and
 * onOptionsItemSelected run.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the subclass's content, shows the action bar with its title and
 * the Up arrow to the parent screen, and tells the subclass the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the parent screen: the first class of getParentClassNamesArray() that loads. */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        public boolean isParentReachable(Activity activity, String style) {
            return parentClass(activity) != null;
        }

        /**
         * Walks the names in order and returns the first one that loads and is not the activity's
         * own class; names that fail to load are skipped. For example, with names {"A", own class}
         * and A present, A is returned; with only the own class, null is returned. The cast
         * requires the activity to extend AndromoActivity.
         */
        static Class<?> parentClass(Activity activity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next one
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook installs the layout before the action bar is fetched and adjusted.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the subclass reports that its parent can be
                // reached; with the toolbar off, the bar is hidden instead.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting to the decor view defers the banner hook until after onCreate and the work
        // queued ahead of it; a screen that is already finishing by then skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reads colorPrimary from the theme; getColor gives -1 when the attribute is absent, and
        // the array is recycled as soon as the value is read because TypedArray instances are
        // pooled.
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int primaryColor = colors.getColor(0, -1);
        colors.recycle();
        // The text colour is always passed as -1.
        onToolbarSwatchReady(primaryColor, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Called when the toolbar's colours are known; -1 means no colour. */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    /** Called once the screen is laid out, when a banner may be loaded. */
    public void onDelayedAdLoad() {
    }

    /**
     * This overload is not one the platform calls itself; the menu shows only when the default
     * handling agrees and the caller passes true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up with a known parent starts that parent with CLEAR_TOP, so an instance of it already
        // in the task is brought forward and the screens above it are removed, and this screen
        // then finishes; any other item, or no parent, falls through to the default handling.
        Class<?> parent = NavigationHelper.parentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
