/*
 * Stores navigator records in a private SQLite table, one row per domain, holding the serialized
 * model bytes, an expire time and a login flag. insertNavigator clears the flag on every other
 * domain before writing, so right after it only the inserted row can hold 1. Every public method
 * opens the shared static handle through openDb and closes it through dispose before returning, so
 * no connection stays open between calls. Readers rebuild the model from the blob with
 * TiObjectConverter, then overwrite expireTime and URL_DOMAIN with the column values.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.models.TiNavigatorModel;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;

import java.util.ArrayList;

public class TiNavigatorDb {
    /**
     * Single shared handle for the whole class; null means closed. openDb creates it on demand and
     * dispose closes it and sets it back to null.
     */
    private static SQLiteDatabase db;
    private final static String NAVIGATOR_TABLE_NAME = "navigator";
    private final static String NAVIGATOR_DATA = "data";
    private final static String NAVIGATOR_DATETIME = "datetime";
    private final static String NAVIGATOR_DOMAIN = "domain";
    private final static String NAVIGATOR_USING = "login";
    /**
     * Readers look up every column by name with getColumnIndex, so the order of this array does
     * not affect them.
     */
    private static String[] NAVIGATOR_COLUMNS;
    /**
     * domain is the primary key, which is what lets db.replace in insertNavigator overwrite an
     * existing row for the same domain instead of adding a second one.
     */
    private static final String SQL_CREATE_NAVIGATOR_TABLE =
            "CREATE TABLE IF NOT EXISTS " + NAVIGATOR_TABLE_NAME + " (" +
                    NAVIGATOR_DOMAIN + " VARCHAR(32) PRIMARY KEY," +
                    NAVIGATOR_DATA + " BLOB," +
                    NAVIGATOR_USING + " INTEGER KEY," +
                    NAVIGATOR_DATETIME + " INTEGER);";

    static {
        NAVIGATOR_COLUMNS = new String[4];
        NAVIGATOR_COLUMNS[0] = NAVIGATOR_DATA;
        NAVIGATOR_COLUMNS[1] = NAVIGATOR_DATETIME;
        NAVIGATOR_COLUMNS[2] = NAVIGATOR_DOMAIN;
        NAVIGATOR_COLUMNS[3] = NAVIGATOR_USING;
    }

    public static SQLiteDatabase openDb() {
        if (db == null) {
            // The file sits under Consts.getDefaultPath(); the create statement runs on every
            // reopen and IF NOT EXISTS makes the repeats do nothing.
            db = BrilerixApplication.getInstance().openOrCreateDatabase(Consts.getDefaultPath() + "navigator.db", Context.MODE_PRIVATE, null);
            db.execSQL(SQL_CREATE_NAVIGATOR_TABLE);
        }
        return db;
    }

    public static TiNavigatorModel getNavigator() {
        openDb();
        TiNavigatorModel ret = null;
        Cursor cursor = null;
        try {
            // Picks rows whose login column is 1; only the first returned row is read, so any
            // further flagged rows are ignored.
            cursor = db.query(NAVIGATOR_TABLE_NAME, NAVIGATOR_COLUMNS, NAVIGATOR_USING + " =?", new String[]{String.valueOf(1)}, null, null, null);
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(cursor.getColumnIndex(NAVIGATOR_DATA));
                ret = TiObjectConverter.getObject(TiNavigatorModel.class, data);
                long timestamp = cursor.getLong(cursor.getColumnIndex(NAVIGATOR_DATETIME));
                String domain = cursor.getString(cursor.getColumnIndex(NAVIGATOR_DOMAIN));
                // The column values replace whatever expireTime and URL_DOMAIN the blob held, so
                // the table columns decide these two fields.
                ret.expireTime = timestamp;
                ret.URL_DOMAIN = domain;
            }
        } catch (Exception e) {
            // Any failure is printed and null is returned; the finally block still closes the
            // cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        dispose();
        return ret;
    }

    public static void insertNavigator(TiNavigatorModel navigator, boolean login) {
        ContentValues values;
        openDb();
        values = new ContentValues();
        // Clears the login flag on every row whose domain differs from the new one. Example: rows
        // a(1) and b(0); inserting b with login true sets a to 0, then the replace writes b with
        // 1.
        values.put(NAVIGATOR_USING, 0);
        String[] selectArg = {navigator.URL_DOMAIN};
        db.update(NAVIGATOR_TABLE_NAME, values, NAVIGATOR_DOMAIN + "<>?", selectArg);

        values = new ContentValues();
        values.put(NAVIGATOR_DATA, TiObjectConverter.getBytes(navigator));
        values.put(NAVIGATOR_DATETIME, navigator.expireTime);
        values.put(NAVIGATOR_DOMAIN, navigator.URL_DOMAIN);
        values.put(NAVIGATOR_USING, login ? 1 : 0);
        try {
            // Inserts the row, or replaces the existing row with the same domain.
            db.replace(NAVIGATOR_TABLE_NAME, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dispose();
    }

    public static void deleteNavigator() {
        openDb();
        // Only clears the login flag on the row for Consts.REGISTER_DOMAIN; the row itself is
        // kept.
        ContentValues values = new ContentValues();
        values.put(NAVIGATOR_USING, 0);
        String[] selectArg = {Consts.REGISTER_DOMAIN};
        db.update(NAVIGATOR_TABLE_NAME, values, NAVIGATOR_DOMAIN + "=?", selectArg);
        dispose();
    }

    public static void updateCurrentNavigator(String domain) {
        openDb();
        ContentValues values = new ContentValues();
        // First clears the flag on the Consts.REGISTER_DOMAIN row, then sets 1 on the given
        // domain; rows for other domains are left as they are. If domain equals REGISTER_DOMAIN it
        // ends at 1 because the set runs second, and a domain with no row changes nothing.
        values.put(NAVIGATOR_USING, 0);
        String[] selectArg = {Consts.REGISTER_DOMAIN};
        db.update(NAVIGATOR_TABLE_NAME, values, NAVIGATOR_DOMAIN + "=?", selectArg);

        values = new ContentValues();
        values.put(NAVIGATOR_USING, 1);
        db.update(NAVIGATOR_TABLE_NAME, values, NAVIGATOR_DOMAIN + "=?", new String[]{domain});
        dispose();
    }

    public static ArrayList<TiNavigatorModel> getNavigatorList() {
        ArrayList<TiNavigatorModel> navigatorList = new ArrayList<TiNavigatorModel>();
        openDb();
        Cursor cursor = null;
        try {
            // Reads every row with no ordering clause, so the list follows whatever order SQLite
            // returns.
            cursor = db.query(NAVIGATOR_TABLE_NAME, NAVIGATOR_COLUMNS, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                // do-while because moveToFirst has already placed the cursor on the first row. An
                // exception stops the loop and the items read so far are returned.
                do {
                    byte[] data = cursor.getBlob(cursor.getColumnIndex(NAVIGATOR_DATA));
                    TiNavigatorModel navigatorItem = TiObjectConverter.getObject(TiNavigatorModel.class, data);
                    long timestamp = cursor.getLong(cursor.getColumnIndex(NAVIGATOR_DATETIME));
                    String domain = cursor.getString(cursor.getColumnIndex(NAVIGATOR_DOMAIN));
                    navigatorItem.expireTime = timestamp;
                    navigatorItem.URL_DOMAIN = domain;
                    navigatorList.add(navigatorItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        dispose();
        return navigatorList;
    }

    public static TiNavigatorModel getLastNavigator(String domain) {
        openDb();
        TiNavigatorModel ret = null;
        Cursor cursor = null;
        try {
            // Matches on the primary key, so at most one row comes back.
            cursor = db.query(NAVIGATOR_TABLE_NAME, NAVIGATOR_COLUMNS, NAVIGATOR_DOMAIN + " =?", new String[]{domain}, null, null, null);
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(cursor.getColumnIndex(NAVIGATOR_DATA));
                ret = TiObjectConverter.getObject(TiNavigatorModel.class, data);
                long timestamp = cursor.getLong(cursor.getColumnIndex(NAVIGATOR_DATETIME));
                String domainName = cursor.getString(cursor.getColumnIndex(NAVIGATOR_DOMAIN));
                ret.expireTime = timestamp;
                ret.URL_DOMAIN = domainName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        dispose();
        return ret;
    }

    public static void deleteNavigatorList(String domain) {
        openDb();
        // The test is on Consts.REGISTER_DOMAIN, while the delete removes the row for the domain
        // argument.
        if (Consts.REGISTER_DOMAIN != null) {
            db.delete(NAVIGATOR_TABLE_NAME, NAVIGATOR_DOMAIN + " =?", new String[]{domain});
        }
        dispose();
    }

    /**
     * Returns at once when already closed, so repeated calls do nothing.
     */
    public static void dispose() {
        if (db == null) return;
        db.close();
        db = null;
    }
}
