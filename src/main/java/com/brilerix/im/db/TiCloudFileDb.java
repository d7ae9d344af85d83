/*
 * Keeps cloud file and directory entries in a private SQLite table, each row holding a serialized
 * TiCloudFileExtraInfo blob and an integer type. Because the table stores only the blob, filtering
 * by key or parent directory means decoding every row of a type in Java. Entries whose modelType
 * is true are handled as directories whose model decodes to TiCloudDirectoryInfo; insert writes
 * their own row id back into their blob, and deleteDirecotry removes a directory along with the
 * entries beneath it, descending into subdirectories recursively. All methods are static and
 * synchronized and share one lazily opened handle.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;

import java.util.ArrayList;

public class TiCloudFileDb {
    private static final String CLOUD_FILE_TABLE_NAME = "cloud_file";
    private static final String DATA_ID = "id";
    private static final String DATA_TICLOUDFILEINFO = "ticloudfileinfo";
    private static final String DATA_TYPE = "type";
    /**
     * Only the blob and type are columns, so the row id is the single field that can be matched
     * without decoding.
     */
    private static final String SQL_CREATE_CLOUD_FILE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            " " + CLOUD_FILE_TABLE_NAME + " (" +
            DATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DATA_TICLOUDFILEINFO + " BLOB, " +
            DATA_TYPE + " INTEGER" +
            ");";
    private static SQLiteDatabase db;
    private static String[] LIST_DATA_COLUMNS = new String[3];


    static {
        LIST_DATA_COLUMNS[0] = DATA_ID;
        LIST_DATA_COLUMNS[1] = DATA_TICLOUDFILEINFO;
        LIST_DATA_COLUMNS[2] = DATA_TYPE;

    }

    /**
     * The file path is Consts.getDefaultDBPath() plus "cloud_file.db"; the table is created on
     * first open only if it is missing.
     */
    public synchronized static SQLiteDatabase openDb() {
        if (db == null) {
            db = BrilerixApplication.getInstance().openOrCreateDatabase(Consts.getDefaultDBPath() + CLOUD_FILE_TABLE_NAME + ".db", Context.MODE_PRIVATE, null);
            db.execSQL(SQL_CREATE_CLOUD_FILE_TABLE);
        }
        return db;
    }

    /**
     * Each returned entry gets dbId from its row id, which update and deleteDirecotry later use to
     * address the row.
     */
    public synchronized static ArrayList<TiCloudFileExtraInfo> getAll(int type) {
        ArrayList<TiCloudFileExtraInfo> dbResult = new ArrayList<>();
        Cursor cur = null;
        TiCloudFileExtraInfo info;
        try {
            openDb();
            cur = db.query(CLOUD_FILE_TABLE_NAME, LIST_DATA_COLUMNS, DATA_TYPE + "=?", new String[]{type + ""}, null, null, null);
            if (cur.moveToFirst()) {
                do {
                    info = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, cur.getBlob(cur.getColumnIndex(DATA_TICLOUDFILEINFO)));
                    info.dbId = cur.getLong(cur.getColumnIndex(DATA_ID));
                    dbResult.add(info);

                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) cur.close();
        }
        return dbResult;
    }

    /**
     * Scans only type 0 rows and keeps entries whose key and parent directory match the arguments.
     * An entry whose parent id equals its own directory id is skipped, so a directory is not
     * listed as its own child.
     */
    public synchronized static ArrayList<TiCloudFileExtraInfo> getDownloadDirectoryAll(byte[] specialKey, long parentdid) {
        ArrayList<TiCloudFileExtraInfo> dbResult = new ArrayList<>();
        Cursor cur = null;
        TiCloudFileExtraInfo info;
        try {
            openDb();
            cur = db.query(CLOUD_FILE_TABLE_NAME, LIST_DATA_COLUMNS, DATA_TYPE + "=?", new String[]{"0"}, null, null, null);
            if (cur.moveToFirst()) {
                do {

                    info = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, cur.getBlob(cur.getColumnIndex(DATA_TICLOUDFILEINFO)));
                    // Keys are compared as TiHelperHex.getHexString forms, so byte content decides
                    // the match, not array identity.
                    if (TiHelperHex.getHexString(info.specialRandomKey).equals(TiHelperHex.getHexString(specialKey)) && info.parentDirectoryId == parentdid && info.parentDirectoryId != TiObjectConverter.getObject(TiCloudDirectoryInfo.class, info.model).getId()) {
                        info.dbId = cur.getLong(cur.getColumnIndex(DATA_ID));
                        dbResult.add(info);
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) cur.close();
        }
        return dbResult;
    }

    /**
     * Returns the new row id, or -1 when the insert fails; exceptions are swallowed, so the caller
     * learns nothing more.
     */
    public synchronized static long insert(TiCloudFileExtraInfo info, int cloudType) {
        openDb();
        ContentValues values = new ContentValues();
        long dbid = -1;
        values.put(DATA_TICLOUDFILEINFO, TiObjectConverter.getBytes(info));
        values.put(DATA_TYPE, cloudType);
        try {
            dbid = db.insert(CLOUD_FILE_TABLE_NAME, null, values);
            // A directory's blob is written a second time once its row id is known, so later
            // decoded copies already carry their dbId.
            if (info.modelType) {
                info.dbId = dbid;
                update(info.dbId, info, cloudType);
            }
        } catch (Throwable e) {
        }
        return dbid;
    }

    /**
     * The row must match both id and type; a wrong cloudType makes this a silent no-op.
     */
    public synchronized static void update(Long id, final TiCloudFileExtraInfo info, int cloudType) {
        openDb();
        ContentValues values = new ContentValues();
        values.put(DATA_TICLOUDFILEINFO, TiObjectConverter.getBytes(info));
        try {
            db.update(CLOUD_FILE_TABLE_NAME, values, DATA_ID + "=? AND " + DATA_TYPE + "=?", new String[]{id + "", cloudType + ""});
        } catch (Throwable e) {
        }
    }

    /**
     * Only SQLException is caught, so other exceptions from decoding, such as one while reading an
     * entry's model, reach the caller.
     */
    public synchronized static void deleteDirecotry(TiCloudFileExtraInfo info) {
        Cursor cursor = null;
        ArrayList<TiCloudFileExtraInfo> dbResult;
        try {
            openDb();
            // A plain file is removed by its dbId alone, with no scan.
            if (!info.modelType) {
                db.delete(CLOUD_FILE_TABLE_NAME, DATA_ID + "=?", new String[]{String.valueOf(info.dbId)});
                return;
            }

            TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, info.model);
            cursor = db.query(CLOUD_FILE_TABLE_NAME, LIST_DATA_COLUMNS, DATA_TYPE + "=?", new String[]{info.type + ""}, null, null, null);

            dbResult = new ArrayList<>();
            dbResult.add(info);
            TiCloudFileExtraInfo info1;
            if (cursor.moveToFirst()) {
                do {
                    info1 = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, cursor.getBlob(cursor.getColumnIndex(DATA_TICLOUDFILEINFO)));
                    // Children are the rows of the same type that share the key and name this
                    // directory's id as their parent, except self-parented entries.
                    if (TiHelperHex.getHexString(info1.specialRandomKey).equals(TiHelperHex.getHexString(info.specialRandomKey)) && info1.parentDirectoryId == directoryInfo.id && info1.parentDirectoryId != TiObjectConverter.getObject(TiCloudDirectoryInfo.class, info1.model).getId()) {
                        info1.dbId = cursor.getLong(cursor.getColumnIndex(DATA_ID));
                        // Recursing here runs while this method's cursor is still open; the
                        // synchronized lock is reentrant, so the nested call proceeds on the same
                        // thread.
                        if (info1.modelType) deleteDirecotry(info1);
                        else dbResult.add(info1);
                    }
                } while (cursor.moveToNext());
            }
            // The list always holds at least the directory itself, added first, so its row is
            // deleted along with the files collected under it.
            if (dbResult.size() > 0) {
                for (TiCloudFileExtraInfo result : dbResult) {
                    db.delete(CLOUD_FILE_TABLE_NAME, DATA_ID + "=?", new String[]{String.valueOf(result.dbId)});
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Closing and nulling the handle makes the next call reopen the file through openDb.
     */
    public synchronized static void dispose() {
        if (db == null) return;
        db.close();
        db = null;
    }

}
