/*
 * Requests the contents of a cloud directory and relays each server response to the broadcast.
 * process sends a Data request with event 1, forwarding headers 13 and 7 from the caller. The
 * broadcast travels as the transaction's state object so the handler can reach the caller.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessLoadCloudDirectory  implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {
        if(!TiMessenger.isLogin()){
            broadcast.sendResponse((byte) -4);
            return;
        }

        TiRequest request = new TiRequest(TiRequestMethod.Data);
        // When the caller supplies header 10, its file info is stamped with the current time in
        // milliseconds, marked with modelType true and inserted into TiCloudFileDb with 0 before
        // the request goes out, so the local insert happens even if the request later fails.
        if(broadcast.getRequest().getHeader((byte) 10)!=null) {
            TiCloudFileExtraInfo info = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, broadcast.getRequest().getHeader((byte) 10).getValue());
            info.operationTime = System.currentTimeMillis();
            info.modelType = true;
            TiCloudFileDb.insert(info, 0);
        }
        request.addHeader(broadcast.getRequest().getHeader((byte) 13));
        request.addHeader(broadcast.getRequest().getHeader((byte) 7));
        request.setEvent(1);

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        transaction.setStateObject(broadcast);
        transaction.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();

        // Every response, whatever its code, is relayed with the same code plus all headers 10 and
        // 9.
        TiResponse res = broadcast.buildResponse(response.getResponseCode());
        res.addHeaders(response.getHeaders((byte) 10));
        res.addHeaders(response.getHeaders((byte) 9));
        broadcast.sendResponse(res);
    }

    @Override
    public void timeOut(TiTransaction transaction) {

    }
}
