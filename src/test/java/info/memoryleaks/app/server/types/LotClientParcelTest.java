/*
 * Checks under Robolectric that a LotClient comes back from writeToParcel and
 * CREATOR.createFromParcel with both local ids and its Model.Lot unchanged. It also checks that
 * the generated Model schema marks its id fields with the pk and autogen options of the Options
 * file it imports.
 */
package info.memoryleaks.app.server.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import info.memoryleaks.Model;
import info.memoryleaks.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LotClientParcelTest {
    @Test
    public void aLotKeepsEveryFieldThroughAParcel() {
        Model.Lot lot = Model.Lot.newBuilder().setId("17").setText("Milk").setCount(1.5f).setMeasure("l")
                .setType(3).setInCart(true).setBought(1234L).setRemoved(true).setPhotoUri("file:/milk.png")
                .build();
        Parcel parcel = Parcel.obtain();
        new LotClient(5, 2, lot).writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it must be rewound before reading,
        // or createFromParcel would find no data.
        parcel.setDataPosition(0);
        LotClient copy = LotClient.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(5, copy.localId);
        assertEquals(2, copy.listLocalId);
        // Protobuf message equality compares every set field, so this one assertion covers all
        // nine fields set in the builder.
        assertEquals(lot, copy.serverLot);
    }

    @Test
    public void theSchemaMarksTheIdsWithTheCustomOptions() {
        assertTrue(Model.Lot.getDescriptor().findFieldByName("id").getOptions().getExtension(Options.pk));
        assertTrue(Model.LotList.getDescriptor().findFieldByName("id").getOptions().getExtension(Options.autogen));
        // The Options file must be the first dependency of Model, so reordering the schema's
        // imports fails this line.
        assertEquals(Options.getDescriptor(), Model.getDescriptor().getDependencies().get(0));
    }
}
