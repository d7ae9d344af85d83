/*
 * Stores a local copy of the application list in a private SQLite file, keyed by app id, with each
 * TiApplicationInfo kept as a serialized blob next to its type fields, an offline flag and a
 * version number. All methods are static and synchronized on the class, and each one opens the
 * shared handle lazily through openDb before touching the table. Calling updateAppOffLine before
 * insertOrUpdateAll sets every row's flag to 2 and then puts it back to 1 only for apps in the new
 * list, so getAppList returns just that latest list. Failures are printed and swallowed, so
 * callers get empty lists or -1 instead of exceptions.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.models.TiApplicationInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TiApplicationListDb {
	private static final String APP_TABLE_NAME = "applicationlist";
	private static final String DATA_ID = "id";
	private static final String DATA_APP_ID = "app_id";
	private static final String DATA_APP_INFO = "appinfo";
	private static final String DATA_TYPE_NAME = "type_name";
	private static final String DATA_TYPE_ID = "type_id";
	private static final String DATA_APP_VERSION = "app_version";
	private static final String DATA_APP_OFFLINE = "app_offline";
	/**
	 * The autoincrement id is only a row key; lookups and updates go through app_id, which the
	 * unique index below keeps to one row per app.
	 */
	private static final String SQL_CREATE_APP_LIST_TABLE =  "CREATE TABLE IF NOT EXISTS " +
			APP_TABLE_NAME + " (" +
			DATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			DATA_APP_ID + " INTEGER, " +
			DATA_APP_INFO +  " BLOB, " +
			DATA_TYPE_NAME + " VARCHAR(50), " +
			DATA_TYPE_ID + " INTEGER, " +
			DATA_APP_VERSION + " INTEGER, " +
			DATA_APP_OFFLINE + " INTEGER);";
	private static final String SQL_APP_LIST_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS id ON " + APP_TABLE_NAME + " (" + DATA_APP_ID +");";
			
	/**
	 * One handle shared by every method; it stays null until the first openDb and returns to null
	 * after dispose.
	 */
	private static SQLiteDatabase db;
	/**
	 * Every query asks for all seven columns, while values are read through getColumnIndex, so
	 * this order is not relied on when reading.
	 */
	private static String[] LIST_DATA_COLUMNS = new String[7];
	static {
		LIST_DATA_COLUMNS[0] = DATA_ID;
		LIST_DATA_COLUMNS[1] = DATA_APP_ID;
		LIST_DATA_COLUMNS[2] = DATA_APP_INFO;
		LIST_DATA_COLUMNS[3] = DATA_TYPE_NAME;
		LIST_DATA_COLUMNS[4] = DATA_TYPE_ID;
		LIST_DATA_COLUMNS[5] = DATA_APP_VERSION;
		LIST_DATA_COLUMNS[6] = DATA_APP_OFFLINE;
	}

	/**
	 * The file path is Consts.getDefaultDBPath() plus "applicationlist.db"; the IF NOT EXISTS
	 * statements make the table and index setup harmless on each fresh open.
	 */
	public synchronized static SQLiteDatabase openDb() {
		if (db == null) {
			db = BrilerixApplication.getInstance().openOrCreateDatabase(Consts.getDefaultDBPath() + APP_TABLE_NAME + ".db", Context.MODE_PRIVATE, null);
			db.execSQL(SQL_CREATE_APP_LIST_TABLE);
			db.execSQL(SQL_APP_LIST_INDEX);
		}
		return db;
	}

	/**
	 * Resetting the field lets a later openDb open the file again instead of using a closed
	 * handle.
	 */
	public synchronized static void dispose() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Upserts each app: a lookup by app_id chooses update or insert. app_version is never written
	 * here, so a version stored by updateAppVersion survives an update. An exception stops the
	 * loop, but apps written before it stay stored.
	 */
	public synchronized static void insertOrUpdateAll(ArrayList<TiApplicationInfo> list) {
		Cursor cursor = null;
		ContentValues values;
		openDb();
		try {
			openDb();
			for(TiApplicationInfo tiApplicationInfo : list) {

				cursor = db.query(APP_TABLE_NAME, LIST_DATA_COLUMNS, DATA_APP_ID + "=?", new String[]{String.valueOf(tiApplicationInfo.appId)}, null, null, null);
				values = new ContentValues();
				values.put(DATA_APP_ID, tiApplicationInfo.appId);
				values.put(DATA_APP_INFO, TiObjectConverter.getBytes(tiApplicationInfo));
				values.put(DATA_TYPE_NAME, tiApplicationInfo.typeName);
				values.put(DATA_TYPE_ID, tiApplicationInfo.typeId);
				// Flag 1 marks the app as present in the latest list; getAppList reads only rows
				// with this value.
				values.put(DATA_APP_OFFLINE, 1);
				if (cursor.getCount() > 0)
					db.update(APP_TABLE_NAME, values, DATA_APP_ID + "=?", new String[]{tiApplicationInfo.appId + ""});
				else
					db.insert(APP_TABLE_NAME, null, values);
				cursor.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public synchronized static List<TiApplicationInfo> getAppList() {
		LinkedList<TiApplicationInfo> appList = new LinkedList<TiApplicationInfo>();
		Cursor cursor = null;
		try {
			openDb();
			cursor = db.query(APP_TABLE_NAME, LIST_DATA_COLUMNS, DATA_APP_OFFLINE + "=1", null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					TiApplicationInfo tiApplicationInfo = TiObjectConverter.getObject(TiApplicationInfo.class, cursor.getBlob(cursor.getColumnIndex(DATA_APP_INFO)));
					// typeName is taken from its own column, so it replaces whatever value was
					// inside the decoded blob.
					tiApplicationInfo.typeName = cursor.getString(cursor.getColumnIndex(DATA_TYPE_NAME));
					appList.add(tiApplicationInfo);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return appList;
	}
	/**
	 * With a null where clause every row gets flag 2, which hides all of them from getAppList
	 * until insertOrUpdateAll writes them again.
	 */
	public synchronized static void updateAppOffLine() {
		try {
			openDb();
			ContentValues values = new ContentValues();
			values.put(DATA_APP_OFFLINE, 2);
			db.update(APP_TABLE_NAME, values, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Affects only a row that already exists; for an unknown appId the update matches nothing and
	 * nothing is inserted.
	 */
	public synchronized static void updateAppVersion(int appId, long version) {
		try {
			openDb();
			ContentValues values = new ContentValues();
			values.put(DATA_APP_VERSION, version);
			db.update(APP_TABLE_NAME, values, DATA_APP_ID + "=?", new String[]{appId + ""});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public synchronized static long getCurrentAppVersion(int appId) {
		// -1 is what the caller gets when no row matches appId or when the query throws.
		long dbVersion = -1;
		Cursor cursor = null;
		openDb();

		try {
			cursor = db.query(APP_TABLE_NAME, LIST_DATA_COLUMNS , DATA_APP_ID + "=?", new String[]{String.valueOf(appId)}, null, null, null);

			if (cursor.moveToFirst()) {
				dbVersion = cursor.getLong(cursor.getColumnIndex(DATA_APP_VERSION));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return dbVersion;
	}
}
