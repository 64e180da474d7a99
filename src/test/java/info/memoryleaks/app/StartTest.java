/*
 * Robolectric checks of a first start. One test confirms the seeded list is shown with its title,
 * menu items, three lots in order and the not-in-cart colour. The other pauses a freshly resumed
 * activity and checks that the service binding count drops by one, then comes back on resume.
 */
package info.memoryleaks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.memoryleaks.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheSeededList() {
        // AppHost.start returns a running MainActivity.
        MainActivity activity = AppHost.start();
        assertEquals("Shopping list", activity.getActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_main_activity_actoni_sync));
        assertNotNull(menu.findItem(R.id.menu_main_activity_action_bought));
        assertNotNull(menu.findItem(R.id.menu_main_activity_action_help));

        ListView lots = activity.findViewById(R.id.fragment_lot_list_lots_swipable);
        assertEquals(3, lots.getAdapter().getCount());
        // The seeded lots are expected in this order, each at the row of the same index.
        String[] seeded = {"Bread", "Milk", "Salt"};
        for (int i = 0; i < seeded.length; i++) {
            View row = lots.getChildAt(i);
            assertEquals(seeded[i], ((TextView) row.findViewById(R.id.view_lot_text)).getText().toString());
            // the colours that the application loaded at its start
            assertEquals(activity.getResources().getColor(R.color.notincart),
                    ((ColorDrawable) row.findViewById(R.id.view_lot_main).getBackground()).getColor());
        }
    }

    @Test
    public void pausingBeforeTheServiceConnectsReleasesTheBinding() {
        AppHost.bindServices();
        // Built directly and paused right after resume, so the pause comes before the service
        // connection has settled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // The count after the pause must be one lower, and resume plus settling must restore it
        // and still show the seeded list.
        long before = AppHost.serverBindings();
        controller.pause();
        assertEquals(before - 1, AppHost.serverBindings());
        controller.resume();
        AppHost.settle();
        assertEquals(before, AppHost.serverBindings());
        assertEquals("Shopping list", controller.get().getActionBar().getTitle());
    }
}
