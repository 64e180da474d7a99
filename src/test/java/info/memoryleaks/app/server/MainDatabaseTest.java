/*
 * Tests MainDatabase directly on a Robolectric application context. The tests cover upgrades from
 * database files written with older versions and schemas, the filtering of removed and bought
 * lots, and saving server lists by server id. They also cover the upload passes that hand new and
 * changed rows to callbacks and store the server ids those return.
 */
package info.memoryleaks.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import info.memoryleaks.Model;
import info.memoryleaks.app.server.types.LotClient;
import info.memoryleaks.app.server.types.LotlistClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainDatabaseTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A database file as an earlier version of the app left it. */
    private void oldDatabase(int version, String... statements) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("main.db"), null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.setVersion(version);
        db.close();
    }

    private static int count(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    private static String columnType(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        String result = null;
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("name")).equals(column)) {
                result = c.getString(c.getColumnIndex("type"));
            }
        }
        c.close();
        return result;
    }

    private static final String OLD_LOTLIST = "CREATE TABLE LotList(_id INTEGER PRIMARY KEY, server_id TEXT, name TEXT, owner_id TEXT)";
    /**
     * In these old schemas count is INTEGER, which the upgrade has to turn into FLOAT.
     */
    private static final String OLD_LOTS = "CREATE TABLE Lots(_id INTEGER PRIMARY KEY, list_id INTEGER, server_id TEXT,"
            + " name TEXT, count INTEGER, measure TEXT, type INTEGER, in_cart INTEGER, bought INTEGER,"
            + " removed INTEGER, photo_uri TEXT, modified INTEGER DEFAULT 1)";

    @Test
    public void upgradesDropTheDataBeforeProductionAndKeepItFrom13() {
        // From version 5 the upgrade drops the data: the old LotList row is gone and both tables
        // are empty.
        oldDatabase(5, OLD_LOTLIST, "INSERT INTO LotList(name) VALUES('old')");
        SQLiteDatabase db = new MainDatabase(app, "me").getWritableDatabase();
        assertEquals(0, count(db, "LotList"));
        assertEquals(0, count(db, "Lots"));
        db.close();
        // Deleted between steps so each oldDatabase call starts from an empty file.
        app.deleteDatabase("main.db");

        // From version 10 the Lots row is dropped as well, but count is still converted to FLOAT.
        oldDatabase(10, OLD_LOTLIST, OLD_LOTS, "INSERT INTO Lots(name) VALUES('old')");
        db = new MainDatabase(app, "me").getWritableDatabase();
        assertEquals(0, count(db, "Lots"));
        assertEquals("FLOAT", columnType(db, "Lots", "count"));
        db.close();
        app.deleteDatabase("main.db");

        // From version 13 the rows are kept.
        oldDatabase(13, OLD_LOTLIST, OLD_LOTS, "INSERT INTO LotList(_id, name) VALUES(1, 'kept')",
                "INSERT INTO Lots(list_id, server_id, name, count, measure, type, in_cart, bought, removed, photo_uri)"
                        + " VALUES(1, 'WRONG_ID', 'Milk', 2, 'l', 0, 0, 0, 0, '')");
        MainDatabase upgraded = new MainDatabase(app, "me");
        db = upgraded.getWritableDatabase();
        assertEquals("FLOAT", columnType(db, "Lots", "count"));
        List<LotClient> lots = upgraded.getAllLots(1);
        assertEquals("Milk", lots.get(0).serverLot.getText());
        assertEquals(2f, lots.get(0).serverLot.getCount(), 0f);
        // 1.5 reads back as 1.5, which the old INTEGER column could not hold.
        upgraded.updateLotFromClient(lots.get(0).newServerLot(lots.get(0).serverLot.toBuilder().setCount(1.5f).build()));
        assertEquals(1.5f, upgraded.getAllLots(1).get(0).serverLot.getCount(), 0f);

        final SQLiteDatabase current = db;
        // onUpgrade from 14 to 15 throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> upgraded.onUpgrade(current, 14, 15));
    }

    @Test
    public void listsLeaveOutRemovedAndBoughtLots() {
        MainDatabase database = new MainDatabase(app, "me");
        // createFirstList seeds list 1 with Bread, Milk and Salt. Bread is then removed, and Milk
        // is put in the cart and marked bought, so only Salt is left.
        database.createFirstList();
        List<LotClient> lots = database.getAllLots(1);
        database.removeLot(lots.get(0).localId);
        database.updateLotFromClient(lots.get(1).newServerLot(lots.get(1).serverLot.toBuilder().setInCart(true).build()));
        database.markInCartAsBought(1);
        List<LotClient> left = database.getAllLots(1);
        assertEquals(1, left.size());
        assertEquals("Salt", left.get(0).serverLot.getText());
    }

    @Test
    public void serverListsAreUpdatedByServerIdOrInserted() {
        MainDatabase database = new MainDatabase(app, "me");
        // The same server id "7" saved twice returns the same local id and renames the list; "8"
        // inserts a second one. No list is seeded here, so there are exactly two.
        long first = database.saveServerLotlist(Model.LotList.newBuilder().setId("7").setName("Party").setOwnerid("ann").build());
        long again = database.saveServerLotlist(Model.LotList.newBuilder().setId("7").setName("Picnic").setOwnerid("ann").build());
        long other = database.saveServerLotlist(Model.LotList.newBuilder().setId("8").setName("Work").setOwnerid("bob").build());
        assertEquals(first, again);
        assertTrue(other != first);
        assertEquals("Picnic", database.getLotlistById(first).serverLotList.getName());
        assertEquals(2, database.getAllLists().size());
    }

    @Test
    public void uploadsSendNewRowsAsNewAndStoreTheirIdsAndTheOthersAsUpdates() {
        MainDatabase database = new MainDatabase(app, "me");
        database.createFirstList();
        database.saveServerLotlist(Model.LotList.newBuilder().setId("9").setName("Known").build());
        final List<String> sent = new ArrayList<String>();
        // List 1 has no server id yet, so it goes to uploadList and the returned id "5" is stored.
        // List "9" already has one, so it goes to updateList.
        database.uploadLists(new MainDatabase.IListUploader() {
            @Override
            public void updateList(LotlistClient lotlist) {
                sent.add("update list " + lotlist.serverLotList.getId());
            }

            @Override
            public Model.LotList uploadList(LotlistClient lotlist) {
                sent.add("new list " + lotlist.serverLotList.getName());
                return lotlist.serverLotList.toBuilder().setId("5").build();
            }
        });
        assertEquals(List.of("new list Shopping list", "update list 9"), sent);
        assertEquals("5", database.getLotlistById(1).serverLotList.getId());

        sent.clear();
        database.updateLot(2, Model.Lot.newBuilder().setId("30").setText("Synced").build());
        MainDatabase.ILotUploader lots = new MainDatabase.ILotUploader() {
            @Override
            public void updateLot(String listServerId, LotClient lot) {
                sent.add("update lot " + lot.serverLot.getId() + " in " + listServerId);
            }

            @Override
            public Model.Lot uploadLot(String listServerId, LotClient lot) {
                sent.add("new lot " + lot.serverLot.getText() + " in " + listServerId);
                return lot.serverLot.toBuilder().setId("id-" + lot.serverLot.getText()).build();
            }
        };
        // All three seeded lots are sent as new under their list's stored server id "5", and the
        // id each upload returns is kept, such as "id-Bread".
        database.uploadLots(lots);
        assertEquals(List.of("new lot Bread in 5", "new lot Milk in 5", "new lot Salt in 5"), sent);
        assertEquals("id-Bread", database.getAllLots(1).get(0).serverLot.getId());

        sent.clear();
        LotClient bread = database.getAllLots(1).get(0);
        // Bread is set in the cart and to type 2, which moves it to the end at index 2. The next
        // pass sends only that changed lot as an update and does not resend the others.
        database.updateLotFromClient(bread.newServerLot(bread.serverLot.toBuilder().setInCart(true).setType(2).build()));
        assertEquals(2, database.getAllLots(1).get(2).serverLot.getType());
        database.uploadLots(lots);
        assertEquals(List.of("update lot id-Bread in 5"), sent);
    }
}
