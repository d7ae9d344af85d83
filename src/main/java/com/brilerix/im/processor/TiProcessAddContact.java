/*
 * Forwards an add-contact broadcast to the server and stores the contact the server returns.
 * process builds a request from the incoming request's id and copies all its headers. The
 * broadcast itself travels as the transaction's state object. On OK, responseReceived saves the
 * contact carried in header 10, if present, and answers the broadcast.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessAddContact implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast trans) {

        if (TiMessenger.isLogin()) {

            // Only the id and the headers are copied into the new request; no body is set on it
            // here.
            TiRequest request = new TiRequest(trans.getRequest().getId());
            request.addHeaders(trans.getRequest().getHeaders());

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
        int responseCode = response.getResponseCode();
        if(responseCode == TiResponseCode.OK){
            TiResponse cloudResponse = trans.buildResponse(TiResponseCode.OK);
            // Header 10 is optional. An OK reply without it still answers OK but changes no
            // contact row.
            if(response.getHeader((byte) 10) != null){
                TiContactInfo contactInfo = TiObjectConverter.getObject(TiContactInfo.class, response.getHeader((byte) 10).getValue());
                TiContactDb.updateContact(contactInfo, 1);
            }
            trans.sendResponse(cloudResponse);
        }else{
            // Every non-OK code from the server is reported to the broadcast as -3.
            trans.sendResponse((byte) -3);
        }
    }

    /**
     * No timeout handling, so a timed-out request leaves the broadcast unanswered.
     */
    @Override
    public void timeOut(TiTransaction transaction) {

    }
}
