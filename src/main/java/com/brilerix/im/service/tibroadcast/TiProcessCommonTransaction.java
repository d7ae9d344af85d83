/*
 * Forwards a broadcast request to the server connection and relays the server's reply back. When
 * logged in, it copies the method, headers and body into a new request on a connection
 * transaction, with the original broadcast as its state object. When that response arrives, its
 * code, body and all headers except types 1–3 are copied into the broadcast's response and sent
 * back. When not logged in, it answers at once with code -3. Timeouts do nothing here, so no reply
 * is sent from this class.
 */
package com.brilerix.im.service.tibroadcast;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessCommonTransaction implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast request) {
        if (TiMessenger.isLogin()) {
            final TiConnection connection = TiMessenger.getConnection();

            TiRequest _request = new TiRequest(request.getRequest().getMethod());
            _request.addHeaders(request.getRequest().getHeaders());
            _request.setBody(request.getRequest().getBody());

            TiTransaction trans = connection.createTransaction(_request);
            trans.setEvent(this);
            // Links the server transaction back to the broadcast, so responseReceived knows where
            // to reply.
            trans.setStateObject(request);
            trans.sendRequest();
        } else {
            request.sendResponse((byte) -3);
        }
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        final TiBroadcast trans = (TiBroadcast)transaction.getStateObject();
        // buildResponse takes its sequence from the broadcast's request, so the reply matches the
        // caller's pending entry.
        trans.buildResponse(response.getResponseCode());
        for (TiHeader _header : response.getHeaders()) {
            // 类型为 1、2、3 的头不转发
            switch (_header.getType()) {
                case 1:
                case 2:
                case 3:
                    // Inside the switch, continue moves the for loop to the next header, so
                    // addHeader is skipped for these types.
                    continue;
            }

            trans.getResponse().addHeader(_header);
        }
        trans.getResponse().setBody(response.getBody());
        trans.sendResponse();
    }

    @Override
    public void timeOut(TiTransaction transaction) {

    }

}
