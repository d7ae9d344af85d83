/*
 * Stores chat messages in one local SQLite table and keeps each session's chat-list entry in step
 * with it. Every public entry point first calls initAndOpen, which opens the shared static handle
 * once, creates the table and a unique index on message_id, and resets status-1 rows to 3.
 * Inserts, updates, recalls and deletes write the row, then call updateList to rewrite the
 * TiChatListDb entry (last message, type, time, status, unread count), and most also send
 * TiBroadcast events. Read methods select rows of a session by server_id and rebuild TiChatMessage
 * objects by parsing the stored content blob. All methods but deleteAll, createRecallBody and the
 * private updateList overloads are synchronized on the class, so callers share the one handle in
 * turn.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.utils.Consts;

import java.util.ArrayList;

public class TiChatMessageDb {
	/**
	 * Shared connection used by every method; null until the first initAndOpen and again after
	 * dispose.
	 */
	private static SQLiteDatabase db = null;
	/**
	 * Returns at once when already open, so the schema statements and the status reset below run
	 * only on the first open and on the first call after each dispose.
	 */
	public static synchronized SQLiteDatabase initAndOpen() {
		if (db != null) {
			return db;
		} 
		// The table lives in chatmessage.db under the default database directory, opened with mode
		// 0 and no cursor factory.
		db = BrilerixApplication.getInstance().openOrCreateDatabase(Consts.getDefaultDBPath() + "chatmessage.db", 0, null);
		db.execSQL(SQL_CREATE_CHAT_DATA_TABLE);
		db.execSQL(SQL_CREATE_CHAT_MESSAGE_ID_INDEX);	
		// messages still in status 1 are reset to status 3
		ContentValues values = new ContentValues();
		values.put(DATA_MESSAGE_STATUS, 3);
		// Rows left in status 1 (the status insertSend writes) when the handle was last closed are
		// moved to status 3 here, before any read sees them.
		db.update(CHAT_DATA_TABLE_NAME, values, DATA_MESSAGE_STATUS+"=?", new String[]{"1"});
		return db;
	}
	private final static String CHAT_DATA_TABLE_NAME = "chat_message";
	
	private final static String DATA_ID = "id";
	private final static String DATA_SESSION_ID = "session_id";
	
	private final static String DATA_SOURCE_USER_ID = "source_user_id";
	private final static String DATA_MESSAGE_ID = "message_id";
	private final static String DATA_MESSAGE_TYPE = "message_type";
	private final static String DATA_MESSAGE_STATUS = "message_status";
	private final static String DATA_MESSAGE_CONTENT = "message_content";
	private final static String DATA_MESSAGE_TIME = "message_time";
	private final static String DATA_SERVER_ID = "server_id";
	
	/**
	 * The local id autoincrements, while server_id is stored separately and is the column all
	 * reads order and page by; message_id holds the hex string of the raw message id bytes and
	 * content holds the serialized TiMessage.
	 */
	private final static String SQL_CREATE_CHAT_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + CHAT_DATA_TABLE_NAME + " " + "("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ DATA_SESSION_ID +" INTEGER KEY" + ", " 
			+ DATA_SOURCE_USER_ID + " INTEGER KEY" + ","
			+ DATA_MESSAGE_ID + " VARCHAR(32)" + ", "
			+ DATA_MESSAGE_TYPE +" INTEGER KEY" + ", "
			+ DATA_MESSAGE_STATUS + " INTEGER" + ","
			+ DATA_MESSAGE_CONTENT +  " BLOB" + ", " 
			+ DATA_MESSAGE_TIME + " INTEGER" + ", "
			+ DATA_SERVER_ID + " INTEGER KEY" 
			+ ");";
	/**
	 * Because the index covers message_id alone, two rows may not share a message id even across
	 * sessions; insert relies on the resulting insert failure to fall back to an update.
	 */
	private final static String SQL_CREATE_CHAT_MESSAGE_ID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS messageId ON " + CHAT_DATA_TABLE_NAME + " (" + DATA_MESSAGE_ID + ");";
	
	/**
	 * Projection shared by every query; reads look columns up by name through getColumnIndex, so
	 * the slot order here does not matter to them.
	 */
	private static String [] LIST_DATA_COLUMNS = new String[9];
	static {
		LIST_DATA_COLUMNS[0] = DATA_ID;
		LIST_DATA_COLUMNS[1] = DATA_SESSION_ID;
		LIST_DATA_COLUMNS[2] = DATA_MESSAGE_ID;
		LIST_DATA_COLUMNS[3] = DATA_MESSAGE_TYPE;
		LIST_DATA_COLUMNS[4] = DATA_MESSAGE_STATUS;
		LIST_DATA_COLUMNS[5] = DATA_MESSAGE_CONTENT;
		LIST_DATA_COLUMNS[6] = DATA_MESSAGE_TIME;
		LIST_DATA_COLUMNS[7] = DATA_SOURCE_USER_ID;
		LIST_DATA_COLUMNS[8] = DATA_SERVER_ID;
	}

	/**
	 * Returns at most 20 rows of the session whose server_id is strictly below serverId and whose
	 * status is not negative. The query sorts newest first and each row is added at index 0, so
	 * the list comes back oldest first; for server ids 1 to 30 and serverId 25 the query yields 24
	 * down to 5 and the list is 5 to 24. Passing the first element's id back in loads the next
	 * older page. Any failure inside the try, including a null argument, yields the rows gathered
	 * so far.
	 */
	public static synchronized ArrayList<TiChatMessage> readMessage(Long sessionId, Long serverId){
		initAndOpen();
		ArrayList<TiChatMessage> chats = new ArrayList<TiChatMessage>();
		try {
			Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, 
					LIST_DATA_COLUMNS, 
					DATA_SESSION_ID + "=? AND " + DATA_SERVER_ID + "<?" + " AND " + DATA_MESSAGE_STATUS + ">=0", 
					new String[]{sessionId.toString(), serverId.toString()},
					null, 
					null,
					DATA_SERVER_ID + " DESC" + "," + DATA_MESSAGE_TIME + " DESC", 
					"20");
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage chat = new TiChatMessage();
					// The message's id field is filled from server_id, not from the local id
					// column.
					chat.id = cursor.getInt(cursor.getColumnIndex(DATA_SERVER_ID));
					chat.sessionId = cursor.getLong(cursor.getColumnIndex(DATA_SESSION_ID));
					chat.sourceId = cursor.getLong(cursor.getColumnIndex(DATA_SOURCE_USER_ID));
					chat.messageId = cursor.getString(cursor.getColumnIndex(DATA_MESSAGE_ID));
					chat.type = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_TYPE));
					chat.status = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_STATUS));
					// The blob written by insert or update is parsed back into a TiMessage, so its
					// body holds whatever insert stored, including the bracketed type labels.
					chat.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(DATA_MESSAGE_CONTENT)));	
					chat.dateTime = cursor.getLong(cursor.getColumnIndex(DATA_MESSAGE_TIME));
					chats.add(0,chat);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return chats;
	}
	
	/**
	 * Reads every type-0 row of every session, of any status and with no row limit; the
	 * head-insert turns the descending query into ascending server_id order.
	 */
	public static synchronized ArrayList<TiChatMessage> readMessageForSearch(){
		initAndOpen();
		ArrayList<TiChatMessage> chats = new ArrayList<TiChatMessage>();
		try {
			Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, 
					LIST_DATA_COLUMNS, 
					DATA_MESSAGE_TYPE + " =?" ,
					new String[]{String.valueOf(0)},
					null, 
					null,
					DATA_SERVER_ID + " DESC" + "," + DATA_MESSAGE_TIME + " DESC", 
					null);
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage chat = new TiChatMessage();
					chat.id = cursor.getInt(cursor.getColumnIndex(DATA_SERVER_ID));
					chat.sessionId = cursor.getLong(cursor.getColumnIndex(DATA_SESSION_ID));
					chat.sourceId = cursor.getLong(cursor.getColumnIndex(DATA_SOURCE_USER_ID));
					chat.messageId = cursor.getString(cursor.getColumnIndex(DATA_MESSAGE_ID));
					chat.type = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_TYPE));
					chat.status = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_STATUS));
					chat.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(DATA_MESSAGE_CONTENT)));	
					chat.dateTime = cursor.getLong(cursor.getColumnIndex(DATA_MESSAGE_TIME));
					chats.add(0,chat);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return chats;
	}
	
	/**
	 * Despite taking a serverId, this filters on server_id (inclusive, >=) within the session and
	 * skips negative statuses, with no row limit. For server ids 1 to 30 and serverId 25 the list
	 * is 25 to 30, oldest first.
	 */
	public static synchronized ArrayList<TiChatMessage> readMessageWithMessageId(long sessionId, long serverId){
		initAndOpen();
		ArrayList<TiChatMessage> chats = new ArrayList<TiChatMessage>();
		try {
			Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, 
					LIST_DATA_COLUMNS, 
					DATA_SESSION_ID + "=? AND " + DATA_SERVER_ID + ">=?"+" AND " + DATA_MESSAGE_STATUS + ">=0", 
					new String[]{String.valueOf(sessionId), String.valueOf(serverId)},
					null, 
					null,
					DATA_SERVER_ID + " DESC" + "," + DATA_MESSAGE_TIME + " DESC", 
					null);
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage chat = new TiChatMessage();
					chat.id = cursor.getInt(cursor.getColumnIndex(DATA_SERVER_ID));
					chat.sessionId = cursor.getLong(cursor.getColumnIndex(DATA_SESSION_ID));
					chat.sourceId = cursor.getLong(cursor.getColumnIndex(DATA_SOURCE_USER_ID));
					chat.messageId = cursor.getString(cursor.getColumnIndex(DATA_MESSAGE_ID));
					chat.type = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_TYPE));
					chat.status = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_STATUS));
					chat.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(DATA_MESSAGE_CONTENT)));	
					chat.dateTime = cursor.getLong(cursor.getColumnIndex(DATA_MESSAGE_TIME));
					chats.add(0,chat);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return chats;
	}
	
	
	/**
	 * Received messages get status 0, the only status that raises the unread count and also fires
	 * the local broadcast in insert.
	 */
	public static synchronized void insertRecv(long sessionId, long sourceId,int type, byte[] messageId, TiMessage message, long dateTime, long id) {
		insert(sessionId, sourceId,type,messageId, message, dateTime, id,0);
	}
	
	/**
	 * Outgoing messages not yet confirmed get status 1, which initAndOpen turns into 3 on the next
	 * open.
	 */
	public static synchronized void insertSend(long sessionId, long sourceId,int type, byte[] messageId, TiMessage message, long dateTime, long id) {
		insert(sessionId, sourceId,type,messageId, message, dateTime, id,1);
	}
	
	/**
	 * Outgoing messages already sent get status 2.
	 */
	public static synchronized void insertSent(long sessionId, long sourceId,int type,byte[] messageId, TiMessage message, long dateTime, long id) {
		insert(sessionId, sourceId,type,messageId, message, dateTime, id,2);
	}
	
	private static synchronized void insert(long sessionId, long sourceId,int type,byte[] messageId, TiMessage message, long dateTime, long id, int status) {
		// For the listed types the caller's message body is overwritten before storing, so the
		// stored content and the list entry show a bracketed type label instead of the original
		// body; types 4 and 11 share the photo label, and type -1 gets recall text. Types not
		// listed, such as 0, keep their body.
		switch(type){
		case -1:
			message.setBody(createRecallBody(sessionId,sourceId));
			break;
		case 1:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_directory)));
			break;
		case 2:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_file)));
			break;
		case 4:
		case 11:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_photo)));
			break;
		case 5:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_video)));
			break;
		case 6:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_card)));
			break;
		case 7:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_link)));
			break;
		case 8:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_location)));
			break;
		case 9:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_email)));
			break;		
		case 3:
			message.setBody(BrilerixApplication.getInstance().getString(R.string.message_bracket,BrilerixApplication.getInstance().getString(R.string.message_type_voice)));
			break;
		}
		
		// initAndOpen runs after the body rewrite, since createRecallBody and the string lookups
		// do not use the database.
		initAndOpen();
		long result = -1;
		ContentValues values = new ContentValues();
		values.put(DATA_SESSION_ID, sessionId);
		values.put(DATA_SOURCE_USER_ID, sourceId);
		// Stored as a hex string so it matches the unique index and the string comparisons in
		// update, delete and updateRecallMessage.
		values.put(DATA_MESSAGE_ID, TiHelperHex.getHexString(messageId));
		values.put(DATA_MESSAGE_TYPE, type);
		values.put(DATA_MESSAGE_STATUS, status);
		values.put(DATA_MESSAGE_CONTENT, message.toBytes());
		values.put(DATA_MESSAGE_TIME, dateTime);
		values.put(DATA_SERVER_ID, id);
		try {
			// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so a
			// repeated message_id lands in the branch below with result still negative.
			result = db.insert(CHAT_DATA_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
		if (result < 0 && status >= 0) {
			// A failed insert becomes an overwrite of the row with the same message id, replacing
			// every column, including session, status and server id.
			db.update(CHAT_DATA_TABLE_NAME, values, DATA_MESSAGE_ID+"=?", new String[]{TiHelperHex.getHexString(messageId)});
		}
		
		// Only a newly inserted row refreshes the chat list and is broadcast; an overwritten
		// duplicate does neither, except the recall path below.
		if(result > 0) {
			updateList(sessionId, sourceId, type, message, dateTime, status);
			// The broadcast copy keeps the message id and headers, adds the stored status as
			// header 6, and adds the stored time as header 8 only when the message has none.
			TiMessage resp = new TiMessage(message.getId());
			resp.addHeaders(message.getHeaders());
			resp.addHeader((byte) 6, status);
			if(message.getHeader((byte) 8)==null) {
				resp.addHeader((byte) 8, dateTime);
			}
			resp.setBody(message.getBody());	
			// Event 16 always goes out remotely; the local copy is sent only for received messages
			// (status 0).
			TiBroadcast.sendRemoteBroadcast(16, resp);
			if(status==0) {
				TiBroadcast.sendLocalBroadcast(16, resp);
			}
		} else if(type==-1) {
			// A recall whose insert failed (its message id already exists) rewrites that row,
			// matched by session, message id and time.
			updateRecallMessage(sessionId, sourceId, messageId, message, dateTime);
		}
	}
	
	/**
	 * Matches the row by session and hex message id and always sets type and status; content, time
	 * and server id change only when their arguments are non-null. The same values go into a
	 * request broadcast as event 19, with header 11 set to 1 when sourceId is positive, and
	 * finally the chat list is rewritten, counting unread when status is 0. sessionId must be
	 * non-null, since it is unboxed before the try.
	 */
	public static synchronized void update(Long sessionId,long sourceId,int type, byte[] messageId, TiMessage message, Long dateTime ,int status, Long id){
		initAndOpen();
		ContentValues values = new ContentValues();
		values.put(DATA_MESSAGE_TYPE, type);
		values.put(DATA_MESSAGE_STATUS, status);
		TiRequest chat = new TiRequest(TiRequestMethod.Message);
		chat.addHeader((byte) 1, sessionId.longValue());
		chat.addHeader((byte) 11, sourceId>0 ? 1 : 0);
		chat.addHeader((byte) 2, messageId);
		chat.addHeader((byte) 6, status);
		if(message!=null) {
			values.put(DATA_MESSAGE_CONTENT, message.toBytes());
		}
		if (dateTime != null) {
			values.put(DATA_MESSAGE_TIME, dateTime); 
			chat.addHeader((byte) 8, dateTime.longValue());
		}
		if(id!=null) {
			values.put(DATA_SERVER_ID, id);
		}
		String dataId = TiHelperHex.getHexString(messageId);
		try {
			// An update that matches no row changes nothing but the broadcast and chat-list steps
			// below still run.
			db.update(CHAT_DATA_TABLE_NAME, values, DATA_SESSION_ID+"=? AND "+DATA_MESSAGE_ID+"=?", new String[] { sessionId.toString(), dataId});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(message!=null && message.getHeaders((byte) 10)!=null) {
			// Every header 10 value of the message is carried over into the broadcast request.
			chat.addHeaders(message.getHeaders((byte) 10));
		}
		TiBroadcast.sendRemoteBroadcast(19, chat);
		// The list entry takes the passed message as is, so a null message leaves the entry's
		// message null.
		updateList(sessionId, sourceId, type, message, dateTime, status);
	}
	
	/**
	 * Marks the row matched by session, hex message id and exact time as a recall (type -1, status
	 * 2), keeping the message's body if it has one and otherwise building recall text. dateTime
	 * must be non-null, because it is unboxed for header 8 outside the try.
	 */
	public static synchronized void updateRecallMessage(Long sessionId,Long sourceId,byte[] messageId, TiMessage message, Long dateTime) {
		initAndOpen();
		ContentValues values = new ContentValues();
		boolean isGroup = sourceId!=null && sourceId>0;
		String body = message.getBody()!=null ? message.getBody().getString() : createRecallBody(sessionId, sourceId);
		message.setBody(body);
		values.put(DATA_MESSAGE_STATUS, 2);
		values.put(DATA_MESSAGE_TYPE, -1);
		if(message!=null) {
			values.put(DATA_MESSAGE_CONTENT, message.toBytes());
		}
		if (dateTime != null) {
			values.put(DATA_MESSAGE_TIME, dateTime); 
		}
		String dataId = TiHelperHex.getHexString(messageId);
		try {
			db.update(CHAT_DATA_TABLE_NAME, values, DATA_SESSION_ID+"=? AND "+DATA_MESSAGE_ID+"=? AND "+DATA_MESSAGE_TIME + "=?", new String[] { sessionId.toString(), dataId, dateTime.toString() });
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A positive sourceId marks a group: the request then uses GroupMessage and carries the
		// sender in header 3, otherwise 0. Header 11 is -1 and header 7 carries the raw message
		// id.
		TiRequest chat = new TiRequest(isGroup ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
		chat.addHeader((byte) 1, sessionId.longValue());
		chat.addHeader((byte) 8, dateTime.longValue());
		chat.addHeader((byte) 3, isGroup ? sourceId.longValue() : 0L);
		chat.addHeader((byte) 11, -1);
		chat.addHeader((byte) 7, messageId);
		chat.addHeader((byte) 6, 2);
		chat.setBody(message.getBody());
		TiBroadcast.sendRemoteBroadcast(16, chat);
		// With no list entry, one is created through updateList with the logged-in user as source
		// and status 2, so unread does not grow. With an entry, it is rewritten only when its last
		// message is this one, compared as hex strings; recalling an older message leaves the list
		// alone.
		TiChatListModel listModel = TiChatListDb.getChatListModel(sessionId,false);
		if (listModel == null) {
			updateList(sessionId, LoginInfo.getInstance().userId, -1, message, dateTime, 2);
		} else if(TiHelperHex.getHexString(listModel.messageId).equals(dataId)) {
			listModel.message = message;
			listModel.messageType = -1;
			TiChatListDb.update(listModel);
		}
	}
	
	/**
	 * Default overload: updates coming from inserts and updates count toward unread.
	 */
	private static void updateList(long sessionId,long sourceId, int type, TiMessage message, Long dateTime, int status){
		updateList(sessionId, sourceId, type, message, dateTime, status, true);
	}

	/**
	 * Loads the session's list entry or builds a new one with unread 0, the current time and a
	 * mute flag taken from the contact (sourceId at most 0) or from the group's reject-push
	 * setting (sourceId positive). It then overwrites source, type, message and status, sets the
	 * time only when dateTime is non-null, and saves through TiChatListDb.update.
	 */
	private static void updateList(long sessionId,long sourceId, int type, TiMessage message, Long dateTime, int status, boolean countUnread){
		TiChatListModel listModel = TiChatListDb.getChatListModel(sessionId,false);
		if(listModel == null) {
			listModel = new TiChatListModel();
			listModel.sessionId = sessionId;
			listModel.unread = 0;
			listModel.dateTime = System.currentTimeMillis();
			if(sourceId<=0) {		
				TiContactInfo contactInfo = TiContactDb.getContact(sessionId);				
				if(contactInfo!=null) {
					listModel.mute = contactInfo.mute;
				}
			} else {
				listModel.mute =  TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), sessionId).isRejectPUSH() ? 1 : 0;
			}
		} 
		listModel.sourceId = sourceId;
		listModel.messageType = type;
		listModel.message = message;
		if(dateTime!=null) {
			listModel.dateTime = dateTime;
		}
		// Unread grows by one only for received messages when counting is on and the user is not
		// viewing this session. Example: a status-0 message for session 42 while the service
		// reports session 42 with a matching group flag leaves unread unchanged; the same message
		// while another session is open, or with no group flag reported, adds one.
		if(countUnread && status==0
				&& !(listModel.sessionId==TiMessengerService.getInstance().getCurrentSessionId() //in the chat room
				&& TiMessengerService.getInstance().getCurrentIsGroup()!=null
				&& listModel.isGroup() == TiMessengerService.getInstance().getCurrentIsGroup())
				) {
			listModel.unread += 1;
		}
		listModel.status = status;
		TiChatListDb.update(listModel);
	}
		
	/**
	 * Deletes the row matching session and hex message id, then rebuilds the chat-list entry from
	 * the newest remaining row by server_id without counting unread. A null dateTime is passed, so
	 * the entry keeps its existing time. Returns the number of rows removed, 0 when nothing
	 * matched.
	 */
	public static synchronized int delete(Long sessionId, Long sourceId, String messageId) {
		initAndOpen();
		int result = db.delete(CHAT_DATA_TABLE_NAME,DATA_SESSION_ID+"=? AND "+DATA_MESSAGE_ID+"=?", new String[] { sessionId.toString(), messageId });
		Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, LIST_DATA_COLUMNS ,DATA_SESSION_ID+"=?", new String[] { sessionId.toString()}, null, null, DATA_SERVER_ID + " DESC", "1");
		if (cursor.moveToFirst()) {
			TiChatMessage latestMessage = new TiChatMessage();
			latestMessage.id = cursor.getInt(cursor.getColumnIndex(DATA_ID));
			latestMessage.sessionId = cursor.getLong(cursor.getColumnIndex(DATA_SESSION_ID));
			latestMessage.sourceId = cursor.getLong(cursor.getColumnIndex(DATA_SOURCE_USER_ID));
			latestMessage.type = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_TYPE));
			latestMessage.status = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_STATUS));
			latestMessage.dateTime = cursor.getLong(cursor.getColumnIndex(DATA_MESSAGE_TIME));
			latestMessage.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(DATA_MESSAGE_CONTENT)));
			latestMessage.messageId = cursor.getString(cursor.getColumnIndex(DATA_MESSAGE_ID));
			updateList(sessionId, latestMessage.sourceId, latestMessage.type, latestMessage.message, null, latestMessage.status, false);
		} else {
			// With no rows left, the entry shows an empty-bodied Message request as a type-0,
			// status-0 message; counting is off, so unread stays as it was.
			TiRequest request = new TiRequest(TiRequestMethod.Message);
			request.setBody("");
			updateList(sessionId, sourceId, 0, request, null, 0, false);
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Removes every row of the session but leaves its chat-list entry untouched.
	 */
	public static void deleteAll(Long sessionId) {
		initAndOpen();
		db.delete(CHAT_DATA_TABLE_NAME, DATA_SESSION_ID + "=?", new String[] { sessionId.toString()});
	}
	
	/**
	 * Returns the highest server_id in the session, or 0 when it has no rows; the limit of 1 means
	 * the loop body runs once at most.
	 */
	public static synchronized long getLastServerId(Long sessionId) {
		initAndOpen();
		long serverId = 0;
		Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, LIST_DATA_COLUMNS , DATA_SESSION_ID + "=?", new String[] { sessionId.toString() }, null, null, DATA_SERVER_ID + " DESC", "1");
		if(cursor.moveToFirst()) {
			do {
				serverId = cursor.getLong(cursor.getColumnIndex(DATA_SERVER_ID));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return serverId;
	}
	/**
	 * Like readMessage but limited to one type and with no row limit; rows are appended, so the
	 * list stays newest first.
	 */
	public static synchronized ArrayList<TiChatMessage> readMessageWithType(long sessionId, long serverId, int messageType) {
		initAndOpen();
		ArrayList<TiChatMessage> chats = new ArrayList<TiChatMessage>();
		try {
			Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, 
					LIST_DATA_COLUMNS, 
					DATA_SESSION_ID + "=? AND " 
							+ DATA_SERVER_ID + "<?" 
							+ " AND " + DATA_MESSAGE_STATUS + ">=0"
							+ " AND " + DATA_MESSAGE_TYPE + "=?",
							new String[]{String.valueOf(sessionId), String.valueOf(serverId), String.valueOf(messageType)},
					null, 
					null,
					DATA_SERVER_ID + " DESC" + "," + DATA_MESSAGE_TIME + " DESC", 
					null);
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage chat = new TiChatMessage();
					chat.id = cursor.getInt(cursor.getColumnIndex(DATA_SERVER_ID));
					chat.sessionId = cursor.getLong(cursor.getColumnIndex(DATA_SESSION_ID));
					chat.sourceId = cursor.getLong(cursor.getColumnIndex(DATA_SOURCE_USER_ID));
					chat.messageId = cursor.getString(cursor.getColumnIndex(DATA_MESSAGE_ID));
					chat.type = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_TYPE));
					chat.status = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_STATUS));
					chat.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(DATA_MESSAGE_CONTENT)));	
					chat.dateTime = cursor.getLong(cursor.getColumnIndex(DATA_MESSAGE_TIME));
					chats.add(chat);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return chats;
	}
	
	/**
	 * Returns types 4 and 5 of the session below serverId, newest first and unpaged.
	 */
	public static synchronized ArrayList<TiChatMessage> readMediaMessage(long sessionId, long serverId) {
		initAndOpen();
		ArrayList<TiChatMessage> chats = new ArrayList<TiChatMessage>();
		try {
			Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, 
					LIST_DATA_COLUMNS, 
					DATA_SESSION_ID + "=? AND " 
							+ DATA_SERVER_ID + "<?" 
							+ " AND " + DATA_MESSAGE_STATUS + ">=0"
							+ " AND (" + DATA_MESSAGE_TYPE + "=?"
							+ " OR " + DATA_MESSAGE_TYPE + "=?)",
							new String[]{String.valueOf(sessionId), String.valueOf(serverId), String.valueOf(4), String.valueOf(5)},
					null, 
					null,
					DATA_SERVER_ID + " DESC" + "," + DATA_MESSAGE_TIME + " DESC", 
					null);
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage chat = new TiChatMessage();
					chat.id = cursor.getInt(cursor.getColumnIndex(DATA_SERVER_ID));
					chat.sessionId = cursor.getLong(cursor.getColumnIndex(DATA_SESSION_ID));
					chat.sourceId = cursor.getLong(cursor.getColumnIndex(DATA_SOURCE_USER_ID));
					chat.messageId = cursor.getString(cursor.getColumnIndex(DATA_MESSAGE_ID));
					chat.type = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_TYPE));
					chat.status = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_STATUS));
					chat.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(DATA_MESSAGE_CONTENT)));	
					chat.dateTime = cursor.getLong(cursor.getColumnIndex(DATA_MESSAGE_TIME));
					chats.add(chat);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return chats;
	}

	/**
	 * Returns types 2 and 1 (stored by insert with the file and directory labels) below serverId,
	 * newest first and unpaged.
	 */
	public static synchronized ArrayList<TiChatMessage> readFileAndDirMessage(long sessionId, long serverId) {
		initAndOpen();
		ArrayList<TiChatMessage> chats = new ArrayList<TiChatMessage>();
		try {
			Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, 
					LIST_DATA_COLUMNS, 
					DATA_SESSION_ID + "=? AND " 
							+ DATA_SERVER_ID + "<?" 
							+ " AND " + DATA_MESSAGE_STATUS + ">=0"
							+ " AND (" + DATA_MESSAGE_TYPE + "=?"
							+ " OR " + DATA_MESSAGE_TYPE + "=?)",
							new String[]{String.valueOf(sessionId), String.valueOf(serverId), String.valueOf(2), String.valueOf(1)},
					null, 
					null,
					DATA_SERVER_ID + " DESC" + "," + DATA_MESSAGE_TIME + " DESC", 
					null);
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage chat = new TiChatMessage();
					chat.id = cursor.getInt(cursor.getColumnIndex(DATA_SERVER_ID));
					chat.sessionId = cursor.getLong(cursor.getColumnIndex(DATA_SESSION_ID));
					chat.sourceId = cursor.getLong(cursor.getColumnIndex(DATA_SOURCE_USER_ID));
					chat.messageId = cursor.getString(cursor.getColumnIndex(DATA_MESSAGE_ID));
					chat.type = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_TYPE));
					chat.status = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_STATUS));
					chat.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(DATA_MESSAGE_CONTENT)));	
					chat.dateTime = cursor.getLong(cursor.getColumnIndex(DATA_MESSAGE_TIME));
					chats.add(chat);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return chats;
	}
	
	/**
	 * Collects status-4 rows across all sessions, highest server_id first and, within one
	 * server_id, oldest time first; rows are appended, so that order is kept.
	 */
	public static synchronized ArrayList<TiChatMessage> readResendMessage() {
		initAndOpen();
		ArrayList<TiChatMessage> chats = new ArrayList<TiChatMessage>();
		try {
			Cursor cursor = db.query(CHAT_DATA_TABLE_NAME, 
					LIST_DATA_COLUMNS, 
					DATA_MESSAGE_STATUS + "=?",
					new String[]{String.valueOf(4)},
					null, 
					null,
					DATA_SERVER_ID + " DESC" + "," + DATA_MESSAGE_TIME + " ASC", 
					null);
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage chat = new TiChatMessage();
					chat.id = cursor.getInt(cursor.getColumnIndex(DATA_SERVER_ID));
					chat.sessionId = cursor.getLong(cursor.getColumnIndex(DATA_SESSION_ID));
					chat.sourceId = cursor.getLong(cursor.getColumnIndex(DATA_SOURCE_USER_ID));
					chat.messageId = cursor.getString(cursor.getColumnIndex(DATA_MESSAGE_ID));
					chat.type = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_TYPE));
					chat.status = cursor.getInt(cursor.getColumnIndex(DATA_MESSAGE_STATUS));
					chat.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(DATA_MESSAGE_CONTENT)));	
					chat.dateTime = cursor.getLong(cursor.getColumnIndex(DATA_MESSAGE_TIME));
					chats.add(chat);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return chats;
	}

	/**
	 * Looks up the sender in a group (sourceId positive) or the peer of a direct chat by session
	 * id, using an empty-named blank contact when none is found. When that contact's userId
	 * differs from the logged-in user's, the text names them as the one who recalled; otherwise
	 * the self-recall text is used.
	 */
	public static String createRecallBody(Long sessionId,Long sourceId) {
		boolean isGroup = sourceId!=null && sourceId>0;
		TiContactInfo contactInfo = null;
		if(isGroup) {
			contactInfo = TiContactsMap.get(sourceId);
		} else {
			contactInfo = TiContactsMap.get(sessionId);
		}
		if(contactInfo==null) {
			contactInfo = new TiContactInfo();
			contactInfo.contactName = "";
		} 
		return contactInfo.userId != LoginInfo.getInstance().userId ?
				BrilerixApplication.getInstance().getString(R.string.mark_someone_recall, contactInfo.getName()) :
					BrilerixApplication.getInstance().getString(R.string.mark_self_recall);
	}

	/**
	 * This method is synchronized with the database calls except deleteAll. The next database
	 * call reopens the file through initAndOpen.
	 */
	public static synchronized void dispose() {
		// Clearing db makes the next call go through the full open path again, which reruns the
		// schema statements and the status 1 to 3 reset.
		if (db == null) {
			return;
		} else {
			db.close();
			db = null;
		}
	}
}
