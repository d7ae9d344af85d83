/*
 * Removes a contact on the server and, only after the server answers OK, from the local contact
 * table. process copies every header of the caller's request into a Service request.
 * responseReceived reads header 7 from that original request as the contact id.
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

public class TiProcessRemoveContact implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {
        if (!TiMessenger.isLogin()) {
            broadcast.sendResponse((byte) -4);
            return;
        }
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        // No event is set; all of the caller's headers are forwarded as they are.
        request.addHeaders(broadcast.getRequest().getHeaders());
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

        TiBroadcast oldBroadcast = (TiBroadcast) transaction.getStateObject();
        if (response.getResponseCode() == TiResponseCode.OK) {
            TiRequest oldRequest = oldBroadcast.getRequest();
            TiResponse res = oldBroadcast.buildResponse(TiResponseCode.OK);
            long contactId = oldRequest.getHeader((byte) 7).getLong();
            // Local removal is skipped for any non-OK code, which is reported to the caller as -3.
            TiContactDb.removeFriendContact(contactId);
            oldBroadcast.sendResponse(res);
        }else{
            oldBroadcast.sendResponse((byte) -3);
        }
    }
}
