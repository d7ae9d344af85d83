/*
 * Keeps one row per user id in the contacts table of contacts.db, storing each TiContactInfo as
 * serialized bytes next to separate flag, mute and datetime columns. Readers turn the bytes back
 * into objects with TiObjectConverter and then overwrite fields from those columns, though
 * getBlockList copies only mute. Writers work in three ways: insertFriendList replaces whole rows,
 * updateGroupContacts inserts only missing rows, and updateContact updates a single row and
 * inserts it if absent. The friend-removal and block helpers are built on updateContact. Every
 * method but dispose reaches initAndOpen, which lazily opens the shared static connection that
 * dispose closes. insertFriendList and updateContact, and so the two helpers, then send remote
 * broadcast 1.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;

import java.util.ArrayList;

/**
 * Static store for contacts in contacts.db. Every public method except initAndOpen is
 * synchronized on the class, so those calls run one at a time.
 */
public class TiContactDb {
    /**
     * Column projection used by every query, filled in the static block below in schema order.
     * Readers look columns up with getColumnIndex, so the order here does not affect them.
     */
    private static String[] CONTACT_DATA_COLUMNS = new String[5];
    private static final String CONTACTS_DATA_TABLE_NAME = "contacts";
    private static final String CONTACT_DATA_USER_ID = "user_id";
    private static final String CONTACT_DATA_CONTACT_INFO = "contact_info";
    // contact_flag: 1 = friend, -1 = blocked, 0 = other contact
    private static final String CONTACT_DATA_CONTACT_FLAG = "contact_flag";
    private static final String CONTACT_DATA_CONTACT_MUTE = "contact_mute";
    private static final String CONTACT_DATA_DATE_TIME = "datetime";

    /**
     * user_id is INTEGER PRIMARY KEY, so a user has at most one row. This is what makes the
     * REPLACE in insertFriendList and the INSERT OR IGNORE in updateGroupContacts act per user,
     * and it lets getContact match at most one row.
     */
    private static final String SQL_CREATE_CONTACTS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + CONTACTS_DATA_TABLE_NAME + " (" +
                    CONTACT_DATA_USER_ID + " INTEGER PRIMARY KEY," + CONTACT_DATA_CONTACT_INFO + " BLOB," +
                    CONTACT_DATA_CONTACT_FLAG + " INTEGER KEY," + CONTACT_DATA_CONTACT_MUTE + " INTEGER," +
                    CONTACT_DATA_DATE_TIME + " INTEGER KEY);";

    /**
     * Shared connection for all methods. It is null until initAndOpen first runs, and null again
     * after dispose.
     */
    private static SQLiteDatabase db;

    static {
        CONTACT_DATA_COLUMNS[0] = CONTACT_DATA_USER_ID;
        CONTACT_DATA_COLUMNS[1] = CONTACT_DATA_CONTACT_INFO;
        CONTACT_DATA_COLUMNS[2] = CONTACT_DATA_CONTACT_FLAG;
        CONTACT_DATA_COLUMNS[3] = CONTACT_DATA_CONTACT_MUTE;
        CONTACT_DATA_COLUMNS[4] = CONTACT_DATA_DATE_TIME;
    }

    /**
     * Opens the database through the application context on first use and creates the table if it
     * is missing; later calls return at once while db is set. Because the CREATE uses IF NOT
     * EXISTS, reopening after dispose keeps existing rows.
     */
    public static void initAndOpen() {
        if (db == null) {
            db = BrilerixApplication.getInstance().openOrCreateDatabase(Consts.getDefaultDBPath() + "contacts.db", SQLiteDatabase.OPEN_READWRITE,
                    null);
            db.execSQL(SQL_CREATE_CONTACTS_TABLE);
        }
    }

