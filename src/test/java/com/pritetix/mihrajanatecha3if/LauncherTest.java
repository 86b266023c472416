/*
 * Starts the launcher activity and checks it from the outside. It verifies which application class
 * is running, the four titles its list shows, and that tapping a row starts that row's player
 * screen. It also checks that the options menu offers About and that Up leaves the launcher open.
 * Started activities are taken from the shadow's queue, not actually launched.
 */
package com.pritetix.mihrajanatecha3if;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void appStartsToTheLauncherListingTheFourScreens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // setup() carries the activity through create, start and resume, so the adapter is filled
        // before it is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        String[] expected = {"Audio 1", "Audio 2", "Audio 3", "Audio 4"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getAdapter().getItem(i));
        }

        // a row asks for its screen
        list.performItemClick(null, 2, 2);
        // Position 2 is the third row, Audio 3, and the intent it starts must name that screen's
        // class.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pritetix.mihrajanatecha3if.Audio171513", started.getComponent().getClassName());
    }

    @Test
    public void optionsMenuOpensTheAboutScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // RoboMenu lets onCreateOptionsMenu be called directly, and the items it inflates can then
        // be looked up by id.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("About", menu.findItem(R.id.about).getTitle().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        assertEquals(AndromoAboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // the launcher has no parent: Up does not leave it
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(!activity.isFinishing());
    }
}
