package info.memoryleaks.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.memoryleaks.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheSeededList() {
        MainActivity activity = AppHost.start();
        assertEquals("Shopping list", activity.getActionBar().getTitle());
        ListView lots = activity.findViewById(R.id.fragment_lot_list_lots_swipable);
        assertEquals(3, lots.getAdapter().getCount());
        View row = lots.getChildAt(0);
        assertEquals("Bread", ((TextView) row.findViewById(R.id.view_lot_text)).getText().toString());
    }
}
