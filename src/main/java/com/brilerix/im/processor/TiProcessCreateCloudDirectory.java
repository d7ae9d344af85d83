/*
 * Creates a cloud directory on the server for a broadcast. process sends a Data request with event
 * 16 that carries headers 13, 7 and 10 copied from the broadcast. responseReceived answers with
 * the server's response code and header 10.
 */
package com.brilerix.im.processor;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessCreateCloudDirectory implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast trans) {
        if (TiMessenger.isLogin()) {
            TiRequest request = new TiRequest(TiRequestMethod.Data);
            request.setEvent(16);

            // The three headers are forwarded as the same objects. In TiCloudFileUploadManager's
            // requests, 13 carries the root id and 10 the serialized model.
            request.addHeader(trans.getRequest().getHeader((byte) 13));
            request.addHeader(trans.getRequest().getHeader((byte) 7));
            request.addHeader(trans.getRequest().getHeader((byte) 10));

            TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
            transaction.setEvent(this);
            transaction.setStateObject(trans);
            transaction.sendRequest();

        } else {
            // When not logged in, no request is sent and the broadcast is answered with -4.
            trans.sendResponse((byte) -4);
        }
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast trans = (TiBroadcast) transaction.getStateObject();
        TiResponse cloudResponse = trans.buildResponse(response.getResponseCode());
        // Header 10 from the server is forwarded on success and failure alike.
        cloudResponse.addHeader(response.getHeader((byte) 10));
        trans.sendResponse(cloudResponse);
    }

    /**
     * Nothing happens on timeout, so the broadcast gets no response.
     */
    @Override
    public void timeOut(TiTransaction transaction) {

    }
}
