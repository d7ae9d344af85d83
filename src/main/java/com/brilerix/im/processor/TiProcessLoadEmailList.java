/*
 * Loads an email list through a Mail request with event 1, forwarding the caller's headers 11, 7
 * and 9, and relays each server response back to the broadcast. Pending responses are relayed one
 * by one as they arrive, and the final response ends the exchange.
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

public class TiProcessLoadEmailList implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {
        if(!TiMessenger.isLogin()){
            broadcast.sendResponse((byte) -4);
            return;
        }
        TiRequest request = new TiRequest(TiRequestMethod.Mail);
        request.setEvent(1);
        request.addHeader(broadcast.getRequest().getHeader((byte) 11));
        request.addHeader(broadcast.getRequest().getHeader((byte) 7));
        request.addHeader(broadcast.getRequest().getHeader((byte) 9));

        TiTransaction tiTransaction = TiMessenger.getConnection().createTransaction(request);
        tiTransaction.setStateObject(broadcast);
        tiTransaction.setEvent(this);
        tiTransaction.sendRequest();
    }

    @Override
    public void timeOut(TiTransaction transaction) {

    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {

        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        // Only headers 13, 7, 9, 10 and 8 are copied from a Pending response; other headers and
        // the body are dropped.
        if(response.getResponseCode() == TiResponseCode.Pending){
            TiResponse res = broadcast.buildResponse(TiResponseCode.Pending);
            res.addHeader(response.getHeader((byte) 13));
            res.addHeader(response.getHeader((byte) 7));
            res.addHeader(response.getHeader((byte) 9));
            res.addHeader(response.getHeader((byte) 10));
            res.addHeader(response.getHeader((byte) 8));
            broadcast.sendResponse(res);
        }else{
            // A final response, OK or not, is relayed with its code and no headers.
            broadcast.sendResponse(broadcast.buildResponse(response.getResponseCode()));
        }
    }
}
