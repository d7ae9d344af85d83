/*
 * Turns a broadcast into a server request that either blocks a user or removes one, then mirrors
 * the result into the contact database. process reads the user id from header 7 (default -1) and
 * the action from header 11 (default 1). It sends a Service request with event 33 for action 1 or
 * event 34 otherwise, and keeps the broadcast as the transaction's state object. responseReceived
 * reads both headers again from that stored broadcast, applies the database change on OK, and
 * answers.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessAddBlockContact implements TiBroadcastProcessEvent ,TiEventTransaction{
    @Override
    public void process(TiBroadcast trans) {

        if (TiMessenger.isLogin()) {

            TiRequest request = trans.getRequest();
            long userId = request.getHeader((byte) 7, -1L);
            // A missing header 11 counts as action 1, so such a request becomes a block with event
            // 33.
            int actionType = request.getHeader((byte) 11, 1);
            TiRequest request1 = new TiRequest(TiRequestMethod.Service);
            if(actionType == 1)
                request1.setEvent(33);
            else
                request1.setEvent(34);
            request1.addHeader((byte) 7, userId);
            TiTransaction transaction = TiMessenger.getConnection().createTransaction(request1);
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
        int responseCode = response.getResponseCode();
        if(responseCode == TiResponseCode.OK){
            long userId = trans.getRequest().getHeader((byte) 7, -1L);
            int actionType = trans.getRequest().getHeader((byte) 11, 1);
            // Action 1 inserts a block entry, and any other value removes a friend contact. This
            // matches the event chosen in process for the same header.
            if(actionType == 1) {
                TiContactDb.insertBlockContact(userId);
            }else{
                TiContactDb.removeFriendContact(userId);
            }
            trans.sendResponse(TiResponseCode.OK);
        }else{
            // Every non-OK code from the server reaches the broadcast as -3.
            trans.sendResponse((byte) -3);
        }
    }

    /**
     * A timed-out request runs no code here, so the broadcast is left without a response.
     */
    @Override
    public void timeOut(TiTransaction transaction) {

    }
}
