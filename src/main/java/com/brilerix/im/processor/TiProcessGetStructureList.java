/*
 * Asks the server for a structure list with a Service request, event 48, that carries header 7 of
 * the incoming request, and relays the reply to the broadcast stored on the transaction.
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

/**
 * 获取公司结构列表
 */
public class TiProcessGetStructureList implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {
        // This check answers -3, where the other processors answer -4.
        if (!TiMessenger.isLogin()) {
            broadcast.sendResponse((byte) -3);
            return;
        }

        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.addHeader(broadcast.getRequest().getHeader((byte) 7));
        request.setEvent(48);

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        // Stored so that responseReceived can find the caller.
        transaction.setStateObject(broadcast);
        transaction.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        // The reply keeps the server's code and takes all of the server's headers.
        TiResponse r = broadcast.buildResponse(response.getResponseCode());

        r.addHeaders(response.getHeaders());
        broadcast.sendResponse();
    }

    @Override
    public void timeOut(TiTransaction transaction) {
    	
    }
}
