/*
 * Wraps group operations as asynchronous GroupService requests. Every public method follows the
 * same sequence. It builds a TiRequest, attaches headers keyed by single bytes, sets an event code
 * from the constants below, wraps the request in a TiBroadcast and registers a TiBroadcastEvent
 * listener, then calls sendRequest last. Results reach the caller only through the TiCallback,
 * never as a return value. A failed or timed-out call delivers null for the group and member-list
 * methods and false for the Boolean ones. The class keeps no state, and each call builds its own
 * request and result holders.
 */
package com.brilerix.network;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

public class GroupProcessor {

    /**
     * Event codes passed to TiRequest.setEvent; all are written in decimal except
     * EVENT_CHANGE_GROUP_SETTING.
     */
    public static final int  EVENT_CREATE_GROUP = 1;
    public static final int  EVENT_GET_GROUP_LIST = 2;
    public static final int  EVENT_GET_GROUP_MEMBERS = 4;
    public static final int  EVENT_DELETE_GROUP = 15;
    public static final int  EVENT_SET_GROUP_MANAGER = 17;
    public static final int  EVENT_INVITE_GROUP_MEMBER = 32;
    public static final int  EVENT_KICK_GROUP_MEMBER = 33;
    public static final int  EVENT_SET_GROUP_INFO = 34;
    public static final int  EVENT_ACCEPT_GROUP = 48;
    public static final int  EVENT_GET_GROUP_MESSAGE = 64;
    public static final int  EVENT_QUIT_GROUP = 63;
    /**
     * 0x32 is hexadecimal, so this constant equals 50 and does not clash with
     * EVENT_INVITE_GROUP_MEMBER (32) or EVENT_SET_GROUP_INFO (34).
     */
    public static final int EVENT_CHANGE_GROUP_SETTING = 0x32;
    public static final int  EVENT_SET_GROUP_CLOUD_DRIVE = 31;


    /**
     * Sends the logged-in user's id under header 2, each other contact's id under header 9 and the
     * new group object under header 10. The callback receives that group with the id from the
     * reply, or null for a non-OK code or a timeout.
     */
    public static void createGroup(ArrayList<TiContactInfo> contactInfos, TiCallback<TiGroupInfo> callback){
        final TiRequest tiRequest  = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2 , LoginInfo.getInstance().userId);
        tiRequest.setEvent(EVENT_CREATE_GROUP);

        final TiGroupInfo myGroup = new TiGroupInfo();
        for (TiContactInfo contactInfo : contactInfos){
            // Keeps the logged-in user, already sent under header 2, out of the header 9 entries;
            // duplicates among the other contacts are not filtered.
            if (contactInfo.userId != LoginInfo.getInstance().userId) {
                tiRequest.addHeader((byte) 9, contactInfo.userId);
            }
        }
        // Only the name is set before sending, and it is the creator's display name followed by a
        // fixed suffix. The id stays unset until the OK reply arrives.
        myGroup.name = LoginInfo.getInstance().userInfo.getName() + "创建的群" ;
        tiRequest.addHeader(myGroup, (byte) 10);

        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    // The id is read as a long from header 7 of the OK response and written into
                    // the same TiGroupInfo that was sent. The callback therefore gets an object
                    // carrying only the default name and this id.
                    myGroup.id = response.getHeader((byte) 7).getLong();
                    callback.process(myGroup);
                } else {
                    callback.process(null);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Collects a group's member ids from a reply that may span several responses. The listener
     * accepts any number of Pending responses, and only the first non-Pending code decides what
     * the callback gets.
     */
    public static void getGroupMembers(long groupId, TiCallback<ArrayList<Long>> callback){
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2, groupId);
        tiRequest.setEvent(EVENT_GET_GROUP_MEMBERS);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        // Declared outside the listener so ids accumulate across successive Pending responses; a
        // new list is made for each call to getGroupMembers.
        final ArrayList<Long> list = new ArrayList<>();
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.Pending) {
                    // One Pending response may carry several header 9 entries, and each is read as
                    // a long. Example: a Pending with 5 and 8, then a Pending with 12, then OK
                    // delivers [5, 8, 12]. If an error code arrives instead of OK, the gathered
                    // ids are dropped and null is delivered.
                    for (TiHeader tiHeader : response.getHeaders((byte) 9)) list.add(tiHeader.getLong());
                } else if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(list);
                }else {
                    callback.process(null);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(null);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Delivers true only for an OK response code. Any other code and a timeout both give false, so
     * a caller cannot tell a refusal from no reply.
     */
    public static void deleteGroup(long groupId, TiCallback<Boolean> callback){
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2, groupId);
        tiRequest.setEvent(EVENT_DELETE_GROUP);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(false);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Sends the group under header 2 and the single target user under header 9, with the same
     * true/false mapping as deleteGroup.
     */
    public static void setGroupManager(long groupId, long userId, TiCallback<Boolean> callback){
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2, groupId);
        tiRequest.addHeader((byte) 9, userId);
        tiRequest.setEvent(EVENT_SET_GROUP_MANAGER);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(false);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * The size goes under header 11 as an int, while ids elsewhere are longs, and no range check
     * is made on it before sending.
     */
    public static void setGroupCloudDrive(long groupId, int size, final TiCallback<Boolean> callback){
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2, groupId);
        tiRequest.addHeader((byte) 11, size);
        tiRequest.setEvent(EVENT_SET_GROUP_CLOUD_DRIVE);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(false);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Only the group id is sent; unlike createGroup, no user id is added to the request.
     */
    public static void quitGroup(long groupId, TiCallback<Boolean> callback){
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2, groupId);
        tiRequest.setEvent(EVENT_QUIT_GROUP);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(false);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Adds every contact's id under header 9 without skipping the logged-in user or duplicates.
     * With an empty list, the request carries only the group id.
     */
    public static void inviteGroupMember(long groupId, ArrayList<TiContactInfo> contactInfos, TiCallback<Boolean> callback){
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2, groupId);
        tiRequest.setEvent(EVENT_INVITE_GROUP_MEMBER);
        for (TiContactInfo contactInfo : contactInfos){
            tiRequest.addHeader((byte) 9, contactInfo.userId);
        }
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(false);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * Uses the same header layout as inviteGroupMember, so the request differs from an invite only
     * in its event code.
     */
    public static void kickGroupMember(long groupId, ArrayList<TiContactInfo> contactInfos, TiCallback<Boolean> callback){
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2, groupId);
        tiRequest.setEvent(EVENT_KICK_GROUP_MEMBER);
        for (TiContactInfo contactInfo : contactInfos){
            tiRequest.addHeader((byte) 9, contactInfo.userId);
        }
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(false);
            }
        });
        tiBroadcast.sendRequest();
    }

    /**
     * The group is identified by groupInfo.id, for example the id createGroup wrote into the
     * object it returned. The whole object also travels under header 10, as in createGroup.
     */
    public static void setGroupInfo(TiGroupInfo groupInfo, TiCallback<Boolean> callback){
        final TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
        tiRequest.addHeader((byte) 2, groupInfo.id);
        tiRequest.addHeader(groupInfo, (byte) 10);
        tiRequest.setEvent(EVENT_SET_GROUP_INFO);
        TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }
            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(false);
            }
        });
        tiBroadcast.sendRequest();

    }
}
