/*
 * Cancels a cloud-file download on the server for a broadcast. process sends a Data request with
 * event 3 that carries only header 7 from the broadcast. responseReceived answers the broadcast
 * with the server's response code.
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

public class TiProcessCancelDownloadCloudFile implements TiBroadcastProcessEvent ,TiEventTransaction{
    @Override
    public void process(TiBroadcast trans) {

        if (TiMessenger.isLogin()) {

            TiRequest request = new TiRequest(TiRequestMethod.Data);
            request.setEvent(3);
            // Only the broadcast's header 7 object is forwarded; no other header or body goes to
            // the server.
            request.addHeader(trans.getRequest().getHeader((byte) 7));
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
        // The server's code is passed through unchanged, with no headers or body.
        trans.sendResponse(trans.buildResponse(response.getResponseCode()));
    }

    /**
     * Nothing happens on timeout, so the broadcast gets no response.
     */
    @Override
    public void timeOut(TiTransaction transaction) {

    }
}
