package com.pritetix.mihrajanatecha3if;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through setContentView(), installs
 * the layout's toolbar as the action bar when isToolbarEnabled(), and shows the Up arrow when the
 * parent screen is reachable. The options menu ends with the About item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the parent screen of an AndromoActivity among its parent class names. */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /** True when the activity names a parent screen that exists in the app. */
        boolean isParentReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Toolbar colours picked from the screen's art; -1 for each when there are none. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This build has no art to pick toolbar colours from.
        onToolbarSwatchReady(-1, -1);
    }

    void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(stringRes));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Adds the base items after a subclass's own; the flag is passed as false by every screen. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, getParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        if (id == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name that names a class of the app, or null. */
    Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not in this build: try the next one
            }
        }
        return null;
    }
}
