/*
 * Handles group-related broadcast requests from the local messenger client, picking a handler by
 * the request's event code after checking that the user is logged in. Most handlers follow the
 * same path: check for a connection, copy the request's method and headers into a new TiRequest,
 * send it as a transaction, then pass the server's response code back through the broadcast. On
 * success, some handlers also update the local group database through TiGroupDb. The member-list
 * and group-info handlers instead go through GroupWorker callbacks. A missing connection or a
 * transaction timeout is answered with status -3.
 */
package com.brilerix.im.processor;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.network.GroupWorker;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.im.service.tibroadcast.TiProcessCommonTransaction;
import com.brilerix.network.GroupProcessor;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class TiBroadcastProcessGroupService implements TiBroadcastProcessEvent {
    /**
     * Created eagerly when the class loads and handed out by getInstance typed as the interface,
     * so every caller shares this single dispatcher.
     */
    private static TiBroadcastProcessEvent instance = new TiBroadcastProcessGroupService();
    public static TiProcessCommonTransaction defaultProcess = new TiProcessCommonTransaction();

    public static TiBroadcastProcessEvent getInstance() {
        return instance;
    }

    @Override
    public void process(final TiBroadcast broadcast) {
        // The login check comes before dispatch, so no handler runs and no server request is made
        // while logged out; the broadcast gets status -4 at once.
        if (!TiMessenger.isLogin()) {
            broadcast.sendResponse((byte) -4);
            return;
        }

        // Event codes not listed below fall to the default branch, and that broadcast never gets
        // any response.
        switch (broadcast.getRequest().getEvent()) {
            case GroupProcessor.EVENT_CREATE_GROUP:
                createGroup(broadcast);
                break;
            case GroupProcessor.EVENT_DELETE_GROUP:
                deleteGroup(broadcast);
                break;
            case GroupProcessor.EVENT_GET_GROUP_MEMBERS:
                getGroupMembers(broadcast);
                break;
            case GroupProcessor.EVENT_SET_GROUP_MANAGER:
                setGroupManager(broadcast);
                break;
            case GroupProcessor.EVENT_SET_GROUP_CLOUD_DRIVE:
                setGroupCloudDrive(broadcast);
                break;
            case GroupProcessor.EVENT_QUIT_GROUP:
                quitGroup(broadcast);
                break;
            case GroupProcessor.EVENT_INVITE_GROUP_MEMBER:
                inviteGroupMember(broadcast);
                break;
            case GroupProcessor.EVENT_KICK_GROUP_MEMBER:
                kickGroupMember(broadcast);
                break;
            case GroupProcessor.EVENT_SET_GROUP_INFO:
                setGroupInfo(broadcast);
                break;
            default:
                break;
        }
    }

    /**
     * 그룹단체방을 창조한다.
     *
     * @param broadcast broadcast
     */
    private void createGroup(final TiBroadcast broadcast) {
        // The connection is read once into a local and reused for the transaction, so the null
        // check and the use see the same object.
        final TiConnection connection = TiMessenger.getConnection();
        if(connection == null) {
            broadcast.sendResponse((byte) -3);
            return;
        }

        // Only the method and the headers of the incoming request are carried into the server
        // request; nothing else is copied.
        TiRequest request = new TiRequest(broadcast.getRequest().getMethod());
        request.addHeaders(broadcast.getRequest().getHeaders());

        TiTransaction transaction = connection.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                // A timeout is reported with the same -3 status as a missing connection, so the
                // caller cannot tell the two apart.
                broadcast.sendResponse((byte) -3);
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse response) {
                // The response is built first so that a header can be added to it before sending;
                // its code mirrors the server's code.
                broadcast.buildResponse(response.getResponseCode());
                if(response.getResponseCode() == TiResponseCode.OK) {
                    // Server header type 10 holds a serialized TiGroupInfo, which is rebuilt as an
                    // object and stored locally with replace semantics. Its id is then returned to
                    // the caller as header type 7.
                    TiGroupInfo groupInfo = TiObjectConverter.getObject(TiGroupInfo.class, response.getHeader((byte) 10).getValue());

                    TiGroupDb.replaceGroupInfo(BrilerixApplication.getInstance(), groupInfo);
                    broadcast.getResponse().addHeader((byte) 7, groupInfo.id);
                }

                // Sent for every server code, including failures, so the caller always gets a
                // reply carrying the server's code.
                broadcast.sendResponse();
            }
        });

        transaction.sendRequest();
    }

    private void getGroupMembers(final TiBroadcast trans) {
        // The group id is read from request header type 2 before the connection check, so that
        // header must be present even when offline.
        long groupId = trans.getRequest().getHeader((byte) 2).getLong();

        TiConnection connection = TiMessenger.getConnection();
        if(connection == null) {
            trans.sendResponse((byte) -3);
            return;
        }

        // GroupWorker fetches the member list asynchronously; the callback below answers the
        // broadcast once the list arrives.
        GroupWorker.getGroupMembers(connection, groupId, new TiCallback<ArrayList<TiGroupMember>>() {
            @Override
            public void process(ArrayList<TiGroupMember> result) {
                // A null or empty list is answered with -3 rather than with OK and no members.
                if(result != null && result.size() > 0) {
                    // member ids are sent in batches of 20, followed by a final response
                    int cnt = 0;
                    TiResponse response = trans.buildResponse(TiResponseCode.Pending);
                    for (TiGroupMember groupMember : result) {
                        response.addHeader((byte) 9, groupMember.userId);

                        // Example: 45 members give Pending responses with 20, 20 and then 5 ids,
                        // followed by OK. With 40 members the counter is 0 after the second batch,
                        // so only two Pending responses are sent before OK.
                        if (++cnt >= 20) {
                            trans.sendResponse(response);
                            response = trans.buildResponse(TiResponseCode.Pending);
                            cnt = 0;
                        }
                    }

                    if (cnt > 0) {
                        trans.sendResponse(response);
                    }

                    // The closing OK response carries no member headers and tells the caller that
                    // the stream of Pending batches has ended.
                    response = trans.buildResponse(TiResponseCode.OK);
                    trans.sendResponse(response);
                } else {
                    trans.sendResponse((byte) -3);
                }
            }
        });
    }

    /**
     * 그룹단체방을 해산시킨다.
     *
     * @param trans trans
     */
    private void deleteGroup(final TiBroadcast trans) {
        // getConnection is called separately for the check and for creating the transaction.
        if(TiMessenger.getConnection() == null) {
            trans.sendResponse((byte) -3);
            return;
        }

        TiRequest request2 = new TiRequest(trans.getRequest().getMethod());
        request2.addHeaders(trans.getRequest().getHeaders());

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request2);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                trans.sendResponse((byte) -3);
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse response) {
                // On OK, the group id is taken from the server's response header type 2, not from
                // the request. Both the group row and all of its member rows are removed locally.
                if(response.getResponseCode() == TiResponseCode.OK) {
                    long groupId = response.getHeader((byte) 2).getLong();

                    TiGroupDb.deleteGroup(BrilerixApplication.getInstance(), groupId);
                    TiGroupDb.deleteGroupMembers(BrilerixApplication.getInstance(), groupId);
                }

                // Only the response code is relayed; no response headers reach the caller.
                trans.sendResponse(response.getResponseCode());
            }
        });

        transaction.sendRequest();
    }

    /**
     * 그룹단체방의 관리자 시키기, 관리자 해임시키기, 관리자양보하기를 진행한다.
     *
     * @param trans trans
     */
    private void setGroupManager(final TiBroadcast trans) {
        if(TiMessenger.getConnection() == null) {
            trans.sendResponse((byte) -3);
            return;
        }

        TiRequest request2 = new TiRequest(trans.getRequest().getMethod());
        request2.addHeaders(trans.getRequest().getHeaders());

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request2);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                trans.sendResponse((byte) -3);
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse response) {
                // A pure relay of the server's code; no local data is changed for manager changes.
                trans.sendResponse(response.getResponseCode());
            }
        });

        transaction.sendRequest();
    }

    /**
     * 단체방의 클라우드열기방침을 설정한다.
     *
     * @param trans trans
     */
    private void setGroupCloudDrive(final TiBroadcast trans) {
        if(TiMessenger.getConnection() == null) {
            trans.sendResponse((byte) -3);
            return;
        }

        TiRequest request2 = new TiRequest(trans.getRequest().getMethod());
        request2.addHeaders(trans.getRequest().getHeaders());

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request2);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                trans.sendResponse((byte) -3);
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse response) {
                // A pure relay as well; the cloud-drive setting is not stored locally here.
                trans.sendResponse(response.getResponseCode());
            }
        });

        transaction.sendRequest();
    }

    /**
     * 단체방에서 퇴출한다.  (멤버가 퇴출을 요청)
     *
     * @param trans trans
     */
    private void quitGroup(final TiBroadcast trans) {
        if(TiMessenger.getConnection() == null) {
            trans.sendResponse((byte) -3);
            return;
        }

        TiRequest request2 = new TiRequest(trans.getRequest().getMethod());
        request2.addHeaders(trans.getRequest().getHeaders());

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request2);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                trans.sendResponse((byte) -3);
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse response) {
                // Leaving a group clears the same local data as deleting it: the group row and all
                // of its member rows, keyed by the server's header type 2.
                if(response.getResponseCode() == TiResponseCode.OK) {
                    long groupId = response.getHeader((byte) 2).getLong();

                    TiGroupDb.deleteGroup(BrilerixApplication.getInstance(), groupId);
                    TiGroupDb.deleteGroupMembers(BrilerixApplication.getInstance(), groupId);
                }
                trans.sendResponse(response.getResponseCode());
            }
        });

        transaction.sendRequest();
    }

    /**
     * 단체방에 멤버를 초청한다.
     *
     * @param trans trans
     */
    private void inviteGroupMember(final TiBroadcast trans) {
        if(TiMessenger.getConnection() == null) {
            trans.sendResponse((byte) -3);
            return;
        }

        TiRequest request2 = new TiRequest(trans.getRequest().getMethod());
        request2.addHeaders(trans.getRequest().getHeaders());

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request2);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                trans.sendResponse((byte) -3);
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse response) {
                // Invited members are not added locally; only the server's code is passed back.
                TiResponse resp = trans.buildResponse(response.getResponseCode());
                trans.sendResponse(resp);
            }
        });

        transaction.sendRequest();
    }

    /**
     * 멤버를 퇴출시킨다.  (관리자가 퇴출시킴)
     *
     * @param trans trans
     */
    private void kickGroupMember(final TiBroadcast trans) {
        if(TiMessenger.getConnection() == null) {
            trans.sendResponse((byte) -3);
            return;
        }

        TiRequest request2 = new TiRequest(trans.getRequest().getMethod());
        request2.addHeaders(trans.getRequest().getHeaders());

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request2);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                trans.sendResponse((byte) -3);
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse response) {
                if(response.getResponseCode() == TiResponseCode.OK) {
                    // On OK, the group id comes from request header type 2, and each request
                    // header of type 9 is a user id removed from that group one at a time. Nothing
                    // is removed on any other code.
                    long groupId = trans.getRequest().getHeader((byte) 2).getLong();
                    for (TiHeader member : trans.getRequest().getHeaders((byte) 9)) {
                        long userId = member.getLong();
                        TiGroupDb.deleteGroupMember(BrilerixApplication.getInstance(), groupId, userId);
                    }
                }
                TiResponse resp = trans.buildResponse(response.getResponseCode());
                trans.sendResponse(resp);
            }
        });

        transaction.sendRequest();
    }

    /**
     * 그룹단체방의 정보를 설정한다.
     *
     * @param trans trans
     */
    private void setGroupInfo(final TiBroadcast trans) {
        if(TiMessenger.getConnection() == null) {
            trans.sendResponse((byte) -3);
            return;
        }

        // The request's header type 10 is parsed into a TiGroupInfo and passed to GroupWorker,
        // which reports the outcome as a Boolean.
        TiGroupInfo groupInfo = TiObjectConverter.getObject(TiGroupInfo.class, trans.getRequest().getHeader((byte) 10).getValue());
        GroupWorker.setGroupInfo(TiMessenger.getConnection(), groupInfo, new TiCallback<Boolean>() {
            @Override
            public void process(Boolean result) {
                // On true, a fresh object is parsed again from request header type 10 and stored.
                // The stored info is therefore what the caller sent, and the caller then gets OK.
                if(result) {
                    TiGroupInfo groupInfo = TiObjectConverter.getObject(TiGroupInfo.class, trans.getRequest().getHeader((byte) 10).getValue());
                    TiGroupDb.replaceGroupInfo(BrilerixApplication.getInstance(), groupInfo);
                    trans.sendResponse(TiResponseCode.OK);
                } else {
                    trans.sendResponse((byte) -3);
                }
            }
        });
    }
}
