/*
 * Bridges cloud-file upload requests that arrive as broadcasts to the server, and keeps one upload
 * worker per upload. process reads the action from header 11. Action 1 stores or updates the
 * file's database row, registers a TiCloudFileUploadWorker under the hex form of the random key
 * from header 7, and calls sendRequest. Action 2 finds that worker and cancels it. sendChatFile
 * registers a worker and sends the same way, but without a broadcast. Replies come back through
 * responseReceived or timeOut, which find the worker again by the same hex key, so a worker must
 * be registered before its request goes out.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.im.network.TiCloudFileUploadWorker;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.HashMap;

public class TiCloudFileUploadManager implements TiEventTransaction, TiBroadcastProcessEvent {
    private TiCloudFileUploadManager() {
    }

    /**
     * There is one shared instance, since the constructor is private. sendRequest makes it the
     * event handler of every upload transaction, so all upload replies arrive at this object's
     * responseReceived or timeOut.
     */
    public static TiCloudFileUploadManager _instance = new TiCloudFileUploadManager();
    //Key는 BytesToHex(randomKey)
    public static final HashMap<String, TiCloudFileUploadWorker> _map = new HashMap<>();

    @Override
    public void process(final TiBroadcast trans) {
        TiRequest request = trans.getRequest();
        // Header 11 selects the action. Values other than 1 and 2 match no case, and the broadcast
        // gets no response.
        int actionType = request.getHeader((byte) 11).getInt();
        byte[] randomKey = null;
        if (request.getHeader((byte) 7) != null)
            randomKey = request.getHeader((byte) 7).getValue();
        switch (actionType) {
            case 1: {
                // Header 10 holds the serialized TiCloudFileExtraInfo. It is decoded even when
                // there is no random key, and sendRequest later sends info.model back to the
                // server as header 10.
                final TiCloudFileExtraInfo info = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, request.getHeader((byte) 10).getValue());
                final byte[] fRandomKey;
                // randomKey is assigned twice above, so it is not effectively final. This final
                // copy is what lets the anonymous callback below read the key.
                fRandomKey = randomKey;
                if (fRandomKey != null) {
                    // A dbId of -1 means the row has not been stored yet. insert returns the new
                    // id, which is written back into info so that later updates hit the same row.
                    if (info.dbId == -1) {
                        info.dbId = TiCloudFileDb.insert(info, 1);
                    } else {
                        TiCloudFileDb.update(info.dbId, info, 1);
                    }

                    TiCloudFileUploadWorker worker = new TiCloudFileUploadWorker(info);
                    // The worker must be registered before sendRequest, because responseReceived
                    // and timeOut look it up by this same hex string of the key.
                    _map.put(TiHelperHex.getHexString(fRandomKey), worker);
                }
                // When randomKey is null, sendRequest leaves out header 7 and no worker has been
                // registered, so the reply handlers find no worker to update.
                sendRequest(randomKey, info, new TiCallback<TiResponse>() {
                    @Override
                    public void process(TiResponse body) {


                        // On OK, the broadcast reply carries only header 10 from the server's
                        // reply. Any other code is sent back as a bare response code.
                        if (body != null && body.getResponseCode() == TiResponseCode.OK) {
                            TiResponse response = trans.buildResponse();
                            response.addHeader(body.getHeader((byte) 10));
                            trans.sendResponse(response);
                        } else
                            trans.sendResponse(body.getResponseCode());

                        // Remote broadcast 64 goes out only for keyed uploads answered with -16
                        // and carries root, parent directory and the server's header 10.
                        if (fRandomKey != null && body != null && body.getResponseCode() == TiResponseCode.OK) {
                            // A fresh message is built for each upload. Header 10 is copied
                            // straight from the server's reply, so listeners of the remote
                            // broadcast receive the server's result object.
                            TiMessage message = new TiMessage((byte) 1);
                            message.addHeader((byte) 11, info.rootId);
                            message.addHeader((byte) 9, info.parentDirectoryId);
                            message.addHeader(body.getHeader((byte) 10));
                            TiBroadcast.sendRemoteBroadcast(64, message);
                        }
                    }
                });
                break;
            }
            case 2: {
                // The cancel path finds the worker by the hex of header 7, sets its state to 2,
                // and then calls cancelUpload(2). The broadcast is answered OK whether or not a
                // worker was found.
                TiCloudFileUploadWorker worker = _map.get(TiHelperHex.getHexString(randomKey));
                if (worker != null) {
                    worker.info.state = 2;
                    worker.cancelUpload(2);
                }
                trans.sendResponse(trans.buildResponse(TiResponseCode.OK));
                break;
            }
        }
    }

    public void sendChatFile(TiCloudFileExtraInfo info, TiCallback<TiResponse> callback) {
        // Both the map key and header 7 come from info.randomKey, so the reply handlers can find
        // this worker. The caller's callback receives the reply directly.
        TiCloudFileUploadWorker worker = new TiCloudFileUploadWorker(info);
        _map.put(TiHelperHex.getHexString(info.randomKey), worker);
        sendRequest(info.randomKey, info, callback);
    }

    public void sendRequest(byte[] randomKey, TiCloudFileExtraInfo info, TiCallback<TiResponse> callback){
        TiRequest request = new TiRequest(TiRequestMethod.Data);
        request.addHeader((byte) 16, 12);

        // Header 7 is added only when a key exists. The reply handlers read it back from the
        // stored request, not from the response, to locate the worker.
        if (randomKey != null)
            request.addHeader((byte) 7, randomKey);
        request.addHeader((byte) 13, info.rootId);
        request.addHeader((byte) 9, info.parentDirectoryId);
        request.addHeader((byte) 10, info.model);

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        // The callback travels on the transaction as its state object. responseReceived and
        // timeOut cast it back to TiCallback<TiResponse> before calling it.
        transaction.setStateObject(callback);
        transaction.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiRequest request = transaction.getRequest();
        int responseCode = response.getResponseCode();
        byte[] randomKey = null;
        if (request.getHeader((byte) 7) != null)
            randomKey = request.getHeader((byte) 7).getValue();
        TiCloudFileUploadWorker worker = _map.get(TiHelperHex.getHexString(randomKey));
        // On OK, the callback runs first with the server's full response. Then the worker, if one
        // is registered, is updated through the no-argument updateAndNotifyUploadStatus.
        if(responseCode == TiResponseCode.OK) {
            ((TiCallback<TiResponse>) transaction.getStateObject()).process(response);
            if (worker != null) {
                worker.updateAndNotifyUploadStatus();
            }
        }else{
            // Pending and -14 change nothing here: neither the callback nor the worker is touched.
            // Any other code gives the callback a fresh response holding only that code, with the
            // server's headers dropped, and moves the worker to status 3.
            if (responseCode != TiResponseCode.Pending && responseCode != -14) {
                ((TiCallback<TiResponse>) transaction.getStateObject()).process(transaction.buildResponse(response.getResponseCode()));
                if (worker != null) {
                    worker.updateAndNotifyUploadStatus(3);
                }
            }
        }
    }

    @Override
    public void timeOut(TiTransaction transaction) {
        ((TiCallback<TiResponse>) transaction.getStateObject()).process(transaction.buildResponse((byte) -3));
        TiRequest request = transaction.getRequest();
        byte[] randomKey = null;
        if (request.getHeader((byte) 7) != null)
            randomKey = request.getHeader((byte) 7).getValue();
        TiCloudFileUploadWorker worker = _map.get(TiHelperHex.getHexString(randomKey));
        if(worker != null){
            worker.updateAndNotifyUploadStatus(3);
        }
    }
}
