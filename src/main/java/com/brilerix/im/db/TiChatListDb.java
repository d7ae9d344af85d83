package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.utils.Consts;

import java.util.ArrayList;

/**
 * Conversation list, one row per session holding the last message, unread count, status, pin and
 * mute flags. Rows with sourceid 0 are one-to-one chats and rows with sourceid > 0 are groups, the
 * same split cleanUnreadCount makes from isGroup.
 */
public class TiChatListDb {
	private static final String CHAT_LIST_TABLE_NAME = "chat_list";
	private static final String LIST_DATA_SESSION_ID = "sessionid";
	private static final String LIST_DATA_SOURCE_ID = "sourceid";
	private static final String LIST_DATA_MESSAGE_TYPE = "message_type";
	private static final String LIST_DATA_LAST_MESSAGE = "last_message";
	private static final String LIST_DATA_DATETIME = "datetime";
	private static final String LIST_DATA_UNREAD_COUNT = "unread";
	private static final String LIST_DATA_STATUS = "msg_status";
	private static final String LIST_DATA_IS_TOP = "is_top";
	private static final String LIST_DATA_MUTE = "mute";
	private static final String SQL_CREATE_CHAT_LIST_TABLE = "CREATE TABLE IF NOT EXISTS " +
			CHAT_LIST_TABLE_NAME + " (" +
			LIST_DATA_SESSION_ID + " INTEGER KEY, " +
			LIST_DATA_SOURCE_ID + " INTEGER, " +
			LIST_DATA_MESSAGE_TYPE + " INTEGER, " +
			LIST_DATA_LAST_MESSAGE + " BLOB, " +
			LIST_DATA_DATETIME + " INTEGER KEY, " +
			LIST_DATA_UNREAD_COUNT + " INTEGER, " +
			LIST_DATA_STATUS + " INTEGER, " +
			LIST_DATA_IS_TOP + " INTEGER," +
			LIST_DATA_MUTE + " INTEGER);";
	/**
	 * sessionid alone is not unique. A one-to-one row and a group row may share it, and the index
	 * only forbids repeating the same pair.
	 */
	private static final String SQL_CREATE_CHAT_LIST_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS sessionIndex ON " + CHAT_LIST_TABLE_NAME + " (" + LIST_DATA_SESSION_ID + ", " + LIST_DATA_SOURCE_ID +");";
	private static SQLiteDatabase db;
	private static String[] LIST_DATA_COLUMNS = new String[9];
	static {
		LIST_DATA_COLUMNS[0] = LIST_DATA_SESSION_ID;
		LIST_DATA_COLUMNS[1] = LIST_DATA_SOURCE_ID;
		LIST_DATA_COLUMNS[2] = LIST_DATA_MESSAGE_TYPE;
		LIST_DATA_COLUMNS[3] = LIST_DATA_LAST_MESSAGE;
		LIST_DATA_COLUMNS[4] = LIST_DATA_DATETIME;
		LIST_DATA_COLUMNS[5] = LIST_DATA_UNREAD_COUNT;
		LIST_DATA_COLUMNS[6] = LIST_DATA_STATUS;
		LIST_DATA_COLUMNS[7] = LIST_DATA_IS_TOP;
		LIST_DATA_COLUMNS[8] = LIST_DATA_MUTE;
	}
	/**
	 * Opens once and creates the table and index if absent. Later calls return the cached handle
	 * until dispose clears it.
	 */
	public static SQLiteDatabase initAndOpen() {
		if (db != null)
			return db;
		db = BrilerixApplication.getInstance().openOrCreateDatabase(Consts.getDefaultDBPath() + "chatlist.db", Context.MODE_PRIVATE, null);
		db.execSQL(SQL_CREATE_CHAT_LIST_TABLE);
		db.execSQL(SQL_CREATE_CHAT_LIST_INDEX);
		return db;
	}

	/**
	 * 获取聊天列表数据
	 */
	public synchronized static ArrayList<TiChatListModel> getChatList() {
		// Pinned conversations come first, and each part is ordered newest first by datetime.
		ArrayList<TiChatListModel> topListModelDatas = getChatList(true);
		ArrayList<TiChatListModel> commListModelDatas = getChatList(false);
		ArrayList<TiChatListModel> models = new ArrayList<TiChatListModel>();
		models.addAll(topListModelDatas);
		models.addAll(commListModelDatas);
		return models;
	}

