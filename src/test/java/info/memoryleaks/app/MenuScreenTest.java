/*
 * Robolectric tests of the side menu that lists lot lists. The menu is opened through the home
 * item, lists are created from its name field, and a list is opened by tapping the front of its
 * row. The tests check the menu's visibility, the action bar title and how back moves between
 * lists and finally finishes the activity.
 */
package info.memoryleaks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import info.memoryleaks.app.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        AppHost.bindServices();
        controller = AppHost.launch(new android.content.Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
        activity = controller.get();
    }

    /**
     * The menu frame's isShown tells whether the menu is open.
     */
    private View menu() {
        return activity.findViewById(R.id.menu_frame);
    }

    private ListView lists() {
        return activity.findViewById(R.id.fragment_menu_lotlist_list);
    }

    private void openMenu() {
        // A RoboMenuItem with the home id acts as a tap on the action bar's home button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.settle();
    }

    /** Creates a list and waits until the menu holds the given number of lists. */
    private void createList(String name, int count) {
        ((EditText) activity.findViewById(R.id.list_of_lot_lists_new_list_name)).setText(name);
        activity.findViewById(R.id.list_of_lot_lists_add_button).performClick();
        AppHost.waitFor(() -> lists().getChildCount() == count);
    }

    private void tapList(int position) {
        // The touch goes to the swipeable front view, with down and up 50 ms apart at one point,
        // so it reads as a tap.
        View front = lists().getChildAt(position).findViewById(R.id.view_lotlist_swipable_front);
        long t = SystemClock.uptimeMillis();
        front.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AppHost.settle();
    }

    @Test
    public void homeOpensTheMenuWithTheListsAndOpeningOneShowsTheContent() {
        assertFalse(menu().isShown());
        openMenu();
        assertTrue(menu().isShown());
        // On a first start the menu holds only the seeded list.
        assertEquals(1, lists().getChildCount());
        assertEquals("Shopping list",
                ((TextView) lists().getChildAt(0).findViewById(R.id.view_lotlist_text)).getText().toString());
        tapList(0);
        assertFalse(menu().isShown());
    }

    @Test
    public void createsAListIgnoresAnEmptyNameAndOpensTheNewList() {
        openMenu();
        // an empty name adds nothing: had it been sent, it would be answered before Party
        createList("", 1);
        // Party becomes the second row, position 1.
        createList("Party", 2);
        tapList(1);
        // The action bar title names the list that was opened; a new list has no lots.
        assertEquals("Party", activity.getActionBar().getTitle());
        ListView lots = activity.findViewById(R.id.fragment_lot_list_lots_swipable);
        assertEquals(0, lots.getAdapter().getCount());
    }

    @Test
    public void backReturnsToThePreviousListThenFinishes() {
        openMenu();
        createList("Party", 2);
        tapList(1);
        activity.onBackPressed();
        AppHost.settle();
        assertEquals("Shopping list", activity.getActionBar().getTitle());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        AppHost.settle();
        assertTrue(activity.isFinishing());
    }
}
