/*
 * Robolectric tests of the lot list screen in MainActivity. Each test binds the services and
 * launches the activity through AppHost, then drives the list with clicks, hand-built touch
 * events, menu items and the edit dialog. It checks each row's text, strike-through and background
 * colour. The helpers look up the list and its rows again on every call, so positions always refer
 * to the order currently shown. The list starts with three lots, which is why counts of three and
 * four recur.
 */
package info.memoryleaks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import info.memoryleaks.app.activities.MainActivity;
import info.memoryleaks.app.server.IServerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LotListScreenTest {
    /**
     * Kept so a test can change the data directly, without going through the screen.
     */
    private IServerInfo service;
    /**
     * Kept so editCount can recreate the activity as a rotation would.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        service = AppHost.bindServices();
        controller = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        activity = controller.get();
    }

    /**
     * Looked up again on every call because recreation and back navigation replace the views; a
     * test that needs the old list holds its own reference instead.
     */
    private ListView lots() {
        return activity.findViewById(R.id.fragment_lot_list_lots_swipable);
    }

    /**
     * getChildAt only sees rows that are laid out, so the tests assume every lot has a row on
     * screen.
     */
    private View row(int position) {
        return lots().getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The cast needs the background to be a ColorDrawable; any other background throws
     * ClassCastException.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * typeIndex picks the radio button by child order in the group, and the same index selects the
     * entry of category_colors that the new row shows.
     */
    private void addLot(String text, int typeIndex) {
        AutoCompleteTextView field = activity.findViewById(R.id.fragment_lot_list_new_element_text);
        field.setText(text);
        RadioGroup types = activity.findViewById(R.id.fragment_lot_list_type_group);
        ((RadioButton) types.getChildAt(typeIndex)).setChecked(true);
        activity.findViewById(R.id.fragment_lot_list_add_button).performClick();
    }

    /** Drags the row horizontally by dx in steps, as a finger does. */
    private static void drag(View view, float dx) {
        // Starts at x = 300 and sends ten moves 10 ms apart, each a tenth of dx further, then
        // lifts at x + dx after 200 ms. For dx = -100 the moves run 290, 280, ... 200; y stays at
        // 10.
        long t = SystemClock.uptimeMillis();
        float x = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, 10, 0));
    }

    /** Taps the row, waits out its animation, then waits for its lot to show in the cart. */
    private void tap(View row) {
        // The text is read before the tap, because the row may show another lot once the list
        // reorders.
        String lot = text(row, R.id.view_lot_text);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point only 50 ms apart make a tap rather than a drag.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 10, 0));
        // Advances the main looper clock by one second, so the row's posted animation steps run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Searches every row for the same text struck through, because a lot moves to a new
        // position once it is in the cart.
        AppHost.waitFor(() -> {
            for (int i = 0; i < lots().getChildCount(); i++) {
                TextView label = row(i).findViewById(R.id.view_lot_text);
                if (label.getText().toString().equals(lot) && (label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void addsALotFromTheFieldWithItsCountMeasureAndColour() {
        // an empty text adds nothing: had it been sent, it would be answered before Milk
        AutoCompleteTextView field = activity.findViewById(R.id.fragment_lot_list_new_element_text);
        field.setText("");
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);

        // The text splits at the dot into the name Milk and the measure column "2 l"; index 1
        // selects the second type.
        addLot("Milk.2 l", 1);
        // Four rows are the three seeded lots plus Milk, which is listed last at position 3.
        AppHost.waitFor(() -> lots().getChildCount() == 4);
        View milk = row(3);
        assertEquals("Milk", text(milk, R.id.view_lot_text));
        assertEquals("2 l", text(milk, R.id.view_lot_text_measurment));
        int[] colors = activity.getResources().getIntArray(R.array.category_colors);
        assertEquals(colors[1], color(milk.findViewById(R.id.view_lot_category_color)));
        // After settling, the adapter still holds four lots, so the empty text never added a
        // fifth.
        AppHost.settle();
        assertEquals(4, lots().getAdapter().getCount());
    }

    @Test
    public void tappingARowPutsTheLotInTheCart() {
        // Row 0 is Bread; after the tap it moves to row 2, the last of the three.
        tap(row(0));
        // lots in the cart are listed after the others
        View inCart = row(2);
        assertEquals("Bread", text(inCart, R.id.view_lot_text));
        TextView label = inCart.findViewById(R.id.view_lot_text);
        assertTrue((label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(activity.getResources().getColor(R.color.incart),
                color(inCart.findViewById(R.id.view_lot_main)));
    }

    /**
     * Opens the row's edit dialog, optionally recreates the activity, types the count with the
     * measure "kg", confirms, and waits until the row's measure text reads shown.
     */
    private void editCount(int position, String count, String shown, boolean recreate) {
        row(position).findViewById(R.id.view_lot_button_edit).performClick();
        AppHost.settle();
        if (recreate) {
            // as on a rotation, with the dialog open
            activity = controller.recreate().get();
            AppHost.settle();
        }
        // Read after any recreation, so the text goes into the dialog that exists at that point.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_edit_lot_editor_count)).setText(count);
        ((EditText) dialog.findViewById(R.id.fragment_edit_lot_editor_measure)).setText("kg");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits rather than asserting at once, because the row only changes once the stored lot
        // comes back.
        AppHost.waitFor(() -> text(row(position), R.id.view_lot_text_measurment).equals(shown));
    }

    @Test
    public void editingStoresTheCountAndANonNumberAsZero() {
        // 1.5 shows as "1.5 kg". "abc" is stored as zero, and a zero count shows an empty measure
        // text even with "kg" set.
        editCount(0, "1.5", "1.5 kg", false);
        editCount(0, "abc", "", false);
        // The second row is edited across a recreation while its dialog is open.
        editCount(1, "3", "3 kg", true);
    }

    @Test
    public void aListLeftForAnotherScreenIsRefreshedOnlyWhenItIsBack() throws Exception {
        // Keeps the list from before leaving; after Tea is added behind it, that list still counts
        // three. Only the list shown after back reaches four.
        ListView left = lots();
        activity.requestLogin();
        AppHost.settle();
        service.createLot("Tea", 0, 1);
        assertEquals(3, left.getAdapter().getCount());
        activity.onBackPressed();
        AppHost.settle();
        AppHost.waitFor(() -> lots().getChildCount() == 4);
    }

    @Test
    public void swipingARowFarEnoughRemovesTheLot() {
        // The first drag stops 10 pixels short of the removal distance and leaves all three lots;
        // the second goes 40 beyond it and removes Bread.
        float removeDistance = activity.getResources().getDimension(R.dimen.swipe_minimal_distance_for_remove);
        drag(row(0), -(removeDistance - 10));
        AppHost.settle();
        assertEquals(3, lots().getAdapter().getCount());

        drag(row(0), -(removeDistance + 40));
        AppHost.waitFor(() -> lots().getChildCount() == 2);
        assertNotEquals("Bread", text(row(0), R.id.view_lot_text));
    }

    @Test
    public void boughtMarksTheLotsInTheCartAndTakesThemOffTheList() {
        // Row 1 is Milk. Once it is in the cart, bought takes it away and leaves Bread and Salt in
        // their order.
        tap(row(1));

        shadowOf(activity).clickMenuItem(R.id.menu_main_activity_action_bought);
        AppHost.waitFor(() -> lots().getChildCount() == 2);
        assertEquals("Bread", text(row(0), R.id.view_lot_text));
        assertEquals("Salt", text(row(1), R.id.view_lot_text));
    }
}
