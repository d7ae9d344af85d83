/*
 * Handles a broadcast asking to send a group chat message. It records the message locally,
 * acknowledges the broadcast, then sends it over the messenger connection, first uploading an
 * attached file when the message type calls for it. The type in header 11 picks the path, and
 * upload results are added to the request as header 10 before sendMessage builds the outgoing
 * request. One shared instance is the transaction listener for every final send, so
 * responseReceived and timeOut recover group, client key and type from the sent request's headers
 * 2, 7 and 11 and write the outcome to TiChatMessageDb as a status number.
 */
package com.brilerix.im.processor;

import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.model.LoginInfo;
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

public class TiBroadcastProcessGroupMessage  implements TiBroadcastProcessEvent ,TiEventTransaction{

    /**
     * Single shared instance with no per-message fields; each send keeps its state in the requests
     * and in the locals its callbacks capture.
     */
    private static TiBroadcastProcessEvent instance = new TiBroadcastProcessGroupMessage();

    public static TiBroadcastProcessEvent getInstance()  { return instance; }

    @Override
    public void process(final TiBroadcast broadcast) {
        TiRequest request = broadcast.getRequest();

        // Headers 2 (group id) and 7 (client key) are read without null checks, so the broadcast
        // must carry both; header 11 is optional and type defaults to 0.
        final long groupId =  request.getHeader((byte) 2).getLong();
       int type = 0;
        if(request.getHeader((byte) 11) != null)
            type = request.getHeader((byte) 11).getInt();
        // type is reassigned above, so it is not effectively final; these final copies let the
        // anonymous callbacks below capture it.
        final int sendType = type;
        final int type1 = type;
        final byte[] key =  request.getHeader((byte) 7).getValue();

        // The row is written before any network step, and each later update call passes the same
        // group, user, type and client key.
        TiChatMessageDb.insertSend(groupId, LoginInfo.getInstance().userId,type,key,request,System.currentTimeMillis(), TiChatMessageDb.getLastServerId(groupId));


        // The broadcast is acknowledged as soon as the message is stored; the send result is
        // recorded only through the status written to TiChatMessageDb.
        broadcast.sendResponse(TiResponseCode.OK);

        final TiConnection conn = TiMessenger.getConnection();

        // Writes status 4. It is used for a missing connection or login and for a failed type 3
        // upload, while timeOut also writes 4 for the final send and most other upload failures
        // write 3.
        final Runnable sendFailed = new Runnable() {
            public void run() {
                TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId,type1,key,null,null,4,null);
            }
        };

        // The row gets status 4 at once and nothing is queued here for a later retry.
        if (conn == null || !TiMessenger.isLogin()) {
            sendFailed.run();
            return;
        }

