/*
 * Handles each transaction the server opens on the messenger connection. transactionCreated
 * branches on the request method, stores incoming chat, group and mail data through the Ti*Db
 * classes, updates login and contact records, and answers with a response code; disconnected
 * reports the loss and reconnects. Headers are read by numeric type: in the shown branches 1 holds
 * the peer or group id, 3 a user or mail id, 7 content, 8 and 9 the sent and received times, 10 a
 * serialized object and 11 the data type. The Service and GroupMessage branches answer OK from a
 * finally block, so a storage failure there is only printed.
 */
package com.brilerix.im.network;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.model.TiMailData;
import com.brilerix.models.TiMailInfo;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class TiMessengerEvent implements TiTransactionReceived {
    /**
     * Shared instance; the class keeps no per-connection state, so the same object can serve any
     * connection.
     */
    public static TiMessengerEvent Instance = new TiMessengerEvent();

    @Override
    public void transactionCreated(TiConnection conn, TiTransaction trans) {
        TiRequest request = trans.getRequest();
        // Header 1 is read once here for the GroupMessage branch, where it is the group id; it is
        // null when the header is absent, and only that branch dereferences it.
        TiHeader fromId = request.getHeader((byte) 1);
        switch (request.getMethod()) {
            case TiRequestMethod.Service:
                try {
                    // Defaults keep a missing data type at 0 and a missing received time at -1,
                    // but header 8 is read without a default, so a request lacking it throws
                    // before anything is stored, and the finally block still answers OK.
                    int dataType = request.getHeader((byte) 11, 0);
                    byte[] content = request.getHeader((byte) 7, (byte[]) null);
                    long timeSent = request.getHeader((byte) 8).getLong();
                    long timeReceived = request.getHeader((byte) 9, -1L);
                    long peerId = request.getHeader((byte) 1, 0L);
                    // Data type 9 marks a mail notice: besides the chat row below, a mail-list row
                    // is added from the serialized mail info in header 10 and the sender address
                    // in header 13, marked as received (type 2, folder 2) with the download,
                    // unread and star flags at 0.
                    if (dataType == 9) {
                        // mail messages are also stored in the mail list
                        TiMailInfo mailInfo = TiObjectConverter.getObject(TiMailInfo.class, request.getHeader((byte) 10).getValue());
                        mailInfo.fromMailAddress.mailAddress = request.getHeader((byte) 13, "");
                        TiMailData mailData = new TiMailData();
                        mailData.mailId = request.getHeader((byte) 3, -1L);
                        mailData.mailInfo = mailInfo;
                        mailData.download = 0;
                        mailData.unRead = 0;
                        mailData.starTarget = 0;
                        mailData.type = 2;
                        mailData.dirId = 2;
                        mailData.fromId = peerId;
                        TiMailListDb.insert(mailData);
                    }
                    // Header 2 decides the direction: a request carrying it is stored as a message
                    // this user sent, otherwise as one received from peerId; the second id is 0
                    // here, where the group branch passes the sending user.
                    if (request.getHeader((byte) 2) == null) {
                        TiChatMessageDb.insertRecv(peerId, 0L, dataType, content, request, timeSent, timeReceived);
                    } else {
                        TiChatMessageDb.insertSent(peerId, 0L, dataType, content, request, timeSent, timeReceived);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs on success and on any exception, so this transaction is answered OK in
                    // every case.
                    trans.sendResponse(TiResponseCode.OK);
                }
                return;
            case TiRequestMethod.Message:
                // no response is sent for this method
                return;
            case TiRequestMethod.GroupMessage:
                try {
                    // A group message for a group not in the local database is refused with code
                    // -3 before any other header is parsed.
                    if (TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), fromId.getLong()).isNull) {
                        trans.sendResponse((byte) -3);
                        return;
                    }
                    // Headers 3, 8 and 9 are required here and a missing one throws, so the
                    // message is dropped; a missing data type or content falls back to 0 or null
                    // instead.
                    long fromUserId = request.getHeader((byte) 3).getLong();
                    int dataType = 0;
                    if (request.getHeader((byte) 11) != null) {
                        dataType = request.getHeader((byte) 11).getInt();
                    }
                    byte[] content = null;
                    if (request.getHeader((byte) 7) != null) {
                        content = request.getHeader((byte) 7).getValue();
                    }
                    long timeSent = request.getHeader((byte) 8).getLong();
                    long timeReceived = request.getHeader((byte) 9).getLong();
                    // A group message whose sender is the logged-in user is rebuilt to look like
                    // an outgoing request: the group id moves from header 1 into header 2, which
                    // marks a sent message as in the Service branch, and headers 1, 2 and 3 of the
                    // original are left out so only that new header 2 remains.
                    if (fromUserId == LoginInfo.getInstance().userId) {
                        TiRequest msg = new TiRequest(request.getMethod());
                        msg.addHeader((byte) 2, request.getHeader((byte) 1).getValue());
                        for (TiHeader header : request.getHeaders()) {
                            byte type = header.getType();
                            if (type != 1 &&
                                    type != 2 &&
                                    type != 3) {
                                msg.addHeader(header);
                            }
                            msg.setBody(request.getBody());
                        }
                        TiChatMessageDb.insertSent(fromId.getLong(), fromUserId, dataType, content, msg, timeSent, timeReceived);
                    } else {
                        // Messages from other members are stored under the group id with the
                        // sender's user id, keeping the request as received.
                        TiChatMessageDb.insertRecv(fromId.getLong(), fromUserId, dataType, content, request, timeSent, timeReceived);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    //ignore all failure
                    trans.sendResponse(TiResponseCode.OK);
                }
                return;
            case TiRequestMethod.Register:
                // Event 3 forces this client offline and leaves the transaction unanswered; any
                // other registration event is simply acknowledged.
                if (request.getEvent() == 3) {
                    TiMessenger.getInstance().kickOffline();
                } else
                    trans.sendResponse(TiResponseCode.OK);
                return;
            case TiRequestMethod.Notify:
                switch (request.getEvent()) {
                    // Event 1 carries a changed contact in header 10; if it is the logged-in
                    // user's own record, the stored login info is replaced and saved before the
                    // contact table is updated. Without header 10 nothing is stored and no
                    // response is sent.
                    case 1:
                        if (request.getHeader((byte) 10) != null) {
                            TiContactInfo contactInfo = TiObjectConverter.getObject(TiContactInfo.class, request.getHeader((byte) 10).getValue());
                            if (contactInfo.userId == LoginInfo.getInstance().userId) {
                                LoginInfo.getInstance().userInfo = contactInfo;
                                LoginInfo.saveInstance();
                            }
                            TiContactDb.updateContact(contactInfo, null);
                            trans.sendResponse(TiResponseCode.OK);
                        }
                        break;
                    default:
                        trans.sendResponse(TiResponseCode.OK);
                }
                return;
            case TiRequestMethod.Data:
                // Data and Mail requests are handed over together with the transaction; no
                // response is sent in this method for them.
                TiMessageEventProcessor.processData(trans, request);
                return;
            case TiRequestMethod.Mail:
                TiMessageEventProcessor.processMail(trans, request);
                return;
            case TiRequestMethod.GroupNotify:
                // A missing or negative group id is acknowledged and otherwise ignored.
                final long groupId = request.getHeader((byte) 1, (long) -1);
                if (groupId < 0) {
                    trans.sendResponse(TiResponseCode.OK);
                    return;
                }
                long userId = request.getHeader((byte) 3, (long) -1);
                // The body is replaced with text built from the notice before any event branch
                // runs, so the chat row stored at the end carries that text.
                String newMessage = GroupWorker.createBodyFromGroupNotify(request);
                request.setBody(newMessage);
                switch (request.getEvent()) {
                    // Event 16: the member list is requested over the connection first; only if it
                    // arrives is the group accepted, and OK goes out only when accepting returns
                    // true, while a null list is answered with -3. Both steps answer through
                    // callbacks, so this branch returns at once without a response.
                    case 16:
                        GroupWorker.getGroupMembers(trans.getConnection(), groupId, new TiCallback<ArrayList<TiGroupMember>>() {
                            @Override
                            public void process(ArrayList<TiGroupMember> tiGroupMembers) {
                                if (tiGroupMembers != null) {
                                    GroupWorker.acceptGroup(trans.getConnection(), groupId, new TiCallback<Boolean>() {
                                        @Override
                                        public void process(Boolean aBoolean) {
                                            if (aBoolean) {
                                                trans.sendResponse(TiResponseCode.OK);
                                            }
                                        }
                                    });
                                } else {
                                    trans.sendResponse((byte) -3);
                                }
                            }
                        });
                        return;
                    // Event 5 adds the members serialized in the header-10 entries, skipping any
                    // that fail to convert; the group must already exist locally or -3 is sent.
                    case 5:
                        if (TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), groupId).isNull) {
                            trans.sendResponse((byte) -3);
                            return;
                        }
                        ArrayList<TiGroupMember> groupMembers = new ArrayList<TiGroupMember>();
                        for (TiHeader groupMemberHeader :
                                request.getHeaders((byte) 10)) {
                            TiGroupMember groupMember = TiObjectConverter.getObject(TiGroupMember.class, groupMemberHeader.getValue());
                            if (groupMember != null) groupMembers.add(groupMember);
                        }
                        TiGroupDb.insertGroupMembers(BrilerixApplication.getInstance(), groupId, groupMembers);
                        break;
                    // Event 6 removes each listed member by user id, with the same local-group
                    // check as event 5.
                    case 6:
                        if (TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), groupId).isNull) {
                            trans.sendResponse((byte) -3);
                            return;
                        }
                        for (TiHeader groupMemberHeader :
                                request.getHeaders((byte) 10)) {
                            TiGroupMember groupMember = TiObjectConverter.getObject(TiGroupMember.class, groupMemberHeader.getValue());
                            if (groupMember != null)
                                TiGroupDb.deleteGroupMember(BrilerixApplication.getInstance(), groupId, groupMember.userId);
                        }
                        break;
                    // Events 17 and 18 drop the group, its members and its chat-list entry, then
                    // answer OK without storing the notice as a message.
                    case 17:
                    case 18:
                        TiGroupDb.deleteGroup(BrilerixApplication.getInstance(), groupId);
                        TiGroupDb.deleteGroupMembers(BrilerixApplication.getInstance(), groupId);
                        TiChatListModel chatListModel = TiChatListDb.getChatListModel(groupId, true);
                        if (chatListModel != null) {
                            TiChatListDb.delete(chatListModel);
                        }
                        trans.sendResponse(TiResponseCode.OK);
                        return;
                }
                // Events 5, 6 and any other unhandled event end here and are stored as a received
                // group message with data type 0; header 7 is required, a missing sent time
                // becomes the current time and a missing received time 0.
                TiChatMessageDb.insertRecv(groupId, userId, 0,
                        request.getHeader((byte) 7).getValue(), request,
                        request.getHeader((byte) 8, System.currentTimeMillis()),
                        request.getHeader((byte) 9, (long) 0));
                trans.sendResponse(TiResponseCode.OK);
                return;
        }
        // Methods not matched above are acknowledged without further action.
        trans.sendResponse(TiResponseCode.OK);
    }

    @Override
    public void disconnected(TiConnection connection) {
        // Listeners are told of the loss before a new connection is attempted.
        TiMessenger.getInstance().broadcastDisconnected();
        TiMessenger.getInstance().connect();
    }

    public static final int GET_CONTACT_LIST = 0x0010;
}