    public synchronized static ArrayList<TiContactInfo> getContactList() {
        initAndOpen();

        // No selection and no ordering, so every contact is returned in whatever order SQLite
        // yields: friends, blocked users and other contacts alike.
        Cursor cursor = db.query(CONTACTS_DATA_TABLE_NAME, CONTACT_DATA_COLUMNS, null, null, null, null, null, null);

        ArrayList<TiContactInfo> result = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                byte[] data = cursor.getBlob(cursor.getColumnIndex(CONTACT_DATA_CONTACT_INFO));
                int flag = cursor.getInt(cursor.getColumnIndex(CONTACT_DATA_CONTACT_FLAG));
                int mute = cursor.getInt(cursor.getColumnIndex(CONTACT_DATA_CONTACT_MUTE));
                long datetime = cursor.getLong(cursor.getColumnIndex(CONTACT_DATA_DATE_TIME));

                // Rows with a NULL blob are skipped rather than returned with empty info. The
                // column values then overwrite the matching fields in the deserialized object,
                // because those columns can change without the bytes being rewritten, for example
                // through updateContactMute.
                if (data != null) {
                    TiContactInfo info = TiObjectConverter.getObject(TiContactInfo.class, data);
                    info.mute = mute;
                    info.flag = flag;
                    info.dateTime = datetime;

                    result.add(info);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    public synchronized static ArrayList<TiContactInfo> getFriendList() {
        initAndOpen();

        // Selects rows whose flag column is 1, the value that insertFriendList writes for every
        // contact it is given.
        Cursor cursor = db.query(CONTACTS_DATA_TABLE_NAME, CONTACT_DATA_COLUMNS, CONTACT_DATA_CONTACT_FLAG + "=?", new String[]{String
                .valueOf(1)}, null, null, null, null);

        ArrayList<TiContactInfo> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                byte[] data = cursor.getBlob(cursor.getColumnIndex(CONTACT_DATA_CONTACT_INFO));
                int flag = cursor.getInt(cursor.getColumnIndex(CONTACT_DATA_CONTACT_FLAG));
                int mute = cursor.getInt(cursor.getColumnIndex(CONTACT_DATA_CONTACT_MUTE));
                long datetime = cursor.getLong(cursor.getColumnIndex(CONTACT_DATA_DATE_TIME));

                if (data != null) {
                    TiContactInfo info = TiObjectConverter.getObject(TiContactInfo.class, data);
                    info.mute = mute;
                    info.flag = flag;
                    info.dateTime = datetime;

                    list.add(info);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Returns null when the user has no row or the row's blob is NULL. Because of the primary key,
     * the loop body runs at most once.
     */
    public synchronized static TiContactInfo getContact(long userId) {
        initAndOpen();

        Cursor cursor = db.query(CONTACTS_DATA_TABLE_NAME, CONTACT_DATA_COLUMNS, CONTACT_DATA_USER_ID + "=?", new String[]{userId + ""}, null, null, null, null);

        TiContactInfo result = null;

        if (cursor.moveToFirst()) {
            do {
                byte[] data = cursor.getBlob(cursor.getColumnIndex(CONTACT_DATA_CONTACT_INFO));
                int flag = cursor.getInt(cursor.getColumnIndex(CONTACT_DATA_CONTACT_FLAG));
                int mute = cursor.getInt(cursor.getColumnIndex(CONTACT_DATA_CONTACT_MUTE));
                long datetime = cursor.getLong(cursor.getColumnIndex(CONTACT_DATA_DATE_TIME));

                if (data != null) {
                    result = TiObjectConverter.getObject(TiContactInfo.class, data);
                    result.flag = flag;
                    result.mute = mute;
                    result.dateTime = datetime;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    public synchronized static void insertFriendList(ArrayList<TiContactInfo> list) {
        initAndOpen();

        // REPLACE on the primary key deletes any existing row for the user and writes a fresh one.
        // A friend's mute therefore resets to 0, flag becomes 1 and datetime becomes now, whatever
        // was stored before.
        SQLiteStatement stat = db.compileStatement("replace into " + CONTACTS_DATA_TABLE_NAME + "(" + CONTACT_DATA_USER_ID + ", " +
                CONTACT_DATA_CONTACT_INFO + ", " + CONTACT_DATA_CONTACT_FLAG + ", " + CONTACT_DATA_CONTACT_MUTE + ", " + CONTACT_DATA_DATE_TIME
                + ") values(?,?,?,?,?);");

        // All rows are written in one transaction. The compiled statement is rebound for each
        // contact, with each bind overwriting the previous value. An empty list commits nothing,
        // but the broadcast below is still sent.
        db.beginTransaction();

        for (TiContactInfo info : list) {
            stat.bindLong(1, info.userId);
            stat.bindBlob(2, TiObjectConverter.getBytes(info));
            stat.bindLong(3, 1L);
            stat.bindLong(4, 0L);
            stat.bindLong(5, System.currentTimeMillis());
            stat.executeInsert();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        stat.close();

        // Remote broadcast 1 with no message; updateContact sends the same after its own write.
        TiBroadcast.sendRemoteBroadcast(1, null);
    }

    /**
     * Writes one contact by first trying an UPDATE on its user id and inserting only when that
     * touches no row. When flag is null, the flag column is left out, so an update keeps the
     * stored flag and a new row gets flag 0. Mute is never written here: an update keeps the
     * stored mute and an insert leaves it unset.
     */
    public synchronized static void updateContact(TiContactInfo contact, Integer flag) {

        initAndOpen();

        long res = -1;

        ContentValues cv = new ContentValues();

        cv.put(CONTACT_DATA_USER_ID, contact.userId);
        cv.put(CONTACT_DATA_CONTACT_INFO, TiObjectConverter.getBytes(contact));
        cv.put(CONTACT_DATA_DATE_TIME, System.currentTimeMillis());

        if (flag != null) {
            cv.put(CONTACT_DATA_CONTACT_FLAG, flag);
        } else {
            // keep the alias of a former friend
            TiContactInfo info = getContact(contact.userId);
            if (info != null && info.flag == 1 && contact.flag == 0 && info.aliasName != null) {
                contact.aliasName = info.aliasName;
            }
        }

        try {
            res = db.update(CONTACTS_DATA_TABLE_NAME, cv, CONTACT_DATA_USER_ID + "=?", new String[]{contact.userId + ""});
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // res stays -1 when the update throws and is 0 when no row matched; in either case an
        // insert is tried. For example, a first call for user 42 with a null flag updates nothing
        // and then inserts user 42 with flag 0.
        if (res <= 0) {
            if (flag == null) {
                cv.put(CONTACT_DATA_CONTACT_FLAG, 0);
            }

            try {
                db.insert(CONTACTS_DATA_TABLE_NAME, null, cv);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        TiBroadcast.sendRemoteBroadcast(1, null);

    }

    public synchronized static void updateGroupContacts(ArrayList<TiContactInfo> list) {

        initAndOpen();

        // INSERT OR IGNORE leaves any existing row untouched, so friends and blocked users keep
        // their flag, mute and info. Only users not yet stored are added, with flag 0 and mute 0.
        // No broadcast is sent.
        SQLiteStatement stat = db.compileStatement("insert or ignore into " + CONTACTS_DATA_TABLE_NAME + "(" + CONTACT_DATA_USER_ID + ", " +
                CONTACT_DATA_CONTACT_INFO + ", " + CONTACT_DATA_CONTACT_FLAG + ", " + CONTACT_DATA_CONTACT_MUTE + ", " + CONTACT_DATA_DATE_TIME + ") values(?,?,?,?,?);");

        db.beginTransaction();

        for (TiContactInfo info : list) {
            stat.bindLong(1, info.userId);
            stat.bindBlob(2, TiObjectConverter.getBytes(info));
            stat.bindLong(3, 0);
            stat.bindLong(4, 0);
            stat.bindLong(5, System.currentTimeMillis());
            stat.executeInsert();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        stat.close();
    }

    /**
     * Changes only the mute column. A user with no row is not inserted, so the call has no effect
     * for unknown users. SQL errors are printed and swallowed.
     */
    public synchronized static void updateContactMute(long userId, int mute) {
        initAndOpen();

        ContentValues cv = new ContentValues();

        cv.put(CONTACT_DATA_CONTACT_MUTE, mute);

        try {
            db.update(CONTACTS_DATA_TABLE_NAME, cv, CONTACT_DATA_USER_ID + "=?", new String[]{userId + ""});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The alias is cleared before the write. Because flag 0 is passed, updateContact skips its
     * alias-keeping branch. A user with no stored row gets one holding only the user id.
     */
    public synchronized static void removeFriendContact(long userId) {
        TiContactInfo info = getContact(userId);
        if (info == null) {
            info = new TiContactInfo();
            info.userId = userId;
        }

        if (info.aliasName != null && info.aliasName.length() > 0) info.aliasName = null;

        updateContact(info, 0);

        // Sent after updateContact's own broadcast: a TiMessage of type 1 carrying the user id
        // under header 7 and 0 under header 11. insertBlockContact sends an identical message.
        TiMessage msg = new TiMessage((byte) 1);
        msg.addHeader((byte) 7, userId);
        msg.addHeader((byte) 11, 0);

        TiBroadcast.sendRemoteBroadcast(1, msg);
    }

    /**
     * Same steps as removeFriendContact, but with flag -1 instead of 0. The alias is cleared and a
     * missing user gets a row holding only the id. Because a non-null flag is passed,
     * updateContact writes the flag column and skips its alias-keeping branch.
     */
    public synchronized static void insertBlockContact(long userId) {
        TiContactInfo info = getContact(userId);
        if (info == null) {
            info = new TiContactInfo();
            info.userId = userId;
        }

        if (info.aliasName != null && info.aliasName.length() > 0) info.aliasName = null;

        updateContact(info, -1);

        TiMessage msg = new TiMessage((byte) 1);
        msg.addHeader((byte) 7, userId);
        msg.addHeader((byte) 11, 0);

        TiBroadcast.sendRemoteBroadcast(1, msg);
    }

    public synchronized static ArrayList<TiContactInfo> getBlockList() {
        initAndOpen();

        ArrayList<TiContactInfo> result = new ArrayList<>();

        // Selects rows with flag -1. Only mute is copied from its column; unlike the other
        // readers, flag and dateTime stay as the deserialized bytes hold them.
        Cursor cursor = db.query(CONTACTS_DATA_TABLE_NAME, CONTACT_DATA_COLUMNS, CONTACT_DATA_CONTACT_FLAG + "=?", new String[]{"-1"},
                null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                byte[] data = cursor.getBlob(cursor.getColumnIndex(CONTACT_DATA_CONTACT_INFO));
                int mute = cursor.getInt(cursor.getColumnIndex(CONTACT_DATA_CONTACT_MUTE));

                if (data != null) {
                    TiContactInfo info = TiObjectConverter.getObject(TiContactInfo.class, data);
                    info.mute = mute;

                    result.add(info);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;

    }

    /**
     * Once there are 10000 or more contacts with flag 0, deletes the oldest of them
     * up to the datetime of the row at offset 1000.
     */
    public synchronized static void checkContactListLimit() {
        initAndOpen();

        Cursor cursor = db.query(CONTACTS_DATA_TABLE_NAME, CONTACT_DATA_COLUMNS, CONTACT_DATA_CONTACT_FLAG + "=?", new String[]{"0"},
                null, null, CONTACT_DATA_DATE_TIME + " ASC", null);

        if (cursor.moveToFirst()) {
            // Nothing is deleted while there are fewer than 10000 rows with flag 0. From position
            // 0, move(1000) lands on the 1001st oldest row, and every flag-0 row with a datetime
            // up to and including its value is deleted. With 10000 rows at distinct times, 1001
            // rows go and 8999 remain; ties on that datetime remove more. A table far over the
            // limit loses about 1001 rows per call.
            boolean should_delete = cursor.getCount() >= 10000;
            if (should_delete) {
                cursor.move(1000);

                long date = cursor.getLong(cursor.getColumnIndex(CONTACT_DATA_DATE_TIME));
                cursor.close();
                db.delete(CONTACTS_DATA_TABLE_NAME, CONTACT_DATA_CONTACT_FLAG + "=? AND " + CONTACT_DATA_DATE_TIME + " <=?", new String[]{String
                        .valueOf(0), String.valueOf(date)});
            } else {
                cursor.close();
            }
        } else {
            cursor.close();
        }
    }

    /**
     * Empties the table but keeps it, and sends no broadcast.
     */
    public synchronized static void deleteAllContacts() {
        initAndOpen();
        try {
            db.delete(CONTACTS_DATA_TABLE_NAME, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the connection and clears db, so the next call reopens it through initAndOpen.
     */
    public synchronized static void dispose() {
        if (db == null) return;
        db.close();
        db = null;
    }
}
