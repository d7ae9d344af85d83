/*
 * Sends a file rename to the server as a Data request with event 14 and passes the result back to
 * the broadcast. It has the same shape as the directory modification processor: headers 13, 7 and
 * 10 are forwarded, then header 9 or else the body.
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

public class TiProcessModifyFileName implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {

        if(!TiMessenger.isLogin()){
            broadcast.sendResponse((byte) -4);
            return;
        }
        TiRequest request = new TiRequest(TiRequestMethod.Data);
        request.setEvent(14);

        request.addHeader(broadcast.getRequest().getHeader((byte) 13));
        request.addHeader(broadcast.getRequest().getHeader((byte) 7));
        request.addHeader(broadcast.getRequest().getHeader((byte) 10));

        // Only one of header 9 or the body is sent. Header 9 wins when both exist, and a null body
        // with no header 9 adds nothing.
        if(broadcast.getRequest().getHeader((byte) 9)!=null) {
            request.addHeader(broadcast.getRequest().getHeader((byte) 9));
        }else if(broadcast.getRequest().getBody()!=null)
        {
            request.setBody(broadcast.getRequest().getBody());
        }

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        transaction.setStateObject(broadcast);
        transaction.sendRequest();
    }

    @Override
    public void timeOut(TiTransaction transaction) {

    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {

        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();

        // The reply reuses the server's code and header 10 for both success and failure.
        TiResponse res = broadcast.buildResponse(response.getResponseCode());
        res.addHeader(response.getHeader((byte) 10));
        broadcast.sendResponse(res);
    }
}
