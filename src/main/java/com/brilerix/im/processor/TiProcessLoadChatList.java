/*
 * Sends a Service request with event 1 when logged in, without a broadcast, state object or
 * headers. Unlike the other processors here, nothing replies to a caller: process returns silently
 * when not logged in, and responseReceived takes no action on the result.
 */
package com.brilerix.im.processor;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessLoadChatList implements  TiEventTransaction {
    public void process() {
        if (!TiMessenger.isLogin()) {
            return;
        }


        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(1);
        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        transaction.sendRequest();
    }

    @Override
    public void timeOut(TiTransaction transaction) {

    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        response.getResponseCode();
    }
}
