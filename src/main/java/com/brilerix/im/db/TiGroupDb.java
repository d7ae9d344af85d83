/*
 * Stores groups and their members in groupinfo.db. Groups live in a groupinfo table keyed by group
 * id, and members in a group_member table with a unique index on the member and group id pair.
 * Every method is synchronized on the class, and every method but dispose starts with initAndOpen,
 * which opens the shared connection once and creates both tables and the index if they are
 * missing. Group rows are read into TiGroupInfo and member rows into TiGroupMember; contact
 * details come from TiContactDb for a single member and from TiContactsMap for a whole group.
 * Deleting a group's info and deleting its members are separate calls.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.models.TiContactsMap;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TiGroupDb {
    /**
     * Shared connection. It is null until initAndOpen runs and null again after dispose;
     * initAndOpen also returns it to callers.
     */
    private static SQLiteDatabase db;

    private static final String GROUP_INFO_TABLE_NAME = "groupinfo";

    private static final String INFO_DATA_GROUP_ID = "groupid";
    private static final String INFO_DATA_GROUP_NAME = "name";
    private static final String INFO_DATA_PIC_URL = "picurl";
    private static final String INFO_DATA_DESC = "desc";
    private static final String INFO_DATA_DATETIME = "datetime";
    private static final String INFO_DATA_SETTINGS = "settings";

    /**
     * groupid is the INTEGER PRIMARY KEY, so a group has one row, which replaceGroupInfo
     * overwrites by id.
     */
    private static final String SQL_CREATE_GROUP_INFO_TABLE = "CREATE TABLE IF NOT EXISTS " + GROUP_INFO_TABLE_NAME + " (" +
            INFO_DATA_GROUP_ID + " INTEGER PRIMARY KEY, " + INFO_DATA_GROUP_NAME + " VARCHAR(50), "
            + INFO_DATA_PIC_URL + " VARCHAR(512), " + INFO_DATA_DESC + " VARCHAR(512), " + INFO_DATA_DATETIME + " INTEGER KEY, "
            + INFO_DATA_SETTINGS + " INTEGER);";

    private static final String[] INFO_DATA_COLUMNS = new String[6];

    static {
        INFO_DATA_COLUMNS[0] = INFO_DATA_GROUP_ID;
        INFO_DATA_COLUMNS[1] = INFO_DATA_GROUP_NAME;
        INFO_DATA_COLUMNS[2] = INFO_DATA_PIC_URL;
        INFO_DATA_COLUMNS[3] = INFO_DATA_DESC;
        INFO_DATA_COLUMNS[4] = INFO_DATA_DATETIME;
        INFO_DATA_COLUMNS[5] = INFO_DATA_SETTINGS;
    }

    public static final Byte NOTTOP = (byte) 5;

    private static final String GROUP_MEMBER_TABLE_NAME = "group_member";

    private static final String MEMBER_DATA_MEMBER_ID = "memberid";
    private static final String MEMBER_DATA_GROUP_ID = "groupid";
    private static final String MEMBER_DATA_LEVEL = "level";
    private static final String MEMBER_DATA_NICK_NAME = "nickname";
    private static final String MEMBER_DATA_DATE_TIME = "datetime";

    private static final String SQL_CREATE_GROUP_MEMBER_TABLE = "CREATE TABLE IF NOT EXISTS " + GROUP_MEMBER_TABLE_NAME + " (" +
            MEMBER_DATA_MEMBER_ID + " INTEGER KEY, " + MEMBER_DATA_GROUP_ID + " INTEGER KEY, "
            + MEMBER_DATA_LEVEL + " INTEGER, " + MEMBER_DATA_NICK_NAME + " VARCHAR(50), "
            + MEMBER_DATA_DATE_TIME + " INTEGER);";

    /**
     * The member table has no primary key, so this unique index on (memberid, groupid) is what
     * lets the REPLACE in insertGroupMembers and replaceGroupMember overwrite an existing
     * membership instead of adding a second row.
     */
    private static final String SQL_CREATE_GROUP_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS groupindex ON group_member (" +
            MEMBER_DATA_MEMBER_ID + ", " + MEMBER_DATA_GROUP_ID + ");";

    private static final String[] MEMBER_DATA_COLUMNS = new String[5];

    static {
        MEMBER_DATA_COLUMNS[0] = MEMBER_DATA_MEMBER_ID;
        MEMBER_DATA_COLUMNS[1] = MEMBER_DATA_GROUP_ID;
        MEMBER_DATA_COLUMNS[2] = MEMBER_DATA_LEVEL;
        MEMBER_DATA_COLUMNS[3] = MEMBER_DATA_NICK_NAME;
        MEMBER_DATA_COLUMNS[4] = MEMBER_DATA_DATE_TIME;
    }

    public static final int USERID = 0;
    public static final int UNREADCOUNT = 1;
    public static final int DATETIME = 2;
    public static final int TOPMARK = 3;
    public static final int MESSAGE = 4;

    /**
     * Unlike TiContactDb.initAndOpen, this one is synchronized and takes the context to open with.
     * All three CREATE statements use IF NOT EXISTS, so running them again after a dispose keeps
     * stored data.
     */
    public synchronized static SQLiteDatabase initAndOpen(Context context) {
        if (db == null) {
            db = context.openOrCreateDatabase(Consts.getDefaultDBPath() + "groupinfo.db", SQLiteDatabase.OPEN_READWRITE, null);

            db.execSQL(SQL_CREATE_GROUP_INFO_TABLE);
            db.execSQL(SQL_CREATE_GROUP_MEMBER_TABLE);
            db.execSQL(SQL_CREATE_GROUP_INDEX);
        }

        return db;
    }

    /**
     * REPLACE deletes the old row for the id and inserts a new one. A null name, picUrl or desc is
     * therefore stored as NULL instead of keeping the earlier value, while datetime and settings
     * are always written.
     */
    public synchronized static void replaceGroupInfo(Context context, TiGroupInfo group) {
        initAndOpen(context);

        ContentValues values = new ContentValues();

        values.put(INFO_DATA_GROUP_ID, group.id);
        if (group.name != null) values.put(INFO_DATA_GROUP_NAME, group.name);
        if (group.picUrl != null) values.put(INFO_DATA_PIC_URL, group.picUrl);
        if (group.desc != null) values.put(INFO_DATA_DESC, group.desc);
        values.put(INFO_DATA_DATETIME, group.datetime);
        values.put(INFO_DATA_SETTINGS, group.settings);

        db.replace(GROUP_INFO_TABLE_NAME, null, values);
    }

    public synchronized static TiGroupInfo getGroupInfo(Context context, Long id) {
        initAndOpen(context);

        // id is turned into text with toString, so it must not be null. The primary key means at
        // most one row matches.
        Cursor cursor = db.query(GROUP_INFO_TABLE_NAME, INFO_DATA_COLUMNS, INFO_DATA_GROUP_ID + "=?", new String[]{id.toString()}, null, null,
                null, null);

        TiGroupInfo result = null;

        if (cursor.moveToFirst()) {
            do {
                result = new TiGroupInfo();
                result.id = cursor.getLong(cursor.getColumnIndex(INFO_DATA_GROUP_ID));
                result.name = cursor.getString(cursor.getColumnIndex(INFO_DATA_GROUP_NAME));
                result.datetime = cursor.getLong(cursor.getColumnIndex(INFO_DATA_DATETIME));
                result.picUrl = cursor.getString(cursor.getColumnIndex(INFO_DATA_PIC_URL));
                result.desc = cursor.getString(cursor.getColumnIndex(INFO_DATA_DESC));
                result.settings = cursor.getInt(cursor.getColumnIndex(INFO_DATA_SETTINGS));
            } while (cursor.moveToNext());
        }

        cursor.close();

        // unknown groups get a placeholder marked with isNull
        if (result == null) {
            result = new TiGroupInfo();
            result.id = id;
            result.name = "群聊";
            result.isNull = true;
        } else {
            // A stored group with a NULL name, such as one written by replaceGroupInfo with a null
            // name, gets the same default name, but isNull is not set for it.
            if (result.name == null) result.name = "群聊";
        }

        return result;
    }

    public synchronized static ArrayList<TiGroupInfo> getGroupList(Context context) {
        initAndOpen(context);

        // Rows are sorted by group id in ascending order. Unlike getGroupInfo, a NULL name is
        // returned as null and no placeholder is made.
        Cursor cursor = db.query(GROUP_INFO_TABLE_NAME, INFO_DATA_COLUMNS, null, null, null, null, "groupid ASC", null);

        ArrayList<TiGroupInfo> result = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                TiGroupInfo group = new TiGroupInfo();
                group.id = cursor.getLong(cursor.getColumnIndex(INFO_DATA_GROUP_ID));
                group.name = cursor.getString(cursor.getColumnIndex(INFO_DATA_GROUP_NAME));
                group.datetime = cursor.getLong(cursor.getColumnIndex(INFO_DATA_DATETIME));
                group.picUrl = cursor.getString(cursor.getColumnIndex(INFO_DATA_PIC_URL));
                group.desc = cursor.getString(cursor.getColumnIndex(INFO_DATA_DESC));
                group.settings = cursor.getInt(cursor.getColumnIndex(INFO_DATA_SETTINGS));
                result.add(group);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    public synchronized static void insertGroupMembers(Context context, Long id, ArrayList<TiGroupMember> members) {
        initAndOpen(context);

        // The column list puts groupid first, so bind index 1 is the group and index 2 the member,
        // the reverse of the table's column order.
        SQLiteStatement stat = db.compileStatement("replace into " + GROUP_MEMBER_TABLE_NAME + "(" + MEMBER_DATA_GROUP_ID + ", " +
                MEMBER_DATA_MEMBER_ID + ", " + MEMBER_DATA_NICK_NAME + ", " + MEMBER_DATA_LEVEL + ", " + MEMBER_DATA_DATE_TIME + ") values(?,?,?,?,?);");

        // The whole list is written in one transaction. If any insert throws, the finally block
        // ends it without setTransactionSuccessful, and every row of the batch is rolled back.
        // Members missing from the list are not removed.
        db.beginTransaction();
        try {
            for (TiGroupMember member : members) {
                stat.bindLong(1, id);
                stat.bindLong(2, member.userId);
                // A null nickname is bound as an empty string because bindString does not accept
                // null; replaceGroupMember instead stores NULL.
                stat.bindString(3, (member.nickName != null ? member.nickName : ""));
                stat.bindLong(4, member.level);
                stat.bindLong(5, member.dateTime);
                stat.executeInsert();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stat.close();
        }
    }

    /**
     * Single-row form of insertGroupMembers using ContentValues. The unique index makes it
     * overwrite any existing row for the same group and member.
     */
    public synchronized static void replaceGroupMember(Context context, Long id, TiGroupMember member) {
        initAndOpen(context);

        ContentValues values = new ContentValues();

        values.put(MEMBER_DATA_GROUP_ID, id);
        values.put(MEMBER_DATA_MEMBER_ID, member.userId);
        values.put(MEMBER_DATA_LEVEL, member.level);
        values.put(MEMBER_DATA_NICK_NAME, member.nickName);
        values.put(MEMBER_DATA_DATE_TIME, member.dateTime);

        db.replace(GROUP_MEMBER_TABLE_NAME, null, values);
    }

    public synchronized static TiGroupMember getGroupMember(Context context, Long groupId, Long userId) {
        initAndOpen(context);

        // Because of the unique index, at most one row matches. The result is null when the member
        // is absent, and its group id is not set.
        Cursor cursor = db.query(GROUP_MEMBER_TABLE_NAME, MEMBER_DATA_COLUMNS, MEMBER_DATA_GROUP_ID + "=? AND " + MEMBER_DATA_MEMBER_ID + "=?", new String[]{groupId.toString(), userId.toString()},
                null, null, null, null);

        TiGroupMember result = null;

        if (cursor.moveToFirst()) {
            do {
                result = new TiGroupMember();

                result.userId = cursor.getLong(cursor.getColumnIndex(MEMBER_DATA_MEMBER_ID));
                result.level = cursor.getInt(cursor.getColumnIndex(MEMBER_DATA_LEVEL));
                result.nickName = cursor.getString(cursor.getColumnIndex(MEMBER_DATA_NICK_NAME));
                result.dateTime = cursor.getLong(cursor.getColumnIndex(MEMBER_DATA_DATE_TIME));

                // Looked up through TiContactDb, so this call holds TiGroupDb's class lock while
                // it takes TiContactDb's. contactInfo is null when that user has no contact row.
                result.contactInfo = TiContactDb.getContact(result.userId);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    public synchronized static List<TiGroupMember> getGroupMembers(Context context, Long id) {
        initAndOpen(context);

        // Rows come back in SQLite's order, without sorting. A group with no members yields an
        // empty list.
        Cursor cursor = db.query(GROUP_MEMBER_TABLE_NAME, MEMBER_DATA_COLUMNS, MEMBER_DATA_GROUP_ID + "=?", new String[]{id.toString()},
                null, null, null, null);

        List<TiGroupMember> result = new LinkedList<>();

        if (cursor.moveToFirst()) {
            do {
                TiGroupMember member = new TiGroupMember();

                member.userId = cursor.getLong(cursor.getColumnIndex(MEMBER_DATA_MEMBER_ID));
                member.level = cursor.getInt(cursor.getColumnIndex(MEMBER_DATA_LEVEL));
                member.nickName = cursor.getString(cursor.getColumnIndex(MEMBER_DATA_NICK_NAME));
                member.dateTime = cursor.getLong(cursor.getColumnIndex(MEMBER_DATA_DATE_TIME));

                // Unlike getGroupMember, contact details here come from TiContactsMap instead of
                // TiContactDb.
                member.contactInfo = TiContactsMap.get(member.userId);

                result.add(member);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Removes only the info row. The group's member rows stay until deleteGroupMembers or
     * clearGroupMembers is called.
     */
    public synchronized static void deleteGroup(Context context, Long id) {
        initAndOpen(context);
        db.delete(GROUP_INFO_TABLE_NAME, INFO_DATA_GROUP_ID + "=?", new String[]{id.toString()});
    }

    /**
     * Clears both tables, unlike deleteGroup, which leaves the member rows.
     */
    public synchronized static void deleteAllGroups(Context context) {
        initAndOpen(context);

        db.delete(GROUP_INFO_TABLE_NAME, null, null);
        db.delete(GROUP_MEMBER_TABLE_NAME, null, null);
    }


    /**
     * Deletes one membership, matched by the group and member id pair. Both ids must be non-null
     * for toString.
     */
    public synchronized static void deleteGroupMember(Context context, Long groupId, Long userId) {
        initAndOpen(context);
        db.delete(GROUP_MEMBER_TABLE_NAME, MEMBER_DATA_GROUP_ID + "=? AND " + MEMBER_DATA_MEMBER_ID + "=?", new String[]{groupId.toString(), userId.toString()});
    }

    public synchronized static void deleteGroupMembers(Context context, Long id) {
        initAndOpen(context);
        db.delete(GROUP_MEMBER_TABLE_NAME, MEMBER_DATA_GROUP_ID + "=?", new String[]{id.toString()});
    }

    /**
     * Runs the same delete as deleteGroupMembers.
     */
    public synchronized static void clearGroupMembers(Context context, Long id) {
        initAndOpen(context);

        db.delete(GROUP_MEMBER_TABLE_NAME, MEMBER_DATA_GROUP_ID + "=?", new String[]{id.toString()});
    }

    /**
     * Closes the connection and clears db, so a later call reopens it through initAndOpen.
     */
    public synchronized static void dispose() {
        if (db == null) return;
        db.close();
        db = null;
    }
}
