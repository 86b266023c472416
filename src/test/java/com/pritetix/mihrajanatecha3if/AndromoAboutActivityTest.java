package com.pritetix.mihrajanatecha3if;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    /**
     * The text of the TextView with the given id, as a plain string.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppFactsAndUpFinishes() {
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();

        assertEquals("About Mihrajanat Echa3if", activity.getActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Northwind Studio", text(activity, R.id.app_developer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.0.6/411", text(activity, R.id.build_version));
        assertEquals("Copyright © 2017", text(activity, R.id.copyright));
        assertEquals(View.GONE, activity.findViewById(R.id.andromo_banner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.custom_text).getVisibility());
        // The action bar must show the Up arrow, which is what the home item selected below stands
        // for.
        assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Selecting the home item is how the action bar's Up arrow reaches the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
