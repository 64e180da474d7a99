/*
 * Builds lot rows with LotViewManager inside a Robolectric activity and checks what they show. The
 * show helper makes a fresh row and fills it from a LotClient whose lot holds only text, count,
 * measure and type. The tests then read the count text and the category colour's background from
 * that row.
 */
package info.memoryleaks.app.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import info.memoryleaks.Model;
import info.memoryleaks.app.R;
import info.memoryleaks.app.server.types.LotClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LotViewManagerTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private View show(float count, int type) {
        View row = LotViewManager.createLotView(activity);
        LotViewManager.updateView(row, new LotClient(1, 1,
                Model.Lot.newBuilder().setText("Flour").setCount(count).setMeasure("kg").setType(type).build()), null);
        return row;
    }

    private static String countText(View row) {
        return ((TextView) row.findViewById(R.id.view_lot_text_measurment)).getText().toString();
    }

    @Test
    public void countsShowWholeFractionalOrNotAtAll() {
        assertEquals("3 kg", countText(show(3f, 0)));
        assertEquals("0.50 kg", countText(show(0.5f, 0)));
        // The cases fix the format: 12.5 must read 13, not 12.50, while 0.5 keeps two decimals and
        // a zero count leaves the text empty.
        assertEquals("13 kg", countText(show(12.5f, 0)));
        assertEquals("", countText(show(0f, 0)));
    }

    @Test
    public void aTypeOutsideTheColoursTakesTheFirstColour() {
        int[] colors = activity.getResources().getIntArray(R.array.category_colors);
        // Both -1 and colors.length lie just outside the colour array, one on each side, and both
        // must fall back to index 0.
        for (int type : new int[] {-1, colors.length}) {
            View category = show(1f, type).findViewById(R.id.view_lot_category_color);
            assertEquals(colors[0], ((ColorDrawable) category.getBackground()).getColor());
        }
    }
}