	public synchronized static ArrayList<TiChatListModel> getChatList(
			boolean isTop) {
		initAndOpen();
		Cursor cursor;
		if (isTop)
			cursor = db.query(CHAT_LIST_TABLE_NAME, LIST_DATA_COLUMNS,
					LIST_DATA_IS_TOP + "=1", null, null, null, LIST_DATA_DATETIME + " DESC", null);
		else
			cursor = db.query(CHAT_LIST_TABLE_NAME, LIST_DATA_COLUMNS,
					LIST_DATA_IS_TOP + "=0 OR " + LIST_DATA_IS_TOP + " IS NULL", null, null, null,
					LIST_DATA_DATETIME + " DESC", null);
		ArrayList<TiChatListModel> models = new ArrayList<TiChatListModel>();
		if (cursor.moveToFirst()) {
			do {
				TiChatListModel model = new TiChatListModel();

				byte[] messageBytes = cursor.getBlob(cursor.getColumnIndex(LIST_DATA_LAST_MESSAGE));
				if (messageBytes != null) {
					model.message = TiMessageParser.parse(messageBytes);
					if (model.message != null) {
						// Header 7 supplies messageId when present. A row without a stored message
						// leaves message and messageId unset.
						TiHeader header = model.message.getHeader((byte) 7);
						if (header != null)
							model.messageId = header.getValue();
					}
				}

				model.sessionId = cursor.getLong(cursor
						.getColumnIndex(LIST_DATA_SESSION_ID));
				model.sourceId = cursor.getLong(cursor
						.getColumnIndex(LIST_DATA_SOURCE_ID));
				model.dateTime = cursor.getLong(cursor
						.getColumnIndex(LIST_DATA_DATETIME));
				model.messageType = cursor.getInt(cursor
						.getColumnIndex(LIST_DATA_MESSAGE_TYPE));
				model.unread = cursor.getInt(cursor
						.getColumnIndex(LIST_DATA_UNREAD_COUNT));
				model.status = cursor.getInt(cursor
						.getColumnIndex(LIST_DATA_STATUS));
				model.isTop = cursor.getInt(cursor.getColumnIndex(LIST_DATA_IS_TOP));
				model.mute = cursor.getInt(cursor.getColumnIndex(LIST_DATA_MUTE));
				models.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return models;
	}

	/**
	 * Matches on sessionid only, and isGroup is not used. If a group row and a one-to-one row
	 * share the id, the last row read wins. Returns null when nothing matches, and a message that
	 * fails to parse leaves message null.
	 */
	public synchronized static TiChatListModel getChatListModel(Long id, boolean isGroup) {
		TiChatListModel listModel = null;
		initAndOpen();

		Cursor cursor = db.query(CHAT_LIST_TABLE_NAME, LIST_DATA_COLUMNS,
				LIST_DATA_SESSION_ID + "=?", new String[]{id.toString()}, null, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				listModel = new TiChatListModel();
				TiChatListModel model = listModel;

				TiMessage message = null;

				try {
					message =  TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex(LIST_DATA_LAST_MESSAGE)));
				} catch (Exception e) {
				}
				model.sessionId = cursor.getLong(cursor.getColumnIndex(LIST_DATA_SESSION_ID));
				model.sourceId = cursor.getLong(cursor.getColumnIndex(LIST_DATA_SOURCE_ID));
				model.message = message;
				if (model.message != null) {
					TiHeader header = model.message.getHeader((byte) 7);
					if (header != null)
						model.messageId = header.getValue();
				}
				model.dateTime = cursor.getLong(cursor.getColumnIndex(LIST_DATA_DATETIME));
				model.messageType = cursor.getInt(cursor.getColumnIndex(LIST_DATA_MESSAGE_TYPE));
				model.unread = cursor.getInt(cursor.getColumnIndex(LIST_DATA_UNREAD_COUNT));
				model.status = cursor.getInt(cursor.getColumnIndex(LIST_DATA_STATUS));
				model.isTop = cursor.getInt(cursor.getColumnIndex(LIST_DATA_IS_TOP));
				model.mute = cursor.getInt(cursor.getColumnIndex(LIST_DATA_MUTE));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return listModel;
	}

	/**
	 * Upsert that writes only non-null fields, so omitted columns keep their stored values.
	 * sourceId 0 targets the one-to-one row, and any positive sourceId targets that session's
	 * group row whatever its stored sourceid. An insert happens only when the update matched no
	 * row.
	 */
	public synchronized static void update(TiChatListModel model) {
		initAndOpen();
		ContentValues values = new ContentValues();
		values.put(LIST_DATA_SESSION_ID, model.sessionId);
		values.put(LIST_DATA_SOURCE_ID, model.sourceId);

		if (model.messageType != null)
			values.put(LIST_DATA_MESSAGE_TYPE, model.messageType);
		if (model.message != null)
			values.put(LIST_DATA_LAST_MESSAGE, model.message.toBytes());
		if (model.dateTime != null)
			values.put(LIST_DATA_DATETIME, model.dateTime);
		if (model.status != null)
			values.put(LIST_DATA_STATUS, model.status);
		if (model.isTop != null)
		    values.put(LIST_DATA_IS_TOP, model.isTop > 0 ? 1 : 0);
		// A conversation open in the messenger service, with the same session and group kind, is
		// stored with unread 0 whatever the model held.
		if (TiMessengerService.getInstance() != null)
			if (TiMessengerService.getInstance().getCurrentSessionId() == model.sessionId && TiMessengerService.getInstance().getCurrentIsGroup() == model.isGroup()) 
				model.unread = 0;
		if (model.unread != null)
			values.put(LIST_DATA_UNREAD_COUNT, model.unread);
		if (model.mute != null)
		    values.put(LIST_DATA_MUTE, model.mute);
		if (db.update(CHAT_LIST_TABLE_NAME, values,
				LIST_DATA_SESSION_ID + "=? AND " + LIST_DATA_SOURCE_ID + (model.sourceId == 0 ? "=0" : ">0"),
				new String[] { String.valueOf(model.sessionId) }) == 0) {
			db.insert(CHAT_LIST_TABLE_NAME, null, values);
		}
		// Code 17 is sent after every change to the list. delete, cleanUnreadCount and
		// updateAtNotify send the same code.
		TiBroadcast.sendRemoteBroadcast(17, null);
	}

	/**
	 * 获取消息设置
	 * @param id im 会话 id
	 */
	public synchronized static int getMuteState(Long id) {
		initAndOpen();
		int muteState = 0;
		Cursor cursor = db.query(CHAT_LIST_TABLE_NAME, new String[]{LIST_DATA_MUTE}, LIST_DATA_SESSION_ID + "=?", new String[]{id.toString()}, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				muteState = cursor.getInt(cursor.getColumnIndex(LIST_DATA_MUTE));
			}while (cursor.moveToNext());
		}
		cursor.close();
		return muteState;
	}

