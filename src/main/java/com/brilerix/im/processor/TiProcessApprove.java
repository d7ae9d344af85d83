/*
 * Relays an approval action to the server as an RPC and passes the server's answer back unchanged.
 * The RPC event number is taken from header 9 of the broadcast, and header 11 and the body are
 * copied over. responseReceived then rebuilds a reply on the broadcast with the server's code and
 * body.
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

public class TiProcessApprove implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast trans) {
        if (TiMessenger.isLogin()) {
            TiRequest request = new TiRequest(TiRequestMethod.RPC);
            // Header 9 must be present, since it is read without a null check. Its int value
            // becomes the RPC event.
            int action = trans.getRequest().getHeader((byte) 9).getInt();
            request.setEvent(action);
            request.addHeader(trans.getRequest().getHeader((byte) 11));
            request.setBody(trans.getRequest().getBody());

            TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
            transaction.setEvent(this);
            transaction.setStateObject(trans);
            transaction.sendRequest();
        } else {
            trans.sendResponse((byte) -4);
        }
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast trans = (TiBroadcast) transaction.getStateObject();
        // Every response code, failures included, is passed through as it is, together with the
        // server's body.
        TiResponse cr = trans.buildResponse(response.getResponseCode());
        cr.setBody(response.getBody());
        trans.sendResponse(cr);
    }

    /**
     * Nothing happens on timeout, so the broadcast gets no response.
     */
    @Override
    public void timeOut(TiTransaction transaction) {

    }
}
