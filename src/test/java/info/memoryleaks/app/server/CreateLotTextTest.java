/*
 * Checks how createLot splits a lot's text into name, count and measure. Five texts are added to
 * the first list and each stored lot is read back as "name|count|measure".
 */
package info.memoryleaks.app.server;

import static org.junit.Assert.assertEquals;

import info.memoryleaks.Model;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateLotTextTest {
    /**
     * Tea with no count reads "Tea|0.0|": the count prints as a float and an empty measure leaves
     * nothing after the last bar.
     */
    private static String parsed(Model.Lot lot) {
        return lot.getText() + "|" + lot.getCount() + "|" + lot.getMeasure();
    }

    @Test
    public void theTextBeforeTheDelimiterIsTheNameWhenACountFollows() throws Exception {
        ServerInfoRealization service = new ServerInfoRealization(RuntimeEnvironment.getApplication());
        long list = service.getAllLotlists().get(0).localId;
        String[] texts = {"Tea", "Eggs.10", "Milk.2 l", "Mr. Proper", ".5 kg"};
        for (String text : texts) {
            service.createLot(text, 0, list);
        }
        List<info.memoryleaks.app.server.types.LotClient> lots = service.getAllLots(list);
        // The text splits at the first dot only when a number follows. "Eggs.10" gives Eggs and
        // 10, "Milk.2 l" gives Milk, 2 and l. "Mr. Proper" and ".5 kg" are kept whole with a zero
        // count.
        String[] expected = {"Tea|0.0|", "Eggs|10.0|", "Milk|2.0|l", "Mr. Proper|0.0|", ".5 kg|0.0|"};
        for (int i = 0; i < expected.length; i++) {
            // 3 + i skips the three seeded lots, so new lots are read in the order they were
            // created.
            assertEquals(expected[i], parsed(lots.get(3 + i).serverLot));
        }
    }
}