        switch(sendType){
            // Type 2: the first header of type 10, 12 or 13, in request order, picks the path;
            // with none of them, kind stays 0 and the request is sent as is.
            case 2: {

                int kind = 0;

                TiHeader req = null;
                outer:
                for(TiHeader header : request.getHeaders()) {
                    switch(header.getType()){
                        case 10: {
                            kind = 0;
                            req  = header;
                            break outer;
                        }
                        case 12:{
                            req  = header;
                            kind = 1;
                            break outer;
                        }
                        case 13:{
                            req  = header;
                            kind = 2;
                            break outer;
                        }
                    }
                }
                switch (kind){
                    // An existing header 10 means there is nothing to upload.
                    case 0:{
                        sendMessage(request, conn);
                        return;
                    }
                    // upload the named file, then send
                    case 1:{
                        // Header 12 carries a local file path. After a successful upload the
                        // response's header 10 is added to the original request, and sendMessage
                        // later drops header 12.
                        String file =  req.getString();
                        if (file != null) {

                            TiCloudFileExtraInfo extraInfo = TiCloudFileExtraInfo.initUpload(file, 0, -1L, null,false);

                            // A fresh random key is used for this upload, where types 5, 4 and 3
                            // reuse the message's client key.
                            extraInfo.randomKey = TiHelperDigest.getRandomKey();
                            TiCloudFileUploadManager._instance.sendChatFile(extraInfo, new TiCallback<TiResponse>() {
                                public void process(TiResponse response) {
                                    {
                                        if (response.getResponseCode() == TiResponseCode.OK) {
                                            request.addHeader(response.getHeader((byte) 10));
                                            sendMessage(request, conn);
                                        }
                                        else {
                                            TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, sendType, key, null, null, 3, null);
                                        }
                                    }
                                }
                            });
                        } else
                            TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, sendType, key, null, null, 3, null);
                        return;
                    }
                    // register an existing cloud file, then send
                    case 2:{
                        // Header 13 holds a serialized TiCloudFileInfo. Instead of uploading
                        // bytes, a Data request with event 12 sends that info, and the header 10
                        // from an OK response is attached to the message.
                        TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class,req.getValue());

                        TiRequest r = new TiRequest(TiRequestMethod.Data);
                        r.setEvent(12);

                        r.addHeader((byte) 13, -1L);
                        r.addHeader((byte) 9, 0L);
                        r.addHeader(info, (byte) 10);

                        TiTransaction transaction = conn.createTransaction(r);

                        // Both failure outcomes of this preliminary request write status 3; only
                        // the final send's timeout writes 4.
                        transaction.setEvent(new TiEventTransaction() {
                            public void responseReceived(TiTransaction transaction, TiResponse response) {
                                if (response.getResponseCode() == TiResponseCode.OK) {
                                    request.addHeader(response.getHeader((byte) 10));
                                    sendMessage(request, conn);
                                }
                                else {
                                    TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, sendType, key, null, null, 3, null);
                                }
                            }

                            @Override
                            public void timeOut(TiTransaction transaction) {
                                TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, sendType, key, null, null, 3, null);
                            }
                        });
                        transaction.sendRequest();
                        return;
                    }

                }
            }
            // Every kind inside type 2 returns, so control does not fall through into this case.
            case 5:
                // Type 5: without header 10, the video at header 12 is uploaded with a thumbnail
                // taken from its MINI_KIND frame, using the client key as the upload key.
                if (request.getHeader((byte) 10) == null) {
                    String file =  request.getHeader((byte) 12).getString();
                    byte[] thumb = TiBitmapConverter.revisionBitmapThumb(ThumbnailUtils.createVideoThumbnail(file, MediaStore.Video.Thumbnails.MINI_KIND));

                    TiCloudFileExtraInfo extraInfo = TiCloudFileExtraInfo.initUpload(file, 0, -1L, thumb);
                    extraInfo.randomKey =  request.getHeader((byte) 7).getValue();
                    TiCloudFileUploadManager._instance.sendChatFile(extraInfo, new TiCallback<TiResponse>() {
                        public void process(TiResponse response) {
                            switch (response.getResponseCode()) {
                                case TiResponseCode.OK: {

                                    // Rebuilds the request without headers 12 and 10, then adds
                                    // the uploaded file's info, decoded from the response bytes,
                                    // as a new header 10.
                                    TiRequest req = new TiRequest(request.getMethod());
                                    for (TiHeader header : request.getHeaders()) {
                                        if (header.getType() != 12 && header.getType() != 10)
                                            req.addHeader(header);
                                    }
                                    req.setBody(request.getBody());
                                    req.addHeader(TiObjectConverter.getObject(TiCloudFileInfo.class, response.getHeader((byte) 10).getValue()), (byte) 10);
                                    sendMessage(req, conn);
                                }
                                break;
                                default:
                                    TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, sendType, key, null, null, 3, null);
                                    break;
                            }
                        }
                    });
                } else
                    sendMessage(request, conn);
                return;
            case 11:
                // Type 11 has the same upload-then-send shape, but the copy without header 12 is
                // made before uploading and a random upload key is used.
                if (request.getHeader((byte) 10) == null) {
                    final TiRequest tempRequest = new TiRequest(request.getMethod());
                    tempRequest.setBody(request.getBody());
                    for (TiHeader header : request.getHeaders()) {
                        if (header.getType() != 12)
                            tempRequest.addHeader(header);
                    }
                    String file =  request.getHeader((byte) 12).getString();

                    TiCloudFileExtraInfo extraInfo = TiCloudFileExtraInfo.initUpload(file, 0, -1L, null);
                    extraInfo.randomKey =  TiHelperDigest.getRandomKey();
                    TiCloudFileUploadManager._instance.sendChatFile(extraInfo, new TiCallback<TiResponse>() {
                        public void process(TiResponse response) {
                            if (response.getResponseCode() == TiResponseCode.OK) {
                                tempRequest.addHeader(response.getHeader((byte) 10));
                                sendMessage(tempRequest, conn);
                            }
                            else
                                TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId,sendType,key,null,null,3,null);
                        }
                    });
                } else
                    sendMessage(request, conn);
                return;
            case 4:
                // Type 4: a resized JPEG copy is written to the chat images folder under the
                // original file name and uploaded with a thumbnail of the original, using the
                // client key.
                if (request.getHeader((byte) 10) == null) {

                    final TiRequest req;
                    {
                        TiRequest tempRequest = new TiRequest(request.getMethod());

                        tempRequest.setBody(request.getBody());
                        for (TiHeader header : request.getHeaders()) {
                            if (header.getType() != 12)
                                tempRequest.addHeader(header);
                        }
                        req = tempRequest;
                    }
                    final String path;
                    {
                        TiHeader header = request.getHeader((byte) 12);
                        path = header.getString();
                    }

                    byte[] picData = TiBitmapConverter.revisionThumb(path);
                    try {

                        // The file name is the text after the last slash, e.g. /sdcard/DCIM/a.GIF
                        // gives a.GIF; with no slash, lastIndexOf returns -1 and the whole path is
                        // used.
                        String destFileName = path.substring(path.lastIndexOf("/") + 1);
                        String img = Consts.getUserChatPath("images");

                        TiBitmapConverter.saveAsJpeg(TiBitmapConverter.revisionImageSize(path), img, destFileName);

                        TiCloudFileExtraInfo extraInfo = TiCloudFileExtraInfo.initUpload(img + destFileName, 0, -1L, picData);
                        extraInfo.randomKey =  request.getHeader((byte) 7).getValue();
                        TiCloudFileUploadManager._instance.sendChatFile(extraInfo, new TiCallback<TiResponse>() {
                            public void process(final TiResponse response) {
                                if (response.getResponseCode() == TiResponseCode.OK) {
                                    req.addHeader(response.getHeader((byte) 10));
                                    // The extension is the lowercased text after the last dot, so
                                    // a.GIF gives gif.
                                    String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();


                                    // With header 13 present or a GIF, the untouched original is
                                    // also uploaded and a second header 10 is added for it before
                                    // sending.
                                    if (request.getHeader((byte) 13) != null || extension.equals("gif")) {
                                        //发送原图
                                        TiCloudFileExtraInfo extra = TiCloudFileExtraInfo.initUpload(path, 0, -1L, null);
                                        extra.randomKey = TiHelperDigest.getRandomKey();
                                        TiCloudFileUploadManager._instance.sendChatFile(extra, new TiCallback<TiResponse>() {
                                            public void process(TiResponse response1) {
                                                if (response1.getResponseCode() == TiResponseCode.OK) {
                                                    req.addHeader(response1.getHeader((byte) 10));
                                                    sendMessage(req, conn);
                                                }
                                                else {
                                                    TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, type1, key, null, null, 3, null);
                                                }
                                            }
                                        });
                                    } else
                                        sendMessage(req, conn);
                                }
                                else {
                                    TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId,type1, key, null, null, 3, null);
                                }
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        // An IOException while preparing or starting the upload writes status 3.
                        e.printStackTrace();
                        TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, type1, key, null, null, 3, null);
                    }
                } else
                    sendMessage(request, conn);

                return;
            case 3:
                // Type 3 uploads the file at header 12 with the client key; on failure this path
                // writes status 4 through sendFailed instead of 3.
                if (request.getHeader((byte) 10) == null) {

                    String file =   request.getHeader((byte) 12).getString();
                    TiCloudFileExtraInfo extraInfo = TiCloudFileExtraInfo.initUpload(file, 0, -1L, null);
                    extraInfo.randomKey =  request.getHeader((byte) 7).getValue();
                    TiCloudFileUploadManager._instance.sendChatFile(extraInfo, new TiCallback<TiResponse>() {
                        public void process(TiResponse response) {
                            if (response.getResponseCode() == TiResponseCode.OK) {

                                TiRequest req = new TiRequest(request.getMethod());
                                for (TiHeader header : request.getHeaders()) {
                                    if (header.getType() != 12 && header.getType() != 10)
                                        req.addHeader(header);
                                }
                                req.setBody(request.getBody());
                                req.addHeader(TiObjectConverter.getObject(TiCloudFileInfo.class, response.getHeader((byte) 10).getValue()), (byte) 10);

                                sendMessage(req, conn);
                            }
                            else {
                                sendFailed.run();
                            }
                        }
                    });
                } else
                    sendMessage(request, conn);
                return;
        }

        // Any other type, including the default 0, is sent unchanged; both branches do the same.
        if (request.getHeader((byte) 10) != null) {

            sendMessage(request,conn);
            return;
        } else {
            sendMessage(request, conn);
            return;
        }
    }

    /**
     * Copies only headers 2, 7, 10 and 11, in their original order, plus the body into a new
     * request of the same method. Headers such as the file path in 12 or the info in 13 therefore
     * never go out, and responseReceived and timeOut rely on 2, 7 and 11 being kept.
     */
    private void sendMessage(TiRequest request, TiConnection conn) {

        TiRequest req = new TiRequest(request.getMethod());

        for(TiHeader head : request.getHeaders()) {
            switch(head.getType()) {
                case   2:case   7:case   10:case   11:
                    req.addHeader(head);
                    break;
            }
        }

        req.setBody(request.getBody());

        TiTransaction transaction = conn.createTransaction(req);
        // This shared instance receives the outcome of every final send.
        transaction.setEvent(this);
        transaction.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        byte[] clientId = transaction.getRequest().getHeader((byte) 7).getValue();
        Long groupId    = transaction.getRequest().getHeader((byte) 2).getLong();
        // Header 11 may be absent; the two-argument getHeader supplies 0, matching the default in
        // process.
        int type =  transaction.getRequest().getHeader((byte) 11,0);
        switch(response.getResponseCode()) {
            case TiResponseCode.OK:
                // On OK, the message id (header 8) and sequence (header 9) default to 0 when
                // missing, and the sent request is stored with status 2.
                Long messageId = response.getHeader((byte) 8, 0L);
                Long serverSeq = response.getHeader((byte) 9, 0L);
                TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, type, clientId, transaction.getRequest(), messageId, 2, serverSeq);
                break;
            default:
                // Any other response code writes status 3 with no message id.
                TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId, type, clientId, null, null, 3 , null);
                break;
        }
    }

    @Override
    public void timeOut(TiTransaction transaction) {
        byte[] clientId = transaction.getRequest().getHeader((byte) 7).getValue();
        Long groupId    = transaction.getRequest().getHeader((byte) 2).getLong();
        int type = transaction.getRequest().getHeader((byte) 11, 0);
        TiChatMessageDb.update(groupId, LoginInfo.getInstance().userId,type,clientId, null, null, 4, null);
    }
}
