/*
 * Forwards a cloud directory deletion from the local broadcast to the server and relays the
 * server's final answer back. process checks the login, builds a Data request with event 17 that
 * copies headers 13, 7 and 10 of the incoming request, and sends it in a transaction. The
 * broadcast is stored on that transaction, and responseReceived takes it back from there to answer
 * the caller.
 */
package com.brilerix.im.processor;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessDeleteCloudDirectory implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast broadcast) {
        // Without a login the broadcast is answered at once with -4, and nothing is sent.
        if (TiMessenger.isLogin() == false) {
            broadcast.sendResponse((byte) -4);
            return;
        }
        TiRequest request = new TiRequest(TiRequestMethod.Data);
        request.setEvent(17);
        request.addHeader(broadcast.getRequest().getHeader((byte) 13));
        request.addHeader(broadcast.getRequest().getHeader((byte) 7));
        request.addHeader(broadcast.getRequest().getHeader((byte) 10));

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        // The broadcast rides on the transaction so that responseReceived answers the same caller.
        transaction.setStateObject(broadcast);
        transaction.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        // Pending replies are interim and are dropped here, so only the final code reaches the
        // broadcast.
        if (response.getResponseCode() != TiResponseCode.Pending) {
            broadcast.sendResponse(broadcast.buildResponse(response.getResponseCode()));

        }
    }
    @Override
    public void timeOut(TiTransaction transaction) {
    	
    }

}
