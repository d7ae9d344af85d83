/*
 * Stores the signed-in user's serialized LoginInfo in a per-domain SQLite file and reads it back.
 * Each row is keyed by user id and carries a datetime that marks the active login: saveInstance
 * gives the saved user the current time and sets every other row to -1, logoffInstance sets the
 * user's own row to -1, and getInstance returns the first row whose datetime is still positive.
 * The static db handle is opened and closed inside each of those three calls. The list and delete
 * methods instead open a local handle on the file of any domain they are given.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;

import java.util.ArrayList;

public class TiLoginInfoDb {

	/**
	 * Shared by openDb, closeDb, getInstance, saveInstance and logoffInstance; it is null between
	 * calls because each of those methods closes it before returning.
	 */
	private static SQLiteDatabase db;
	
	private static final String INFO_USER_ID = "userid";
	private static final String INFO_USER_DATA = "data";
	private static final String INFO_DATE_TIME = "datetime";
	
	private static final String LOGIN_INFO_TABLE_NAME = "loginInfo";
    private static final String SQL_CREATE_LOGIN_INFO_TABLE = "CREATE TABLE IF NOT EXISTS " +
    		LOGIN_INFO_TABLE_NAME + " (" + 
    		INFO_USER_ID + " INTEGER PRIMARY KEY, " + 
    		INFO_USER_DATA + " BLOB, " + 
    		INFO_DATE_TIME + " INTEGER" + ");";
	
    private static String[] LOGIN_INFO_COLUMNS = new String[3];
    static{
    	LOGIN_INFO_COLUMNS[0] = INFO_USER_ID;
    	LOGIN_INFO_COLUMNS[1] = INFO_USER_DATA;
    	LOGIN_INFO_COLUMNS[2] = INFO_DATE_TIME;
    }
    
    /**
     * Opens the file under the REGISTER_DOMAIN folder only when no handle is held, and creates the
     * table on that first open so the queries that follow never meet a missing table.
     */
    public static SQLiteDatabase openDb(Context context){
    	if(db == null){
	    	db = context.openOrCreateDatabase(Consts.getDefaultPath() + Consts.REGISTER_DOMAIN + "/loginInfo.db",
	    			Context.MODE_PRIVATE, null);
            db.execSQL(SQL_CREATE_LOGIN_INFO_TABLE);
    	}
    	
    	return db;
    }
    
    public static void closeDb(){
    	if(db != null){
    		db.close();
    		db = null;
    	}
    }

    /**
     * Returns null without touching the database when REGISTER_DOMAIN is null or empty.
     */
    public static synchronized LoginInfo getInstance(Context context){
    	
    	LoginInfo info = null;
    	if(Consts.REGISTER_DOMAIN == null || Consts.REGISTER_DOMAIN.length() <= 0) return info;
        
        openDb(context);
        
        // A positive datetime marks the active login, since saveInstance and logoffInstance write
        // -1 to every other row; if several rows still qualify, the first one the cursor returns
        // wins.
        Cursor c  = db.query(LOGIN_INFO_TABLE_NAME, LOGIN_INFO_COLUMNS,
				"datetime>0", null, null, null, null);
        if(c.moveToFirst()){
        	info = TiObjectConverter.getObject(LoginInfo.class, 
					c.getBlob(c.getColumnIndex(INFO_USER_DATA)));
        }
        c.close();
        
        closeDb();

        return info;
    }
    
    /**
     * Assumes item is non-null, because its userId is read at once.
     */
    public static synchronized void saveInstance(Context context, LoginInfo item){
    	openDb(context);

    	ContentValues update = new ContentValues();
		update.put(INFO_DATE_TIME, -1);
		String[] argsupdate = new String[1];
		argsupdate[0] = String.valueOf(item.userId);
		// Demotes every other user first, so that after the replace below only this user holds a
		// positive datetime, which is the row getInstance picks.
		db.update(LOGIN_INFO_TABLE_NAME, update, INFO_USER_ID + "<>?", argsupdate);
		
    	ContentValues values = new ContentValues();
    	values.put(INFO_USER_ID, item.userId);
    	values.put(INFO_USER_DATA, TiObjectConverter.getBytes(item));
    	values.put(INFO_DATE_TIME, System.currentTimeMillis());
    	
    	// userid is the primary key, so replace overwrites this user's earlier row instead of
    	// adding a second one.
    	db.replace(LOGIN_INFO_TABLE_NAME, null, values);
    	
    	closeDb();
    }
    
    /**
     * After this call getInstance finds no positive datetime for the user and returns null, while
     * the row and its data stay in the table for getLoginInfoList.
     */
    public static synchronized void logoffInstance(Context context, LoginInfo item){
    	openDb(context);
    	
    	ContentValues update = new ContentValues();
		update.put(INFO_DATE_TIME, -1);
		String[] argsupdate = new String[1];
		argsupdate[0] = String.valueOf(item.userId);
		db.update(LOGIN_INFO_TABLE_NAME, update, INFO_USER_ID + "=?", argsupdate);
    	
    	closeDb();
    }

    /**
     * Reads every row, active or logged off, from the given domain's file through a local handle,
     * and returns an empty list when doMain is null or empty.
     */
    public static synchronized ArrayList<LoginInfo> getLoginInfoList(Context context, String doMain, String fileUrl){

    	ArrayList<LoginInfo> infolist = new ArrayList<LoginInfo>();
    	SQLiteDatabase db;
    	if(doMain == null || doMain.length() <= 0) return infolist;

    	db = context.openOrCreateDatabase(Consts.getDefaultPath() + doMain + "/loginInfo.db",
    			Context.MODE_PRIVATE, null);
    	db.execSQL(SQL_CREATE_LOGIN_INFO_TABLE);

    	Cursor c  = db.query(LOGIN_INFO_TABLE_NAME, LOGIN_INFO_COLUMNS,
    			null, null, null, null, null);
    	if(c.moveToFirst()){
    		do{
    			LoginInfo info = TiObjectConverter.getObject(LoginInfo.class, 
    					c.getBlob(c.getColumnIndex(INFO_USER_DATA)));
    			// The domain and URL are stamped onto each object so that deleteLoginInfoList can
    			// later find the file each entry came from.
    			info.doMain = doMain;
    			info.fileUrl = fileUrl;
    			// Entries whose deserialized userInfo is null are dropped from the result.
    			if(info.userInfo != null){
    				infolist.add(info);
    			}
    		}while(c.moveToNext());
    	}
    	c.close();
    	
    	if(db != null){
    		db.close();
    		db = null;
    	}

        return infolist;
    }
    
    public static synchronized void deleteLoginInfoList(Context context, ArrayList<LoginInfo> list){
    	SQLiteDatabase db;
    	for(LoginInfo loginInfo : list){
    		// Entries without a domain are skipped because there is no file path to build for
    		// them; every other entry opens and closes its own domain file, one per loop pass.
    		if(loginInfo.doMain == null || loginInfo.doMain.length() <= 0) continue;

    		db = context.openOrCreateDatabase(Consts.getDefaultPath() + loginInfo.doMain + "/loginInfo.db",
    				Context.MODE_PRIVATE, null);
    		db.execSQL(SQL_CREATE_LOGIN_INFO_TABLE);
    		
    		db.delete(LOGIN_INFO_TABLE_NAME, INFO_USER_ID + "=?", 
    				new String[]{loginInfo.userId + ""});
    		
    		if(db != null){
    			db.close();
    			db = null;
    		}
    	}
    }
}
