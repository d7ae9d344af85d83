/*
 * Keeps mail records for the app in one shared SQLite file, maildata.db under the default DB path,
 * with one row per mail. Each row holds the serialized TiMailData in the maildata column, plus
 * separate columns for fields that are queried or changed in place: directory, unread, star flag,
 * type, download and sender. Readers first deserialize the blob and then overwrite those fields
 * from the columns, so the columns are what count. Every method takes the class lock, opens the
 * database lazily through openDb and leaves it open until dispose. Single-row changes send remote
 * broadcast 83 afterwards, and insert sends broadcast 80 for types 0, 1 and 2.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.models.TiMailInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.holders.InboxHolder;
import com.brilerix.utils.Consts;

import java.io.File;
import java.util.ArrayList;

public class TiMailListDb {

	/**
	 * Opened lazily by openDb and shared by every method; it stays open across calls until dispose
	 * sets it back to null.
	 */
	private static SQLiteDatabase db;
	private static final String MAIL_LIST_TABLE_NAME = "maillist";
	
	private static final String DATA_ID = "id";
	private static final String DATA_MAIL_ID = "recv_mail_id";
	private static final String DATA_MAIL_INFO = "mailinfo";
	private static final String DATA_MAIL_TIME = "mail_time";
	private static final String DATA_MAIL_DOWNLOAD = "download";
	private static final String DATA_MAIL_UNREAD = "unread";
	private static final String DATA_MAIL_STARTARGET = "star_target";
	private static final String DATA_MAIL_TYPE = "type";
	private static final String DATA_DIR_ID = "dir_id";
	private static final String DATA_MAIL_DATA = "maildata";
	private static final String DATA_FROM_ID = "from_id";
	
	private static final String SQL_CREATE_MAIL_LIST_TABLE =  "CREATE TABLE IF NOT EXISTS "
			+ MAIL_LIST_TABLE_NAME 
			+ " ("
			+ " id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ " recv_mail_id INTEGER, "
			+ " mailinfo BLOB, "
			+ " mail_time INTEGER, "
			+ " download INTEGER, "
			+ " unread INTEGER, "
			+ " star_target INTEGER, "
			+ " type INTEGER, "
			+ " dir_id INTEGER, "
			+ " maildata BLOB, "
			+ " from_id INTEGER);";
	
	/**
	 * A unique index on the primary-key column, created under the name "id".
	 */
	private static final String SQL_MAIL_LIST_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS "
			+ DATA_ID + " ON " 
			+ MAIL_LIST_TABLE_NAME + " ("
			+ DATA_ID + ");";
	
	/**
	 * Fetches the neighbours of a row within one dir_id: the largest id below it and the smallest
	 * id above it. With ids 3, 5 and 9 in a directory and id 5 given, rows 3 and 9 come back. At
	 * id 9 the MIN subquery yields NULL, so only row 3 comes back.
	 */
	private static final String SQL_PREV_NEXT_ID = "SELECT * FROM " + MAIL_LIST_TABLE_NAME
			+ " WHERE id in (SELECT MAX(id) FROM " + MAIL_LIST_TABLE_NAME + " WHERE id< ? AND dir_id=? "
			+ "UNION ALL "
			+ "SELECT MIN(id) FROM " + MAIL_LIST_TABLE_NAME + " WHERE id> ? AND dir_id=?);";
	
	private static final String SQL_PREV_NEXT_STAR_ID = "SELECT * FROM " + MAIL_LIST_TABLE_NAME
			+ " WHERE id in (SELECT MAX(id) FROM " + MAIL_LIST_TABLE_NAME + " WHERE id< ? AND star_target=? "
			+ "UNION ALL "
			+ "SELECT MIN(id) FROM " + MAIL_LIST_TABLE_NAME + " WHERE id> ? AND star_target=?);";
	
	private static String[] LIST_DATA_COLUMNS = new String[11];
    static{
    	LIST_DATA_COLUMNS[0] = DATA_ID;
    	LIST_DATA_COLUMNS[1] = DATA_MAIL_ID;
    	LIST_DATA_COLUMNS[2] = DATA_MAIL_INFO;
    	LIST_DATA_COLUMNS[3] = DATA_MAIL_TIME;
    	LIST_DATA_COLUMNS[4] = DATA_MAIL_DOWNLOAD;
    	LIST_DATA_COLUMNS[5] = DATA_MAIL_UNREAD;
    	LIST_DATA_COLUMNS[6] = DATA_MAIL_STARTARGET;
    	LIST_DATA_COLUMNS[7] = DATA_MAIL_TYPE;
    	LIST_DATA_COLUMNS[8] = DATA_DIR_ID;
    	LIST_DATA_COLUMNS[9] = DATA_MAIL_DATA;
    	LIST_DATA_COLUMNS[10] = DATA_FROM_ID;
    }
	
	/**
	 * Creates the table and its index on the first open, so that every later query can rely on
	 * both existing.
	 */
	public synchronized static SQLiteDatabase openDb(){

		if(db == null){
			db = BrilerixApplication.getInstance().openOrCreateDatabase( 
					Consts.getDefaultDBPath() + "maillist.db", Context.MODE_PRIVATE, null ); 

			db.execSQL( SQL_CREATE_MAIL_LIST_TABLE );
			db.execSQL( SQL_MAIL_LIST_INDEX );
		}

		return db;
	}

	/**
	 * Later calls still work after this, because openDb reopens the file when the handle is null.
	 */
	public synchronized static void dispose() {
		if(db != null){
			db.close();
			db = null;
		}
	}
	
	/**
	 * Returns the row id from replace. It is -1 if replace reports an error or throws, because the
	 * exception is swallowed.
	 */
	public synchronized static long insert(TiMailData data){
		openDb();
		
		ContentValues values = new ContentValues();
		
		// types 0 and 1 (drafts / sent) keep their existing row id
		if((data.type == 0 || data.type == 1)
				&& data.id != null) values.put(DATA_ID, data.id);
		
		values.put(DATA_MAIL_ID, data.mailId);
		values.put(DATA_MAIL_INFO, TiObjectConverter.getBytes(data.mailInfo));
		// The stored mail_time is the moment of insertion, not any time held by data.
		values.put(DATA_MAIL_TIME, System.currentTimeMillis());
		values.put(DATA_MAIL_DOWNLOAD, data.download);
		values.put(DATA_MAIL_UNREAD, data.unRead);
		values.put(DATA_MAIL_STARTARGET, data.starTarget);
		values.put(DATA_MAIL_TYPE, data.type);
		values.put(DATA_DIR_ID, data.dirId);
		// The whole object, including fields that also have their own columns, is serialized into
		// maildata.
		values.put(DATA_MAIL_DATA, TiObjectConverter.getBytes(data));
		values.put(DATA_FROM_ID, data.fromId);
		
		long id = -1;
		try{
    		id = db.replace(MAIL_LIST_TABLE_NAME, null, values);
    	}
    	catch(Throwable e){}

		// The broadcast is sent even when the write failed. For type 1 the mode depends on whether
		// data came in with a row id: none, or an id of -1 or less, gives SENTMODE, and any other
		// id gives DRAFTSMODE.
		if(data.type == 0
				|| data.type == 1
				|| data.type == 2){
			
			TiMessage message = new TiMessage((byte) 1);
			if(data.type == 0){
				message.addHeader((byte) 11, InboxHolder.DRAFTSMODE);
			}
			else if(data.type == 1){
				if(data.id == null || data.id <= -1){
					message.addHeader((byte) 11, InboxHolder.SENTMODE);
				}
				else{
					message.addHeader((byte) 11, InboxHolder.DRAFTSMODE);
				}
				
			}
			else if(data.type == 2){
				message.addHeader((byte) 11, InboxHolder.INBOXMODE);
			}
			TiBroadcast.sendRemoteBroadcast(80, message);
		}
    	
    	return id;
	}
	
	/**
	 * maildata is replaced by a new TiMailData whose only set field is models. Readers rebuild the
	 * column-backed fields from the columns, so only those and models survive this update.
	 */
	public synchronized static void updateDownloadState(Long id, int download, ArrayList<TiSendMailDataModel> mailmodels){
    	openDb();
		
		ContentValues values = new ContentValues();
		TiMailData data = new TiMailData();
		data.models = mailmodels;
		
		values.put(DATA_MAIL_DOWNLOAD, download);
		values.put(DATA_MAIL_DATA, TiObjectConverter.getBytes(data));

		String whereClause = DATA_ID + "=? ";
		try{
			db.update(MAIL_LIST_TABLE_NAME, values, whereClause, new String[] {id + ""});
			TiBroadcast.sendRemoteBroadcast(83, null);
		}
		catch(Throwable e){}
    }
	
	public synchronized static void updateUnReadState(Long id, int unread) {
		openDb();

		ContentValues values = new ContentValues();
		values.put(DATA_MAIL_UNREAD, unread);

		String whereClause = DATA_ID + "=?";
		try{
			db.update(MAIL_LIST_TABLE_NAME, values, whereClause, new String[] {id + ""});
			TiBroadcast.sendRemoteBroadcast(83, null);
		}
		catch(Throwable e){}
		
	}
	
	public synchronized static void updateStarTarget(Long id, int starTarget) {
		openDb();

		ContentValues values = new ContentValues();
		values.put(DATA_MAIL_STARTARGET, starTarget);

		String whereClause = DATA_ID + "=? ";
		try{
			db.update(MAIL_LIST_TABLE_NAME, values, whereClause, new String[] {id + ""});
			TiBroadcast.sendRemoteBroadcast(83, null);
		}
		catch(Throwable e){}
	}
	
	public synchronized static ArrayList<TiMailData> getMailList(int dirId) {
		// A userId of -1 is passed because userId is read only for dirId -3.
		return getMailList(dirId, -1L);
	}
	
	/**
	 * Rows come back newest id first. If any step throws, the error is printed and the rows
	 * gathered so far are returned.
	 */
	public synchronized static ArrayList<TiMailData> getMailList(int dirId, long userId) {
		ArrayList<TiMailData> mailList = new ArrayList<TiMailData>();
		try {
			openDb();

			Cursor c = null;
			// -3: inbox mails from one user, -2: starred mails, otherwise a directory id
			if (dirId == -3) {
				c = db.query(MAIL_LIST_TABLE_NAME, LIST_DATA_COLUMNS, DATA_FROM_ID + "=? AND " + DATA_DIR_ID + "==2",
						new String[] { userId + "" }, null, null, DATA_ID + " DESC ");
			} else if (dirId == -2) {
				c = db.query(MAIL_LIST_TABLE_NAME, LIST_DATA_COLUMNS, DATA_MAIL_STARTARGET + "=?", new String[] { "" + 1 },
						null, null, DATA_ID + " DESC ");
			} else {
				c = db.query(MAIL_LIST_TABLE_NAME, LIST_DATA_COLUMNS, DATA_DIR_ID + "=?", new String[] { dirId + "" },
						null, null, DATA_ID + " DESC ");
			}

			if (c.moveToFirst()) {
				do {
					// The blob is decoded first and the column values are then laid over it, so
					// in-place updates such as updateUnReadState show up even though the blob is
					// not rewritten.
					TiMailData item = TiObjectConverter.getObject(TiMailData.class,
							c.getBlob(c.getColumnIndex(DATA_MAIL_DATA)));
					item.id = c.getLong(c.getColumnIndex(DATA_ID));
					item.mailId = c.getLong(c.getColumnIndex(DATA_MAIL_ID));
					item.mailInfo = TiObjectConverter.getObject(TiMailInfo.class,
							c.getBlob(c.getColumnIndex(DATA_MAIL_INFO)));
					item.download = c.getInt(c.getColumnIndex(DATA_MAIL_DOWNLOAD));
					item.unRead = c.getInt(c.getColumnIndex(DATA_MAIL_UNREAD));
					item.starTarget = c.getInt(c.getColumnIndex(DATA_MAIL_STARTARGET));
					item.type = c.getInt(c.getColumnIndex(DATA_MAIL_TYPE));
					item.dirId = c.getInt(c.getColumnIndex(DATA_DIR_ID));
					item.fromId = c.getLong(c.getColumnIndex(DATA_FROM_ID));
					mailList.add(item);
				} while (c.moveToNext());
			}

			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mailList;
	}
	
	/**
	 * Moves the row to dir_id -1, clears its star and sets unread to 1, so a mail in this state no
	 * longer counts towards the starred query or the unread count.
	 */
	public synchronized static void deleteMailToTrash(Long id){
		try {
			openDb();
			
			ContentValues values = new ContentValues();
			values.put(DATA_DIR_ID, -1);
			values.put(DATA_MAIL_STARTARGET, 0);
			values.put(DATA_MAIL_UNREAD, 1);
			
			String whereClause = DATA_ID + "=? ";
			db.update(MAIL_LIST_TABLE_NAME, values, whereClause, new String[] {id + ""});
			TiBroadcast.sendRemoteBroadcast(83, null);
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Applies the same changes as deleteMailToTrash to each mail but sends no broadcast. An
	 * exception stops the loop, and rows already updated stay updated.
	 */
	public synchronized static void batchDeleteToTrash(ArrayList<TiMailData> modelList){
		try {
			openDb();
			ContentValues values;
			String whereClause;
			for(TiMailData model : modelList){
				values = new ContentValues();
				values.put(DATA_DIR_ID, -1);
				values.put(DATA_MAIL_STARTARGET, 0);
				values.put(DATA_MAIL_UNREAD, 1);
				
				whereClause = DATA_ID + "=? ";
				db.update(MAIL_LIST_TABLE_NAME, values, whereClause, new String[] {model.id + ""});
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	public synchronized static void batchDelete(ArrayList<TiMailData> modelList) {
		try {
			openDb();

			TiMailData model;
			File mailPath;
			File attachmentPath;
			for (int i = 0; i < modelList.size(); i++) {

				model = modelList.get(i);

				// Files in the attachment folder are removed before the row is deleted, because
				// the folder paths are derived from the row id.
				attachmentPath = new File(Consts.getUserMailAttachmentPath(model.id));
				if (attachmentPath.exists()) {
					File[] files = attachmentPath.listFiles();
					for (File file : files) {
						file.delete();
					}
				}

				mailPath = new File(Consts.getUserMailFilePath(model.id));
				if (mailPath.exists()) {
					File[] files = mailPath.listFiles();

					for (File file : files) {
						if (file.exists()) {
							file.delete();
						}
						mailPath.delete();
					}
				}

				// The row is deleted even if some file deletions failed, since File.delete only
				// returns false and does not throw.
				db.delete(MAIL_LIST_TABLE_NAME, DATA_ID + "=?", 
						new String[] { model.id + "" });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static void batchRestoreMail(ArrayList<TiMailData> modelList){
		openDb();
    	for(TiMailData model : modelList){
    		ContentValues values = new ContentValues();
    		// The mail's type is written back as its directory, so restoring depends on type and
    		// dir_id sharing the same numbering for the original folder.
    		values.put(DATA_DIR_ID, model.type);
			
			String whereClause = DATA_ID + "=? ";
			try{
				db.update(MAIL_LIST_TABLE_NAME, values, whereClause, new String[] {model.id + ""});
			}
			catch(Throwable e){}
    	}
	}
	
	public synchronized static void batchUpdateUnRead(ArrayList<TiMailData> modelList){
		openDb();
    	for(TiMailData model : modelList){
    		ContentValues values = new ContentValues();
    		// Flips the flag using the value held in memory: 0 becomes 1 and any other value
    		// becomes 0. The caller's list must therefore reflect the current stored state.
    		values.put(DATA_MAIL_UNREAD, (model.unRead == 0 ? 1 : 0));

    		String whereClause = DATA_ID + "=?";
    		try{
    			db.update(MAIL_LIST_TABLE_NAME, values, whereClause, new String[] {model.id + ""});
    		}
    		catch(Throwable e){}
    	}
	}
	
	public synchronized static void deleteMail(Long id){
		try {
			openDb();
			
			db.delete(MAIL_LIST_TABLE_NAME, DATA_ID + "=?", new String[] {id + ""});
			TiBroadcast.sendRemoteBroadcast(83, null);
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	public synchronized static void restoreMail(Long id, int dir_id){
		openDb();
		
		ContentValues values = new ContentValues();
		values.put(DATA_DIR_ID, dir_id);
		
		String whereClause = DATA_ID + "=? ";
		try{
			db.update(MAIL_LIST_TABLE_NAME, values, whereClause, new String[] {id + ""});
			TiBroadcast.sendRemoteBroadcast(83, null);
		}
		catch(Throwable e){}
	}
	
	/**
	 * Returns up to two rows, the previous and the next within the same folder. When type is 1,
	 * the starred set is walked instead of a folder.
	 */
	public synchronized static ArrayList<TiMailData> getPrevOrNextMail(Long id, int dirId, int type){
		ArrayList<TiMailData> mailList = new ArrayList<TiMailData>();
		openDb();

		String sql = SQL_PREV_NEXT_ID;
		if(type == 1){
			sql = SQL_PREV_NEXT_STAR_ID;
			// dirId is reused as the star_target value to match, so type 1 compares star_target
			// against 1.
			dirId = type;
		}
		Cursor c = db.rawQuery(sql, new String[]{id + "", dirId + "", id + "", dirId + ""});
		
		if(c.moveToFirst()){
			do{
				TiMailData item = TiObjectConverter.getObject(TiMailData.class,
						c.getBlob(c.getColumnIndex(DATA_MAIL_DATA)));
				item.id = c.getLong(c.getColumnIndex(DATA_ID));
				item.mailId = c.getLong(c.getColumnIndex(DATA_MAIL_ID));
				item.mailInfo = TiObjectConverter.getObject(TiMailInfo.class,
						c.getBlob(c.getColumnIndex(DATA_MAIL_INFO)));
				item.download = c.getInt(c.getColumnIndex(DATA_MAIL_DOWNLOAD));
				item.unRead = c.getInt(c.getColumnIndex(DATA_MAIL_UNREAD));
				item.starTarget = c.getInt(c.getColumnIndex(DATA_MAIL_STARTARGET));
				item.type = c.getInt(c.getColumnIndex(DATA_MAIL_TYPE));
				item.dirId = c.getInt(c.getColumnIndex(DATA_DIR_ID));
				item.fromId = c.getLong(c.getColumnIndex(DATA_FROM_ID));
				mailList.add(item);
				
			}while(c.moveToNext());
		}
		c.close();
		
		return mailList;
	}
	
	/**
	 * Counts rows in dir_id 2 whose unread column is 0, and counts how many of those are starred.
	 */
	public synchronized static ArrayList<Integer> getInboxUnreadCount(){
		
		int unReadCount = 0;
		int starCount = 0;
		try {
			openDb();
			
			Cursor c = db.query(MAIL_LIST_TABLE_NAME, LIST_DATA_COLUMNS, DATA_DIR_ID + "=2 AND " + DATA_MAIL_UNREAD + "=0",
					null, null, null, DATA_ID + " DESC ");
			if(c.moveToFirst()){
				do{					
					unReadCount++;
					
					int star = c.getInt(c.getColumnIndex(DATA_MAIL_STARTARGET));
					if(star == 1){
						starCount++;
					}
				}while(c.moveToNext());
			}
			
			c.close();
			
		}
		catch(Exception e){e.printStackTrace();}
		
		ArrayList<Integer> unreadCountList = new ArrayList<Integer>();
		// The result always has two elements, [count, starred count], for example [4, 1]. It is
		// [0, 0] when nothing matches or the query throws.
		unreadCountList.add(unReadCount);
		unreadCountList.add(starCount);
		
		return unreadCountList;
	}
	
	/**
	 * Returns null when no row in dir_id 2 has this recv_mail_id.
	 */
	public synchronized static TiMailData getMailData(long mail_id){
		
		TiMailData data = null;
		
		try {
			openDb();
			
			Cursor c = db.query(MAIL_LIST_TABLE_NAME, LIST_DATA_COLUMNS, DATA_MAIL_ID + "=? AND " + DATA_DIR_ID + "=2",
					new String[]{mail_id + ""}, null, null, DATA_ID + " DESC ");
			// Each row overwrites data. Because of the DESC order, a duplicate mail id yields the
			// matching row with the smallest id.
			if(c.moveToFirst()){
				do{
					data = TiObjectConverter.getObject(TiMailData.class,
							c.getBlob(c.getColumnIndex(DATA_MAIL_DATA)));
					data.id = c.getLong(c.getColumnIndex(DATA_ID));
					data.mailId = c.getLong(c.getColumnIndex(DATA_MAIL_ID));
					data.mailInfo = TiObjectConverter.getObject(TiMailInfo.class,
							c.getBlob(c.getColumnIndex(DATA_MAIL_INFO)));
					data.download = c.getInt(c.getColumnIndex(DATA_MAIL_DOWNLOAD));
					data.unRead = c.getInt(c.getColumnIndex(DATA_MAIL_UNREAD));
					data.starTarget = c.getInt(c.getColumnIndex(DATA_MAIL_STARTARGET));
					data.type = c.getInt(c.getColumnIndex(DATA_MAIL_TYPE));
					data.dirId = c.getInt(c.getColumnIndex(DATA_DIR_ID));
					data.fromId = c.getLong(c.getColumnIndex(DATA_FROM_ID));
					
				}while(c.moveToNext());
			}
			
			c.close();
			
		}
		catch(Exception e){e.printStackTrace();}
		
		return data;
	}
	
	/**
	 * row_id is used as the dir_id to search. Rows whose subject is null never match.
	 */
	public synchronized static ArrayList<TiMailData> getSearchList(String key, long row_id){
		
		ArrayList<TiMailData> mailList = new ArrayList<TiMailData>();
		
		try {
			openDb();
			
			Cursor c = db.query(MAIL_LIST_TABLE_NAME, LIST_DATA_COLUMNS, DATA_DIR_ID + "=?", 
					new String[]{row_id + ""}, null, null, DATA_ID + " DESC ");
			if(c.moveToFirst()){
				do{
					TiMailInfo mailInfo = TiObjectConverter.getObject(
							TiMailInfo.class, c.getBlob(c.getColumnIndex(DATA_MAIL_INFO)));
					if(mailInfo.subject != null){
						// The match is a case-sensitive substring test. An empty key therefore
						// matches every row that has a non-null subject.
						if(mailInfo.subject.contains(key)){
							TiMailData item = TiObjectConverter.getObject(TiMailData.class,
									c.getBlob(c.getColumnIndex(DATA_MAIL_DATA)));
							item.id = c.getLong(c.getColumnIndex(DATA_ID));
							item.mailId = c.getLong(c.getColumnIndex(DATA_MAIL_ID));
							item.mailInfo = mailInfo;
							item.download = c.getInt(c.getColumnIndex(DATA_MAIL_DOWNLOAD));
							item.unRead = c.getInt(c.getColumnIndex(DATA_MAIL_UNREAD));
							item.starTarget = c.getInt(c.getColumnIndex(DATA_MAIL_STARTARGET));
							item.type = c.getInt(c.getColumnIndex(DATA_MAIL_TYPE));
							item.dirId = c.getInt(c.getColumnIndex(DATA_DIR_ID));
							item.fromId = c.getLong(c.getColumnIndex(DATA_FROM_ID));
							
							mailList.add(item);
						}
					}
				}while(c.moveToNext());
			}
			
			c.close();
		}
		catch(Exception e){e.printStackTrace();}
		
		return mailList;
	}
}