	/**
	 * A positive sourceId removes only the group row. Otherwise every row for the session id is
	 * removed, of both kinds. The session's messages are removed in both cases, and a null model
	 * does nothing.
	 */
	public synchronized static void delete(TiChatListModel model) {
		if (model == null)
			return;
		initAndOpen();
		if (model.sourceId > 0)
			db.delete(
					CHAT_LIST_TABLE_NAME,
					LIST_DATA_SESSION_ID + "=? AND " + LIST_DATA_SOURCE_ID + ">0",
					new String[] { String.valueOf(model.sessionId) });
		else {
			db.delete(
					CHAT_LIST_TABLE_NAME,
					LIST_DATA_SESSION_ID + "=?",
					new String[] { String.valueOf(model.sessionId) });
		}

		TiChatMessageDb.deleteAll(model.sessionId);
		TiBroadcast.sendRemoteBroadcast(17, null);
	}

	public static void cleanUnreadCount(Long sessionId, boolean isGroup) {
		initAndOpen();
		ContentValues values = new ContentValues();
		values.put(LIST_DATA_UNREAD_COUNT, 0);
		values.put(LIST_DATA_STATUS, LIST_DATA_STATUS + " & (^ 8)");
		db.update(CHAT_LIST_TABLE_NAME, values, LIST_DATA_SESSION_ID + "=? AND " + LIST_DATA_SOURCE_ID + (isGroup ? ">0" : "=0"), new String[]{sessionId.toString()});

		TiBroadcast.sendRemoteBroadcast(17, null);
	}

	/**
	 * Sums unread over all rows, muted conversations included.
	 */
	public static int getChatListUnreadCount() {
		initAndOpen();
		int unreadCount = 0;
		Cursor cursor = db.query(CHAT_LIST_TABLE_NAME,
				new String[] { LIST_DATA_UNREAD_COUNT }, null, null, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			do {
				unreadCount += cursor.getInt(cursor
						.getColumnIndex(LIST_DATA_UNREAD_COUNT));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return unreadCount;
	}

	/**
	 * Only group rows (sourceid > 0) are touched, and the broadcast goes out only when a row
	 * changed.
	 */
	public static void updateAtNotify(Long sessionId) {
		initAndOpen();

		ContentValues values = new ContentValues();
		values.put(LIST_DATA_STATUS, "8 |" + LIST_DATA_STATUS);
		if (db.update(CHAT_LIST_TABLE_NAME, values, LIST_DATA_SESSION_ID + "=? AND " + LIST_DATA_SOURCE_ID + ">0", new String[] {sessionId.toString()}) > 0)
			TiBroadcast.sendRemoteBroadcast(17, null);
	}

	/**
	 * Closes the cached handle. The next call reopens it through initAndOpen.
	 */
	public synchronized static void dispose() {
		if (db == null)
			return;
		db.close();
		db = null;
	}
}
