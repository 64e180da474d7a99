/*
 * Stores lot lists and their lots in a local SQLite database with two tables, LotList and Lots,
 * and moves rows between that store and a server through uploader callbacks the caller supplies.
 * Lots point at their list through its local _id in list_id. Rows created locally carry a
 * placeholder server id until an upload returns the server's copy, which is then written back by
 * local id; rows arriving from the server are matched and upserted by server id. Each method that
 * touches the database locks on it and works inside a transaction whose errors are logged and
 * swallowed, so callers get -1, null, a partial or empty list, or no change instead of an
 * exception. The modified flag on lots marks local changes that uploadLots must push.
 */
package info.memoryleaks.app.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.memoryleaks.Model;
import info.memoryleaks.app.Logger;
import info.memoryleaks.app.R;
import info.memoryleaks.app.server.types.LotClient;
import info.memoryleaks.app.server.types.LotlistClient;

import java.util.LinkedList;
import java.util.List;

/**
 * onUpgrade branches on the version constants below, so the current schema version and those
 * constants must stay consistent with it.
 */
class MainDatabase extends SQLiteOpenHelper {

    private static final String TAG = MainDatabase.class.getName();

    private static final String DB_NAME = "main.db";
    /**
     * Passed to SQLiteOpenHelper as the current schema; raising it past 14 makes onUpgrade throw
     * for version-14 databases until a new branch is added there.
     */
    private static final int DB_VERSION = 14;
    /**
     * Databases older than this are dropped and rebuilt empty on upgrade instead of being
     * migrated.
     */
    private static final int DB_VERSION_PRODUCTION_STARTED = 13;
    /**
     * The Lots table exists only from this version on, so an older database has only LotList to
     * drop.
     */
    private static final int DB_VERSION_LOTS_ADDED = 7;
    /**
     * Version in which count became a FLOAT column; an upgrade from 13 rebuilds Lots from the
     * current CREATE statement to pick that up.
     */
    private static final int DB_VERSION_LOT_COUNT_INT_TO_FLOAT = 14;

    private static final String TABLE_NAME_LOTLISTS = "LotList";
    private static final String COLUMN_LOTLISTS_ID = "_id";
    private static final String COLUMN_LOTLISTS_SERVER_ID = "server_id";
    private static final String COLUMN_LOTLISTS_NAME = "name";
    private static final String COLUMN_LOTLISTS_OWNER_ID = "owner_id";

    private static final String CREATE_TABLE_LOTLISTS =
            "CREATE TABLE " + TABLE_NAME_LOTLISTS + "("
                    + COLUMN_LOTLISTS_ID + " INTEGER PRIMARY KEY,"
                    + COLUMN_LOTLISTS_SERVER_ID + " TEXT,"
                    + COLUMN_LOTLISTS_NAME + " TEXT,"
                    + COLUMN_LOTLISTS_OWNER_ID + " TEXT"
                    + ")";

    private static final String DROP_TABLE_LOTLIST = "DROP TABLE " + TABLE_NAME_LOTLISTS;
    /**
     * Server id given to every lot created locally; uploadLots treats a lot carrying it as new and
     * uploads it instead of sending an update.
     */
    private static final String LOT_WRONG_SERVER_ID = "WRONG_ID";
    /**
     * Server id given to lists created locally; uploadLists uploads lists carrying it, and
     * uploadLots leaves them out of its query.
     */
    public static final String LOTLIST_WRONG_SERVER_ID = "WRONG_ID";

    /**
     * Written as owner_id on lists created locally by createLotList.
     */
    private final String myId;
    /**
     * Used to read the string resources for the seeded list and lots.
     */
    private final Context context;

    /**
     * SQLiteOpenHelper opens lazily: the file is created or upgraded only on the first
     * getReadableDatabase call made by a method below.
     */
    public MainDatabase(Context context, String myId) {
        super(context, DB_NAME, null, DB_VERSION);
        this.myId = myId;
        this.context = context;
    }

