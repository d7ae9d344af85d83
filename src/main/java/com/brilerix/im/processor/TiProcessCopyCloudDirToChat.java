/*
 * Asks the server to copy a cloud directory into a chat, then returns the result to the broadcast.
 * process builds a Data request with event 19 from headers 7, 13 and 10 of the broadcast, plus
 * header 9 fixed at 0. responseReceived replies with the server's code and its header 10.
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

public class TiProcessCopyCloudDirToChat implements TiBroadcastProcessEvent, TiEventTransaction {
    //Request Copy to chat
    @Override
    public void process(TiBroadcast trans) {
        if (TiMessenger.isLogin()) {
            TiRequest request = new TiRequest(TiRequestMethod.Data);
            request.setEvent(19);
            request.addHeader(trans.getRequest().getHeader((byte) 7));
            request.addHeader(trans.getRequest().getHeader((byte) 13));
            // Header 9, which carries the parent directory id in TiCloudFileUploadManager's
            // requests, is always 0 here. The cast selects the long-valued header.
            request.addHeader((byte) 9,(long)0);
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
        // Header 10 from the server is copied onto the reply whatever the response code is.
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
