/*
 * Sends group requests over a connection, turns their replies into callback results, and builds
 * display text for group change notices. Each request method builds a group-service request with
 * the group id in header 2, attaches an anonymous handler and sends it. The handler ends by
 * calling the callback with a result, or with null or false on failure or timeout. Some handlers
 * also write to the local group and contact stores before calling back. createBodyFromGroupNotify
 * works on an incoming notice instead: it resolves who made the change from local data and picks a
 * text by event number.
 */
package com.brilerix.im.network;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.network.GroupProcessor;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupWorker {
    /**
     * Asks for one member of a group. On success the member is written to the group store under
     * the group id the server echoes in header 2, and its contact info is written to the contact
     * store. The callback then gets the member.
     */
    public static void getGroupMember(TiConnection connection, final long groupId, long userId, final TiCallback<TiGroupMember> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader((byte) 2, groupId);
        request.addHeader((byte) 9, userId);
        request.setEvent(4);

        TiTransaction transaction = connection.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                TiHeader headerMember = response.getHeader((byte) 10);
                if (headerMember != null) {
                    // Header 2 must be present whenever header 10 is; the stored group id comes
                    // from the reply, not from the groupId argument.
                    Long groupid = response.getHeader((byte) 2).getLong();

                    TiGroupMember groupMember = TiObjectConverter.getObject(TiGroupMember.class, headerMember.getValue());
                    // A header that fails to convert yields null here, and the callback gets null,
                    // just as for a missing header.
                    if (groupMember != null) {
                        TiContactInfo ci = groupMember.contactInfo;

                        TiGroupDb.replaceGroupMember(BrilerixApplication.getInstance(), groupid, groupMember);

                        TiContactDb.updateContact(ci, null);
                        callback.process(groupMember);
                    } else {
                        callback.process(null);
                    }
                } else {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiTransaction transaction) {
                callback.process(null);
            }
        });
        transaction.sendRequest();
    }

    /**
     * Fetches the full member list, which the server streams as several Pending replies followed
     * by a final OK on the same transaction.
     */
    public static void getGroupMembers(TiConnection connection, final long groupId, final TiCallback<ArrayList<TiGroupMember>> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader((byte) 2, groupId);
        request.setEvent(3);

        TiTransaction transaction = connection.createTransaction(request);
        // Holds the members gathered across all Pending replies of this one transaction; the list
        // lives only as long as this call's handler.
        final ArrayList<TiGroupMember> members = new ArrayList<TiGroupMember>();
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.Pending) {
                    List<TiHeader> headers = response.getHeaders((byte) 10);
                    // Each Pending reply may carry several header-10 entries, one member each.
                    // Entries that fail to convert are skipped, so with three headers and one bad
                    // one, two members are added.
                    for (TiHeader header : headers) {
                        TiGroupMember groupMember = TiObjectConverter.getObject(TiGroupMember.class, header.getValue());
                        if (groupMember != null) {
                            members.add(groupMember);
                        }
                    }
                } else if (response.getResponseCode() == TiResponseCode.OK) {
                    // The stored list is replaced only once the OK arrives. Clearing first and
                    // then inserting keeps members from earlier fetches from lingering. If a
                    // timeout or an error code ends the stream, the store is left untouched and
                    // the callback gets null.
                    TiGroupDb.clearGroupMembers(BrilerixApplication.getInstance(), groupId);
                    TiGroupDb.insertGroupMembers(BrilerixApplication.getInstance(), groupId, members);
                    callback.process(members);
                } else {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiTransaction transaction) {
                callback.process(null);
            }
        });
        transaction.sendRequest();
    }

    /**
     * Sends the whole group info object as header 10 and reports only whether the server answered
     * OK; unlike setGroupSetting, nothing is written to the local store here.
     */
    public static void setGroupInfo(TiConnection connection, final TiGroupInfo groupInfo, final TiCallback<Boolean> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader((byte) 2, groupInfo.id);
        request.addHeader(groupInfo, (byte) 10);
        request.setEvent(GroupProcessor.EVENT_SET_GROUP_INFO);

        TiTransaction transaction = connection.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }

            @Override
            public void timeOut(TiTransaction transaction) {
                callback.process(false);
            }
        });
        transaction.sendRequest();
    }

    /**
     * Sends just the settings value of the group info. The full object is saved locally only after
     * an OK, so a rejected or timed-out change leaves the stored settings as they were.
     */
    public static void setGroupSetting(TiConnection connection, final TiGroupInfo groupInfo, final TiCallback<Boolean> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader((byte) 2, groupInfo.id);
        request.addHeader((byte) 9, groupInfo.settings);
        request.setEvent(GroupProcessor.EVENT_CHANGE_GROUP_SETTING);

        TiTransaction transaction = connection.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    TiGroupDb.replaceGroupInfo(BrilerixApplication.getInstance(), groupInfo);
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }

            @Override
            public void timeOut(TiTransaction transaction) {
                callback.process(false);
            }
        });
        transaction.sendRequest();
    }

    /**
     * Joins a group. Success depends only on the reply carrying header 10 with the group info,
     * which is then saved locally; the reply code is not checked.
     */
    public static void acceptGroup(TiConnection connection, long groupId, final TiCallback<Boolean> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader((byte) 2, groupId);
        request.setEvent(GroupProcessor.EVENT_ACCEPT_GROUP);
        TiTransaction transaction = connection.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                TiHeader headerInfo = response.getHeader((byte) 10);
                if (headerInfo == null) {
                    callback.process(false);
                    return;
                }
                final TiGroupInfo groupInfo = TiObjectConverter.getObject(TiGroupInfo.class, headerInfo.getValue());

                TiGroupDb.replaceGroupInfo(BrilerixApplication.getInstance(), groupInfo);
                callback.process(true);
            }

            @Override
            public void timeOut(TiTransaction transaction) {
                callback.process(false);
            }
        });

        transaction.sendRequest();
    }

    /**
     * Builds the readable line shown for a group change notice. Header 3 holds the id of the
     * member who made the change, and header 1 is passed with it to the member lookup; both
     * headers must be present. Header 10, if any, holds the changed object or member. Event 1 also
     * saves the new group info, and events not listed below give an empty string.
     */
    public static String createBodyFromGroupNotify(TiRequest req) {
        byte[] object = null;
        String modifier = null;
        String target = null;
        TiGroupMember tiGroupMember = null;
        TiHeader header = req.getHeader((byte) 10);
        if (header != null) {
            object = req.getHeader((byte) 10).getValue();
        } else {
            object = null;
        }
        long modifierId = req.getHeader((byte) 3).getLong();
        // The modifier's name is resolved from the stored group member first, then from the stored
        // contact; a contact that is found replaces the member's contact info.
        tiGroupMember = TiGroupDb.getGroupMember(BrilerixApplication.getInstance(),req.getHeader((byte) 1).getLong(), modifierId);
        TiContactInfo ci = TiContactDb.getContact(modifierId);
        // If neither is stored, an empty member is made whose nickname is the id as text, e.g.
        // modifier 1007 shows as "1007". If only the contact is found, the new member carries that
        // contact alone.
        if (tiGroupMember == null) {
            tiGroupMember = new TiGroupMember();
            if (ci == null) {
                tiGroupMember.nickName = String.valueOf(modifierId);
            }
        }
        if (ci != null) {
            tiGroupMember.contactInfo = ci;
        }
        modifier = tiGroupMember.getNickName();
        String body = "";
        switch (req.getEvent()) {
            case 1: {
                TiGroupInfo groupInfo = TiObjectConverter.getObject(TiGroupInfo.class, object);
                TiGroupDb.replaceGroupInfo(BrilerixApplication.getInstance(), groupInfo);
                // The current user sees a first-person text; everyone else sees a text naming the
                // modifier.
                if (modifierId == LoginInfo.getInstance().userId) {
                    body = BrilerixApplication.getInstance().getString(R.string.mark_self_modify_groupinfo);
                } else {
                    body = BrilerixApplication.getInstance().getString(R.string.mark_someone_modify_groupinfo, modifier);
                }
            }
            break;
            case 2:
                // Events 2 to 4 each name one member from header 10; a missing or unreadable
                // member becomes an empty member rather than failing.
                TiGroupMember member = TiObjectConverter.getObject(TiGroupMember.class, object);
                if (member == null) {
                    member = new TiGroupMember();
                }
                body = modifier + "将群聊创建者权限转让给了" + member.getNickName();
                break;
            case 3:
                TiGroupMember member1 = TiObjectConverter.getObject(TiGroupMember.class, object);
                if (member1 == null) {
                    member1 = new TiGroupMember();
                }
                body = modifier + "授予了" + member1.getNickName() + "群聊管理权限";
                break;
            case 4:
                TiGroupMember member2 = TiObjectConverter.getObject(TiGroupMember.class, object);
                if (member2 == null) {
                    member2 = new TiGroupMember();
                }
                body = modifier + "取消了" + member2.getNickName() + "群聊管理权限";
                break;
            case 17:
                // Events 17 and 18 need no payload; the text is built from the modifier name
                // alone.
                body = modifier + "将你移出了群组";
                break;
            case 18:
                body = modifier + "解散了这个群组";
                break;
            case 5: {
                // Added members come one per header-10 entry, and stored contact info replaces
                // each member's own. Names are joined with a comma and a space, e.g. names A and B
                // give "A, B". Unreadable entries are skipped.
                Iterator<TiHeader> headers = req.getHeaders((byte) 10).iterator();
                while (headers.hasNext()) {
                    TiHeader tiHeader = headers.next();
                    TiGroupMember temp = TiObjectConverter.getObject(TiGroupMember.class, tiHeader.getValue());
                    if (temp == null) {
                        continue;
                    }
                    TiContactInfo tmpci = TiContactDb.getContact(temp.userId);
                    if (tmpci != null) {
                        temp.contactInfo = tmpci;
                    }
                    if (body.length() > 0) {
                        body += ", " + temp.getNickName();
                    } else {
                        body = temp.getNickName();
                    }
                }
                if (modifierId == LoginInfo.getInstance().userId) {
                    body = BrilerixApplication.getInstance().getString(R.string.mark_self_add_someone, body);
                } else {
                    body =BrilerixApplication.getInstance().getString(R.string.mark_someone_add_someone, modifier, body);
                }
            }
            break;
            case 6: {
                Iterator<TiHeader> headers = req.getHeaders((byte) 10).iterator();
                // Marks the case where the modifier is among the removed members, which is shown
                // as leaving the group.
                boolean isSelf = false;
                while (headers.hasNext()) {
                    TiHeader tiHeader = headers.next();
                    TiGroupMember temp = TiObjectConverter.getObject(TiGroupMember.class, tiHeader.getValue());
                    if (temp == null) {
                        continue;
                    }
                    TiContactInfo tmpci = TiContactDb.getContact(temp.userId);
                    if (tmpci != null) {
                        temp.contactInfo = tmpci;
                    }
                    // The modifier removing himself means he left the group
                    if (temp.userId == modifierId) {
                        isSelf = true;
                        body = BrilerixApplication.getInstance().getString(R.string.mark_someone_quit_group, temp.getNickName());
                        // Leaving the loop here drops any names collected before it: the leave
                        // text replaces them, and the remove texts below are skipped.
                        break;
                    } else {
                        if (body.length() > 0) {
                            body = body + ", " + temp.getNickName();
                        } else {
                            body = temp.getNickName();
                        }
                    }
                }
                if (!isSelf) {
                    if (modifierId == LoginInfo.getInstance().userId) {
                        body = BrilerixApplication.getInstance().getString(R.string.mark_self_remove_someone, body);
                    } else {
                        body = BrilerixApplication.getInstance().getString(R.string.mark_someone_remove_someone, modifier, body);
                    }
                }
            }
            break;
            case 7: {
                TiGroupMember member3 = TiObjectConverter.getObject(TiGroupMember.class, object);
                if (member3 == null) {
                    // With no readable member, event 7 returns an empty string at once.
                    return "";
                }
                TiContactInfo tmpci = TiContactDb.getContact(member3.userId);
                if (tmpci != null) {
                    member3.contactInfo = tmpci;
                }
                String subject = modifier;
                // When the edited card belongs to the modifier, a fixed word stands in for the
                // target name instead of the member's nickname.
                target = member3.userId == modifierId ? "自己" : member3.getNickName();
                body = subject + "修改了" + target+ "的群聊名片";
            }
            break;
            case 16:
                // Event 16 reads no payload and only names the modifier.
                body = BrilerixApplication.getInstance().getString(R.string.mark_someone_add_self, modifier);
                break;
        }
        return body;
    }
}