    /**
     * Builds both empty tables; onUpgrade reuses it after dropping old tables. It seeds no rows,
     * which is left to createFirstList.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_LOTLISTS);
        db.execSQL(CREATE_TABLE_LOTS);
    }

    /**
     * Seeds one list named from resources holding three lots. Each of the four inserts runs in its
     * own transaction, so they do not succeed or fail together; if createLotList returns -1, the
     * lots are stored with list_id -1.
     */
    public void createFirstList() {
        long defaultListId = createLotList(context.getString(R.string.default_list_name));
        addLot(defaultListId, R.string.default_lot_text);
        addLot(defaultListId, R.string.default_lot_text_2);
        addLot(defaultListId, R.string.default_lot_text_3);
    }

    /**
     * The lot gets only its text and the placeholder id; every other field keeps the builder's
     * default. The local id 0 handed to LotClient is never written, since createLot lets SQLite
     * assign _id.
     */
    private void addLot(long defaultListId, int textId) {
        Model.Lot lot = Model.Lot.newBuilder()
                .setText(context.getString(textId))
                .setId(LOT_WRONG_SERVER_ID)
                .build();
        LotClient lc = new LotClient(0, defaultListId, lot);
        createLot(lc);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: from version 5 only LotList is dropped, since Lots was not added until 7; from
        // 10 both are dropped. Either way onCreate rebuilds them empty and all stored rows are
        // lost.
        if(oldVersion < DB_VERSION_PRODUCTION_STARTED) {
            db.execSQL(DROP_TABLE_LOTLIST);
            if(oldVersion >= DB_VERSION_LOTS_ADDED) {
                db.execSQL(DROP_TABLE_LOTS);
            }
            onCreate(db);
        }else {
            // With DB_VERSION at 14, this branch is reached only from version 13; any later start
            // version has no migration here and fails.
            if(oldVersion >= DB_VERSION_LOT_COUNT_INT_TO_FLOAT) {
                throw new IllegalStateException("Database migration error");
            }
            // Creates a copy of Lots with the current column types, fills it, then swaps it in
            // under the old name. SELECT * relies on the old and new tables having the same
            // columns in the same order.
            String tempTableCreate = CREATE_TABLE_LOTS.replace(TABLE_NAME_LOTS, TABLE_NAME_LOTS + "temp");
            db.execSQL(tempTableCreate);
            db.execSQL("INSERT INTO "+TABLE_NAME_LOTS + "temp SELECT * FROM " + TABLE_NAME_LOTS);
            db.execSQL("DROP TABLE " + TABLE_NAME_LOTS);
            db.execSQL("ALTER TABLE "+TABLE_NAME_LOTS + "temp RENAME TO " + TABLE_NAME_LOTS);
        }
    }

    /**
     * Inserts a list owned by myId under the placeholder server id, so the next uploadLists
     * uploads it. Returns the new local _id, or -1 when the insert fails or an exception is
     * logged.
     */
    public long createLotList(String listName) {
        long id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null){
            synchronized (db){
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_LOTLISTS_SERVER_ID, LOTLIST_WRONG_SERVER_ID);
                    cv.put(COLUMN_LOTLISTS_NAME, listName);
                    cv.put(COLUMN_LOTLISTS_OWNER_ID, myId);
                    id = db.insert(TABLE_NAME_LOTLISTS, null, cv);
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
        return  id;
    }

