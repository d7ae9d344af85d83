/*
 * Sends outgoing chat messages. Each message is first recorded locally, the broadcast is
 * acknowledged OK at once, and then the message is delivered over the messenger connection.
 * Depending on the message type and headers, local files are first uploaded through
 * TiCloudFileUploadManager, and the returned cloud file info is attached as header type 10 before
 * sending. sendMessage trims the request and registers this singleton as the transaction handler,
 * so responseReceived and timeOut reread the message's ids from the sent request to update the
 * stored row. The stored status goes to 4 when offline or on timeout, to 3 on an upload or server
 * failure, and to 2 on success.
 */
package com.brilerix.im.processor;

import android.media.ThumbnailUtils;

import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiBitmapConverter;

import java.io.IOException;

public class TiBroadcastProcessMessage implements TiBroadcastProcessEvent, TiEventTransaction {
    /**
     * The single shared instance is also the transaction handler for every sent message, so it
     * keeps no per-message fields; everything is read back from the transaction's request.
     */
    private static TiBroadcastProcessMessage instance = new TiBroadcastProcessMessage();
    public static TiBroadcastProcessMessage getInstance() {
        return instance;
    }

    @Override
    public void process(TiBroadcast broadcast) {
        TiRequest req = broadcast.getRequest();
        // Header type 2 (target id) and header type 7 (message id) are read without null checks,
        // while header type 11 (message type) is optional and defaults to 0.
        Long toId = req.getHeader((byte) 2).getLong();
        TiHeader chatTypeHeader = req.getHeader((byte) 11);
        int msgType = (chatTypeHeader != null ? chatTypeHeader.getInt() : 0);
        byte[] msgId = req.getHeader((byte) 7).getValue();
        // The row is inserted before any network check, so the message exists locally even when it
        // cannot be sent. The current time and the target's last server id are stored with it.
        TiChatMessageDb.insertSend(toId, 0L, msgType, msgId, req, System.currentTimeMillis(), TiChatMessageDb.getLastServerId(toId));

        // OK is returned to the broadcast right after the local insert and before delivery; the
        // actual outcome is only visible through later updates to the stored row.
        broadcast.sendResponse(TiResponseCode.OK);

        TiConnection conn = TiMessenger.getConnection();
        // Offline: the row is marked status 4 and nothing is retried here.
        if(conn == null || !TiMessenger.isLogin()) {
            TiChatMessageDb.update(toId, 0L, msgType, msgId, null, null, 4, null);
            return;
        }

        if(msgType == 2) {

            TiHeader headerFile = null;
            int needFile = 0;
            // Headers are scanned in order, and the scan stops at the first one of type 10, 12 or
            // 13. Example: headers 2, 7, 12, 10 stop at 12 and set needFile to 1. If type 10 comes
            // first, needFile stays 0 and the message is sent as it is.
            for (TiHeader header : req.getHeaders()) {
                switch (header.getType()) {
                    case 10:
                        // cloud file info already attached, nothing to upload
                        headerFile = header;
                        break;
                    case 12:
                        needFile = 1;
                        headerFile = header;
                        break;
                    case 13:
                        needFile = 2;
                        headerFile = header;
                        break;
                }

                if (headerFile != null) {
                    break;
                }
            }

            if (needFile != 0) {
                if (needFile == 1) {

                    // Header type 12 holds a local file path. A null path marks the row status 3
                    // without any upload.
                    String fullPathName = headerFile.getString();
                    if (fullPathName != null) {
                        // Upload setup for this path, with a fresh random key; the server's header
                        // type 10 reply is appended to the original request before sending.
                        TiCloudFileExtraInfo channelInfo = TiCloudFileExtraInfo.initUpload(fullPathName, 0L, -1L, null, false);
                        channelInfo.randomKey = TiHelperDigest.getRandomKey();
                        int finalMsgType = msgType;
                        final Long finalToId = toId;
                        TiCloudFileUploadManager._instance.sendChatFile(channelInfo, new TiCallback<TiResponse>() {
                            @Override
                            public void process(TiResponse resp) {
                                if(resp.getResponseCode() == TiResponseCode.OK) {
                                    req.addHeader(resp.getHeader((byte) 10));
                                    sendMessage(req, conn);
                                } else {
                                    TiChatMessageDb.update(finalToId, 0L, finalMsgType, msgId, null, null, 3, null);
                                }
                            }
                        });
                    } else {
                        TiChatMessageDb.update(toId, 0L, msgType, msgId, null, null, 3, null);
                    }
                } else if (needFile == 2) {
                    // Header type 13 holds a serialized TiCloudFileInfo. It is sent in a Data
                    // request with event 12, header 13 set to -1, header 9 set to 0 and the info
                    // as header 10. On OK, the server's header type 10 is appended to the original
                    // request and the message is sent.
                    TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, headerFile.getValue());

                    TiRequest request = new TiRequest(TiRequestMethod.Data);
                    request.setEvent(12);
                    request.addHeader((byte) 13, -1L);
                    request.addHeader((byte) 9, 0L);
                    request.addHeader(info, (byte) 10);
                    TiTransaction transaction = conn.createTransaction(request);
                    int finalMsgType = msgType;
                    transaction.setEvent(new TiEventTransaction() {
                        @Override
                        public void responseReceived(TiTransaction tiTransaction, TiResponse resp) {
                            if (resp.getResponseCode() == TiResponseCode.OK) {
                                req.addHeader(resp.getHeader((byte) 10));
                                sendMessage(req, conn);
                            } else {
                                TiChatMessageDb.update(toId, 0L, finalMsgType, msgId, null, null, 3, null);
                            }

                        }

                        @Override
                        public void timeOut(TiTransaction tiTransaction) {
                            // A timeout of this preparatory request marks the row status 3, not 4
                            // as for message timeouts.
                            TiChatMessageDb.update(toId, 0L, finalMsgType, msgId, null, null, 3, null);
                        }
                    });

                    transaction.sendRequest();
                }
            } else {
                // A type 2 message with neither header 12 nor 13 is sent directly.
                sendMessage(req, conn);
            }

        } else if (msgType != 4) {
            // Types other than 2 and 4 are handled here. For types 11, 5 and 3 a file is uploaded
            // only when no header type 10 is present yet, and header type 12 is then read as the
            // path without a null check.
            switch(msgType) {
                case 11: {
                    if (req.getHeader((byte) 10) == null) {
                        String fullPathName = req.getHeader((byte) 12).getString();
                        TiCloudFileExtraInfo channelInfo = TiCloudFileExtraInfo.initUpload(fullPathName, 0L, -1L, null);
                        channelInfo.randomKey = TiHelperDigest.getRandomKey();
                        int finalMsgType = msgType;
                        TiCloudFileUploadManager._instance.sendChatFile(channelInfo, new TiCallback<TiResponse>() {
                            @Override
                            public void process(TiResponse resp) {
                                if(resp.getResponseCode() == TiResponseCode.OK) {
                                    // The resent request copies every header except types 12 and
                                    // 10, adds the server's header 10 unchanged, and keeps the
                                    // body.
                                    TiRequest request = new TiRequest(req.getMethod());
                                    for (TiHeader header : req.getHeaders()) {
                                        if(header.getType() != 12 &&
                                                header.getType() != 10) {
                                            request.addHeader(header);
                                        }
                                    }
                                    request.addHeader(resp.getHeader((byte) 10));
                                    request.setBody(req.getBody());

                                    sendMessage(request, conn);
                                } else {
                                    TiChatMessageDb.update(toId, 0L, finalMsgType, msgId, null, null, 3, null);
                                }
                            }
                        });
                    } else {
                        sendMessage(req, conn);
                    }
                } break;

                case 5: {
                    if (req.getHeader((byte) 10) == null) {
                        String fullPathName = req.getHeader((byte) 12).getString();
                        // A video thumbnail is made from the file and resized, then uploaded
                        // together with the file.
                        byte[] thumb = TiBitmapConverter.revisionBitmapThumb(ThumbnailUtils.createVideoThumbnail(fullPathName, 1));
                        TiCloudFileExtraInfo channelInfo = TiCloudFileExtraInfo.initUpload(fullPathName, 0L, -1L, thumb);
                        // Types 5, 3 and 4 use the message id from header type 7 as the upload
                        // key, whereas types 2 and 11 use a random key.
                        channelInfo.randomKey = req.getHeader((byte) 7).getValue();
                        TiCloudFileUploadManager._instance.sendChatFile(channelInfo, new TiCallback<TiResponse>() {
                            @Override
                            public void process(TiResponse res) {
                                if(res.getResponseCode() == TiResponseCode.OK) {
                                    TiRequest request = new TiRequest(req.getMethod());
                                    for (TiHeader header : req.getHeaders()) {
                                        if(header.getType() != 12 &&
                                                header.getType() != 10) {
                                            request.addHeader(header);
                                        }
                                    }
                                    // Unlike type 11, the server's header 10 is parsed into a
                                    // TiCloudFileInfo and added again as header type 10.
                                    request.addHeader(TiObjectConverter.getObject(TiCloudFileInfo.class, res.getHeader((byte) 10).getValue()), (byte) 10);
                                    request.setBody(req.getBody());

                                    sendMessage(request, conn);
                                } else {
                                    TiChatMessageDb.update(toId, 0L, msgType, msgId, null, null, 3, null);
                                }
                            }
                        });
                    } else {
                        sendMessage(req, conn);
                    }
                } break;

                case 3: {
                    if (req.getHeader((byte) 10) == null) {
                        TiCloudFileExtraInfo channelInfo = TiCloudFileExtraInfo.initUpload(req.getHeader((byte) 12).getString(), 0L, -1L, null);
                        channelInfo.randomKey = req.getHeader((byte) 7).getValue();
                        TiCloudFileUploadManager._instance.sendChatFile(channelInfo, new TiCallback<TiResponse>() {
                            @Override
                            public void process(TiResponse resp) {
                                if(resp.getResponseCode() == TiResponseCode.OK) {
                                    TiRequest request = new TiRequest(req.getMethod());
                                    for (TiHeader header : req.getHeaders()) {
                                        if(header.getType() != 12 &&
                                                header.getType() != 10) {
                                            request.addHeader(header);
                                        }
                                    }
                                    request.addHeader(TiObjectConverter.getObject(TiCloudFileInfo.class, resp.getHeader((byte) 10).getValue()), (byte) 10);
                                    request.setBody(req.getBody());

                                    sendMessage(request, conn);
                                } else {
                                    TiChatMessageDb.update(toId, 0L, msgType, msgId, null, null, 3, null);
                                }
                            }
                        });
                    } else {
                        sendMessage(req, conn);
                    }
                }
                break;
                default: {
                    // Any other type is sent without uploads.
                    sendMessage(req, conn);
                }
                break;
            }

        } else if (req.getHeader((byte) 10) == null) {
            // Type 4 without header 10: the outgoing request copies the body and every header
            // except type 12, the local path.
            TiRequest tempReq = new TiRequest(req.getMethod());
            tempReq.setBody(req.getBody());
            for (TiHeader header : req.getHeaders()) {
                if(header.getType() != 12) {
                    tempReq.addHeader(header);
                }
            }

            String fullPathName = req.getHeader((byte) 12).getString();
            byte[] thumb = TiBitmapConverter.revisionThumb(fullPathName);

            try {
                // The file name is everything after the last '/', or the whole path when there is
                // none (index -1 + 1 = 0). A resized copy is saved as JPEG under the user's chat
                // images folder with that name and uploaded with the thumbnail.
                String fileName = fullPathName.substring(fullPathName.lastIndexOf("/") + 1);
                String path = Consts.getUserChatPath("images");
                TiBitmapConverter.saveAsJpeg(TiBitmapConverter.revisionImageSize(fullPathName), path, fileName);

                TiCloudFileExtraInfo channelInfo = TiCloudFileExtraInfo.initUpload(path + fileName, 0L, -1L, thumb);
                channelInfo.randomKey = req.getHeader((byte) 7).getValue();
                int finalMsgType = msgType;
                TiCloudFileUploadManager._instance.sendChatFile(channelInfo, new TiCallback<TiResponse>() {
                    @Override
                    public void process(TiResponse resp) {
                        if(resp.getResponseCode() == TiResponseCode.OK) {
                            tempReq.addHeader(resp.getHeader((byte) 10));

                            // the original file is uploaded as well when flagged or when it is a gif
                            String extName = fullPathName.substring(fullPathName.lastIndexOf(".") + 1).toLowerCase();
                            // Example: the path "a/b.GIF" gives the extension "gif", so the
                            // original file is uploaded after the resized copy. tempReq then
                            // carries two type 10 headers, the resized one first.
                            boolean isGif = req.getHeader((byte) 13) != null || extName.equals("gif");
                            if(isGif) {
                                TiCloudFileExtraInfo channelInfo = TiCloudFileExtraInfo.initUpload(fullPathName, 0L, -1L, null);
                                channelInfo.randomKey = TiHelperDigest.getRandomKey();
                                TiCloudFileUploadManager._instance.sendChatFile(channelInfo, new TiCallback<TiResponse>() {
                                    @Override
                                    public void process(TiResponse resp) {
                                        if(resp.getResponseCode() == TiResponseCode.OK) {
                                            tempReq.addHeader(resp.getHeader((byte) 10));

                                            sendMessage(tempReq, conn);
                                        } else {
                                            TiChatMessageDb.update(toId, 0L, finalMsgType, msgId, null, null, 3, null);
                                        }
                                    }
                                });
                            } else {
                                sendMessage(tempReq, conn);
                            }
                        } else {
                            TiChatMessageDb.update(toId, 0L, finalMsgType, msgId, null, null, 3, null);
                        }
                    }
                });
            } catch (IOException ex) {
                // A failure while resizing or saving the JPEG marks the row status 3, and no
                // upload starts.
                ex.printStackTrace();
                TiChatMessageDb.update(toId, 0L, msgType, msgId, null, null, 3, null);
            }
        } else {
            // Type 4 that already has header type 10 is sent as it is.
            sendMessage(req, conn);
        }
    }

    private void sendMessage(TiRequest request, TiConnection conn) {
        // Only headers of types 2, 7, 10 and 11 are kept, all copies of each included, along with
        // the body; local-only headers such as 12 and 13 never reach the server.
        TiRequest request2 = new TiRequest(request.getMethod());
        for (TiHeader header : request.getHeaders()) {
            switch(header.getType()) {
                case 2:
                case 7:
                case 10:
                case 11:
                    request2.addHeader(header);
                    break;
                default:
                    break;
            }
        }

        request2.setBody(request.getBody());

        TiTransaction trans = conn.createTransaction(request2);
        // This singleton handles the result, so the callbacks below identify the message only
        // through the headers kept above.
        trans.setEvent(this);

        trans.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction trans, TiResponse response) {
        TiRequest req = trans.getRequest();
        // Target id and type default to 0 when missing; header type 7 is read directly, since
        // sendMessage always copies it when present.
        Long toId = req.getHeader((byte) 2, 0L);
        int msgType = req.getHeader((byte) 11, 0);
        byte[] msgId = req.getHeader((byte) 7).getValue();
        Long sendTime = response.getHeader((byte) 8, 0L);

        if(response.getResponseCode() == TiResponseCode.OK) {
            // On OK the row gets status 2, the sent request, the server time from header type 8
            // and the header type 9 value, each defaulting to 0. Any other code marks it status 3.
            TiChatMessageDb.update(toId, 0L, msgType, msgId, req, sendTime, 2, response.getHeader((byte) 9, 0L));
        } else {
            TiChatMessageDb.update(toId, 0L, msgType, msgId, null, null, 3, null);
        }
    }

    @Override
    public void timeOut(TiTransaction trans) {
        TiRequest req = trans.getRequest();
        Long toId = req.getHeader((byte) 2, 0L);
        int msgType = req.getHeader((byte) 11, 0);
        byte[] msgId = req.getHeader((byte) 7).getValue();
        // A timeout marks the row status 4, the same as being offline at send time.
        TiChatMessageDb.update(toId, 0L, msgType, msgId, null, null, 4, null);
    }
}