    /**
     * Overwrites server id, name and owner on the row whose _id is localId with the values in
     * serverLotList; after an upload this replaces the placeholder so the list is not uploaded
     * again. A localId with no row changes nothing.
     */
    public void updateList(LotlistClient lotlist) {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null){
            synchronized (db){
                db.beginTransaction();
                try {

                    ContentValues cv = new ContentValues();
                    Model.LotList serverList = lotlist.serverLotList;
                    cv.put(COLUMN_LOTLISTS_SERVER_ID, serverList.getId());
                    cv.put(COLUMN_LOTLISTS_NAME, serverList.getName());
                    cv.put(COLUMN_LOTLISTS_OWNER_ID, serverList.getOwnerid());
                    String id =  String.valueOf(lotlist.localId);
                    db.update(TABLE_NAME_LOTLISTS, cv, COLUMN_LOTLISTS_ID +"=?", new String[]{id});
                    db.setTransactionSuccessful();
                }catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Upsert keyed by server id: rows with that server id are updated, and a new row is inserted
     * only when none matched. Returns the local _id of the inserted or matched row, or -1 on
     * failure.
     */
    public long saveServerLotlist(Model.LotList serverList) {
        long id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null){
            synchronized (db){
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_LOTLISTS_SERVER_ID, serverList.getId());
                    cv.put(COLUMN_LOTLISTS_NAME, serverList.getName());
                    cv.put(COLUMN_LOTLISTS_OWNER_ID, serverList.getOwnerid());
                    int updatedRows = db.update(TABLE_NAME_LOTLISTS,cv,COLUMN_LOTLISTS_SERVER_ID+"=?",
                            new String[]{serverList.getId()});
                    if(updatedRows == 0) {
                        cv.put(COLUMN_LOTLISTS_SERVER_ID, serverList.getId());
                        id = db.insert(TABLE_NAME_LOTLISTS, null, cv);
                    }  else {
                        // If several local rows share the server id, the update above changed all
                        // of them, but only the first row's _id found here is returned.
                        Cursor c = db.query(TABLE_NAME_LOTLISTS, new String[]{COLUMN_LOTLISTS_ID},
                                COLUMN_LOTLISTS_SERVER_ID +"=?" , new String[]{serverList.getId()},
                                null, null, null);
                        if(c.moveToNext()) {
                            id = c.getLong(c.getColumnIndex(COLUMN_LOTLISTS_ID));
                        }
                        c.close();
                    }
                    db.setTransactionSuccessful();
                }catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
        return  id;
    }

    /**
     * Returns every list, including those still carrying the placeholder server id.
     */
    public List<LotlistClient> getAllLists() {
        return getAllLists(null, null);
    }

    /**
     * where and whereValues go straight to the query; null for both selects all rows. Each row
     * becomes a LotlistClient whose server part is rebuilt from the stored columns, and if an
     * error occurs midway the rows already read are still returned.
     */
    private List<LotlistClient> getAllLists(String where, String[] whereValues) {
        List<LotlistClient> result = new LinkedList<LotlistClient>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null){
            synchronized (db){
                db.beginTransaction();
                try {
                    Cursor c = db.query(TABLE_NAME_LOTLISTS, new String[]{COLUMN_LOTLISTS_ID, COLUMN_LOTLISTS_SERVER_ID,
                                COLUMN_LOTLISTS_NAME, COLUMN_LOTLISTS_OWNER_ID},
                            where , whereValues, null, null, null);
                    while (c.moveToNext()){
                        long id = c.getLong(c.getColumnIndex(COLUMN_LOTLISTS_ID));
                        Model.LotList.Builder serverListBuilder = Model.LotList.newBuilder();
                        serverListBuilder.setId(c.getString(c.getColumnIndex(COLUMN_LOTLISTS_SERVER_ID)));
                        serverListBuilder.setName(c.getString(c.getColumnIndex(COLUMN_LOTLISTS_NAME)));
                        serverListBuilder.setOwnerid(c.getString(c.getColumnIndex(COLUMN_LOTLISTS_OWNER_ID)));
                        LotlistClient lotlistClient = new LotlistClient(
                                id,
                                serverListBuilder.build());
                        result.add(lotlistClient);
                    }
                    c.close();
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
        return result;
    }

    /**
     * Looks up one list by local _id; returns null when no row matches or when an error is logged.
     */
    public LotlistClient getLotlistById(long listLocalId) {

        LotlistClient result = null;
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            synchronized (db) {
                db.beginTransaction();
                try {
                    Cursor c = db.query(TABLE_NAME_LOTLISTS, new String[]{COLUMN_LOTLISTS_ID, COLUMN_LOTLISTS_SERVER_ID,
                                    COLUMN_LOTLISTS_NAME, COLUMN_LOTLISTS_OWNER_ID},
                            COLUMN_LOTLISTS_ID + "=?", new String[]{String.valueOf(listLocalId)}, null, null, null);
                    if (c.moveToNext()) {
                        long id = c.getLong(c.getColumnIndex(COLUMN_LOTLISTS_ID));
                        Model.LotList.Builder serverListBuilder = Model.LotList.newBuilder();
                        serverListBuilder.setId(c.getString(c.getColumnIndex(COLUMN_LOTLISTS_SERVER_ID)));
                        serverListBuilder.setName(c.getString(c.getColumnIndex(COLUMN_LOTLISTS_NAME)));
                        serverListBuilder.setOwnerid(c.getString(c.getColumnIndex(COLUMN_LOTLISTS_OWNER_ID)));

                        result = new LotlistClient(
                                id,
                                serverListBuilder.build());
                    }
                    c.close();
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
        return result;
    }

    /**
     * Deletes the list row itself; Lots rows whose list_id points at it are not touched by this
     * method.
     */
    public void removeLotlist(long localId) {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            synchronized (db) {
                db.beginTransaction();
                try {
                    db.delete(TABLE_NAME_LOTLISTS, COLUMN_LOTLISTS_ID + "=?", new String[]{String.valueOf(localId)});
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Sets bought to the current time in milliseconds for this list's lots that are in the cart,
     * not removed and not yet bought, and sets modified so uploadLots sends them. Because the
     * filter requires bought = 0, calling it twice keeps the first timestamp.
     */
    public void markInCartAsBought(long listLocalId) {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            synchronized (db) {
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_LOTS_BOUGHT, System.currentTimeMillis());
                    cv.put(COLUMN_LOTS_MODIFIED, 1);
                    db.update(TABLE_NAME_LOTS, cv, COLUMN_LOTS_LIST_ID + " = ? AND " + COLUMN_LOTS_IN_CART + " = 1 AND " + COLUMN_LOTS_REMOVED + " = 0 AND " + COLUMN_LOTS_BOUGHT + " = 0 ", new String[]{String.valueOf(listLocalId)});
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Reads all lists first, then for each: a placeholder id means the server has no copy, so
     * uploadList is called and a non-null reply is written over the local row by updateList; any
     * other list is passed to the uploader's updateList. A null reply leaves the placeholder, so
     * that list is uploaded again on the next call.
     */
    public void uploadLists(IListUploader uploader) {
        List<LotlistClient> listForUpload = getAllLists();
        for(LotlistClient lotlist:listForUpload) {
            if(lotlist.serverLotList.getId().equals(LOTLIST_WRONG_SERVER_ID)) {
                Model.LotList serverList = uploader.uploadList(lotlist);
                if(serverList != null) {
                    updateList(new LotlistClient(lotlist.localId, serverList));
                }
            } else {
                uploader.updateList(lotlist);
            }
        }

    }

    /**
     * Caller-supplied server callbacks; uploadList returns the server's copy of a new list, or
     * null, in which case nothing is saved locally.
     */
    public interface IListUploader {
        void updateList(LotlistClient lotlist);

        Model.LotList uploadList(LotlistClient lotlistForUpload);
    }

    private static final String TABLE_NAME_LOTS = "Lots";
    private static final String COLUMN_LOTS_ID = "_id";
    private static final String COLUMN_LOTS_LIST_ID = "list_id";
    private static final String COLUMN_LOTS_SERVER_ID = "server_id";
    /**
     * Lot text is stored in a column called name.
     */
    private static final String COLUMN_LOTS_TEXT = "name";
    private static final String COLUMN_LOTS_COUNT = "count";
    private static final String COLUMN_LOTS_TYPE = "type";
    private static final String COLUMN_LOTS_MEASURE = "measure";
    /**
     * in_cart and removed hold 0 or 1 and are converted to and from booleans on every read and
     * write.
     */
    private static final String COLUMN_LOTS_IN_CART = "in_cart";
    /**
     * bought holds a millisecond timestamp; markInCartAsBought treats 0 as not yet bought.
     */
    private static final String COLUMN_LOTS_BOUGHT = "bought";
    private static final String COLUMN_LOTS_REMOVED = "removed";
    private static final String COLUMN_LOTS_PHOTO_URI = "photo_uri";
    /**
     * 1 while a lot has local changes not yet sent, 0 once it matches the server; the default 1
     * makes every lot inserted by createLot count as changed.
     */
    private static final String COLUMN_LOTS_MODIFIED = "modified";

    /**
     * The column order here is what the 13 to 14 migration's SELECT * copies into.
     */
    private static final String CREATE_TABLE_LOTS =
            "CREATE TABLE " + TABLE_NAME_LOTS + "("
                    + COLUMN_LOTS_ID + " INTEGER PRIMARY KEY,"
                    + COLUMN_LOTS_LIST_ID + " INTEGER ,"
                    + COLUMN_LOTS_SERVER_ID + " TEXT,"
                    + COLUMN_LOTS_TEXT + " TEXT,"
                    + COLUMN_LOTS_COUNT + " FLOAT,"
                    + COLUMN_LOTS_MEASURE + " TEXT,"
                    + COLUMN_LOTS_TYPE + " INTEGER,"
                    + COLUMN_LOTS_IN_CART + " INTEGER,"
                    + COLUMN_LOTS_BOUGHT + " INTEGER,"
                    + COLUMN_LOTS_REMOVED + " INTEGER,"
                    + COLUMN_LOTS_PHOTO_URI + " TEXT,"
                    + COLUMN_LOTS_MODIFIED + " INTEGER DEFAULT 1"
                    + ")";

    private static final String DROP_TABLE_LOTS = "DROP TABLE " + TABLE_NAME_LOTS;


    /**
     * Inserts a new lot under the placeholder server id whatever id serverLot carries, so
     * uploadLots will upload it, and modified takes its default of 1. localId is ignored; SQLite
     * assigns _id, which is returned, or -1 on failure.
     */
    public long createLot(LotClient lotClient) {
        long id=-1;
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            synchronized (db) {
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_LOTS_LIST_ID, lotClient.listLocalId);
                    cv.put(COLUMN_LOTS_TEXT, lotClient.serverLot.getText());
                    cv.put(COLUMN_LOTS_SERVER_ID, LOT_WRONG_SERVER_ID);
                    cv.put(COLUMN_LOTS_COUNT, lotClient.serverLot.getCount());
                    cv.put(COLUMN_LOTS_MEASURE, lotClient.serverLot.getMeasure());
                    cv.put(COLUMN_LOTS_TYPE, lotClient.serverLot.getType());
                    cv.put(COLUMN_LOTS_IN_CART, lotClient.serverLot.getInCart() ? 1 : 0);
                    cv.put(COLUMN_LOTS_BOUGHT, lotClient.serverLot.getBought());
                    cv.put(COLUMN_LOTS_REMOVED, lotClient.serverLot.getRemoved() ? 1 : 0);
                    cv.put(COLUMN_LOTS_PHOTO_URI, lotClient.serverLot.getPhotoUri());
                    id = db.insert(TABLE_NAME_LOTS, null, cv);
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
        return id;
    }

    /**
     * Lots of one list as normally shown: removed and bought lots are left out, unmodified ones
     * kept, ordered by in_cart then type so lots not in the cart come first.
     */
    public List<LotClient> getAllLots(long listLocalId) {
        return getAllLots(listLocalId, true, false, false);
    }

    /**
     * Builds the WHERE clause and its argument array side by side: each active filter appends one
     * placeholder and pushes one value, keeping them aligned. Example: getAllLots(5) yields
     * list_id=? AND removed=? AND bought=? with values 5, 0 and the default lot's bought value;
     * uploadLots passes false, true, true, giving list_id=? AND modified=? with 1, so removed and
     * bought lots are included.
     */
    private List<LotClient> getAllLots(long listLocalId, boolean skipRemovedItems, boolean skipNotModifiedItems, boolean withBoughtItems) {
        List<LotClient> result = new LinkedList<LotClient>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null){
            synchronized (db){
                db.beginTransaction();
                try {
                    String where = "";
                    List<String> whereValuesQueue = new LinkedList<String>();
                    where += COLUMN_LOTS_LIST_ID + "=?";
                    whereValuesQueue.add(String.valueOf(listLocalId));

                    if(skipRemovedItems) {
                        where += " AND " + COLUMN_LOTS_REMOVED + "=?";
                        whereValuesQueue.add(String.valueOf(0));
                    }

                    if(skipNotModifiedItems) {
                        where += " AND " + COLUMN_LOTS_MODIFIED + "=?";
                        whereValuesQueue.add(String.valueOf(1));
                    }
                    if(!withBoughtItems) {
                        where += " AND " + COLUMN_LOTS_BOUGHT + "=?";
                        whereValuesQueue.add(String.valueOf(Model.Lot.getDefaultInstance().getBought()));
                    }

                    String[] whereValues = new String[whereValuesQueue.size()];
                    whereValues = whereValuesQueue.toArray(whereValues);

                    Cursor c = db.query(TABLE_NAME_LOTS, new String[]{COLUMN_LOTS_ID, COLUMN_LOTS_SERVER_ID,
                                COLUMN_LOTS_TEXT, COLUMN_LOTS_COUNT, COLUMN_LOTS_MEASURE, COLUMN_LOTS_TYPE,
                                COLUMN_LOTS_IN_CART, COLUMN_LOTS_BOUGHT, COLUMN_LOTS_REMOVED, COLUMN_LOTS_PHOTO_URI},
                            where , whereValues, null, null, COLUMN_LOTS_IN_CART + "," + COLUMN_LOTS_TYPE, null);
                    while (c.moveToNext()){
                        long id = c.getLong(c.getColumnIndex(COLUMN_LOTS_ID));
                        Model.Lot.Builder serverLotBuilder = Model.Lot.newBuilder();
                        serverLotBuilder.setId(c.getString(c.getColumnIndex(COLUMN_LOTS_SERVER_ID)));
                        serverLotBuilder.setText(c.getString(c.getColumnIndex(COLUMN_LOTS_TEXT)));
                        serverLotBuilder.setCount(c.getFloat(c.getColumnIndex(COLUMN_LOTS_COUNT)));
                        serverLotBuilder.setMeasure(c.getString(c.getColumnIndex(COLUMN_LOTS_MEASURE)));
                        serverLotBuilder.setType(c.getInt(c.getColumnIndex(COLUMN_LOTS_TYPE)));
                        serverLotBuilder.setInCart(c.getInt(c.getColumnIndex(COLUMN_LOTS_IN_CART)) != 0);
                        serverLotBuilder.setBought(c.getLong(c.getColumnIndex(COLUMN_LOTS_BOUGHT)));
                        serverLotBuilder.setRemoved(c.getInt(c.getColumnIndex(COLUMN_LOTS_REMOVED)) != 0);
                        serverLotBuilder.setPhotoUri(c.getString(c.getColumnIndex(COLUMN_LOTS_PHOTO_URI)));
                        // The list id comes from the argument, not the row, since every returned
                        // row matched it in list_id.
                        LotClient lotClient = new LotClient(id, listLocalId, serverLotBuilder.build());
                        result.add(lotClient);
                    }
                    c.close();
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
        return result;
    }

    /**
     * Only lists that already have a server id are read, because their lots are sent under that
     * id; a list with the placeholder is logged, not skipped. For each list, only lots with
     * modified = 1 are sent, removed and bought ones included. New lots are uploaded and a
     * non-null reply is written back by local id with modified cleared; existing ones go to the
     * uploader's updateLot, and this method does not clear modified for them.
     */
    public void uploadLots(ILotUploader uploader) {
        List<LotlistClient> allLists = getAllLists(COLUMN_LOTLISTS_SERVER_ID + "!=?", new String[]{LOTLIST_WRONG_SERVER_ID});
        for(LotlistClient list:allLists) {
            if(list.serverLotList.getId().equals(LOTLIST_WRONG_SERVER_ID)){
                IllegalStateException e = new IllegalStateException("Try to save lots for list with wrong server id");
                Logger.e(TAG, e);
            }
            List<LotClient> lots = getAllLots(list.localId, false, true, true);
            for(LotClient l:lots) {
                if(l.serverLot.getId().equals(LOT_WRONG_SERVER_ID)) {
                    Model.Lot serverLot = uploader.uploadLot(list.serverLotList.getId(), l);
                    if(serverLot != null) {
                        updateLotFromServer(new LotClient(l.localId, list.localId, serverLot));
                    }
                } else {
                    uploader.updateLot(list.serverLotList.getId(), l);
                }
            }
        }
    }

    /**
     * uploadLot returns the server's copy, whose id replaces the placeholder, or null to leave the
     * lot for the next run.
     */
    public interface ILotUploader {
        void updateLot(String idServer, LotClient lot);

        Model.Lot uploadLot(String lotListId, LotClient l);
    }

    /**
     * Applies a lot received from the server: rows with its server id get every field overwritten,
     * including list_id, and modified cleared, so any unsent local edit to them is replaced. When
     * no row matches, one is inserted with that server id. Example: a server lot whose id is not
     * stored locally makes the update return 0, so a new row is inserted with modified 0.
     */
    public void updateLot(long listLocalId, Model.Lot lot){
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null){
            synchronized (db){
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_LOTS_TEXT, lot.getText());
                    cv.put(COLUMN_LOTS_BOUGHT, lot.getBought());
                    cv.put(COLUMN_LOTS_COUNT, lot.getCount());
                    cv.put(COLUMN_LOTS_IN_CART, lot.getInCart()?1:0);
                    cv.put(COLUMN_LOTS_MEASURE, lot.getMeasure());
                    cv.put(COLUMN_LOTS_TYPE, lot.getType());
                    cv.put(COLUMN_LOTS_REMOVED, lot.getRemoved() ? 1 : 0);
                    cv.put(COLUMN_LOTS_PHOTO_URI, lot.getPhotoUri());
                    cv.put(COLUMN_LOTS_LIST_ID, listLocalId);
                    cv.put(COLUMN_LOTS_MODIFIED, 0);

                    int updatedRows = db.update(TABLE_NAME_LOTS, cv, COLUMN_LOTS_SERVER_ID + "=?", new String[]{lot.getId()});
                    if(updatedRows <= 0){
                        cv.put(COLUMN_LOTS_SERVER_ID, lot.getId());
                        db.insert(TABLE_NAME_LOTS, null, cv);
                    }
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Overwrites every lot field, server id included, on the row with the given local _id; list_id
     * is not written, so this cannot move a lot to another list. modifyLocally sets modified: 1
     * queues the row for uploadLots, 0 marks it as matching the server.
     */
    private void updateLot(LotClient lotClient, boolean modifyLocally){
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null){
            synchronized (db){
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_LOTS_TEXT, lotClient.serverLot.getText());
                    cv.put(COLUMN_LOTS_SERVER_ID, lotClient.serverLot.getId());
                    cv.put(COLUMN_LOTS_BOUGHT, lotClient.serverLot.getBought());
                    cv.put(COLUMN_LOTS_COUNT, lotClient.serverLot.getCount());
                    cv.put(COLUMN_LOTS_IN_CART, lotClient.serverLot.getInCart()?1:0);
                    cv.put(COLUMN_LOTS_MEASURE, lotClient.serverLot.getMeasure());
                    cv.put(COLUMN_LOTS_TYPE, lotClient.serverLot.getType());
                    cv.put(COLUMN_LOTS_REMOVED, lotClient.serverLot.getRemoved() ? 1 : 0);
                    cv.put(COLUMN_LOTS_PHOTO_URI, lotClient.serverLot.getPhotoUri());
                    cv.put(COLUMN_LOTS_MODIFIED, modifyLocally? 1 : 0);

                    String id =  String.valueOf(lotClient.localId);
                    db.update(TABLE_NAME_LOTS, cv, COLUMN_LOTS_ID +"=?", new String[]{id});
                    db.setTransactionSuccessful();
                }catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * For local edits: the row is flagged for the next upload.
     */
    public void updateLotFromClient(LotClient lotClient){
        updateLot(lotClient, true);
    }

    /**
     * For server replies matched by local id, as uploadLots does after uploadLot; the flag is
     * cleared.
     */
    public void updateLotFromServer(LotClient lotClient){
        updateLot(lotClient, false);
    }

    /**
     * Soft delete: the row stays with removed = 1 and modified = 1, so uploadLots still sends it
     * while getAllLots(long) hides it. Returns the lot's list_id, or -1 when no row has that _id
     * or an error is logged.
     */
    public long removeLot(long localId) {
        long result=-1;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null){
            synchronized (db){
                db.beginTransaction();
                try {
                    String id =  String.valueOf(localId);
                    Cursor c = db.query(TABLE_NAME_LOTS, new String[]{COLUMN_LOTS_LIST_ID},
                            COLUMN_LOTS_ID +"=?", new String[]{id}, null, null, null);
                    if(c.moveToNext()) {
                        result = c.getLong(c.getColumnIndex(COLUMN_LOTS_LIST_ID));

                        ContentValues cv = new ContentValues();
                        cv.put(COLUMN_LOTS_REMOVED, 1);
                        cv.put(COLUMN_LOTS_MODIFIED, 1);
                        db.update(TABLE_NAME_LOTS, cv, COLUMN_LOTS_ID +"=?", new String[]{id});
                    }
                    c.close();
                    db.setTransactionSuccessful();
                }catch (Throwable e) {
                    Logger.logException(TAG, e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
            }
        }
        return  result;
    }

}
