/*
 * Fetches one contact from the server and stores it locally. process copies headers 7 and 11 into
 * a request with event 17, built from the incoming request's id. responseReceived saves the
 * returned contact and answers OK with its userId, or answers -3 otherwise.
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

/**
 * 获取联系人信息
 */
public class TiProcessGetContact implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {
        // Without a login the caller gets -4, and nothing is sent.
        if (!TiMessenger.isLogin()) {
            broadcast.sendResponse((byte) -4);
            return;
        }

        // The new request is built from the incoming request's id rather than from a
        // TiRequestMethod constant.
        TiRequest request = new TiRequest(broadcast.getRequest().getId());
        request.addHeader(broadcast.getRequest().getHeader((byte) 7));
        request.addHeader(broadcast.getRequest().getHeader((byte) 11));
        request.setEvent(17);

        TiTransaction transaction = TiMessenger.getConnection().createTransaction(request);
        transaction.setEvent(this);
        transaction.setStateObject(broadcast);
        transaction.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        if (response.getResponseCode() == TiResponseCode.OK) {
            if (response.getHeader((byte) 10) != null) {
                // The contact list limit is checked before the new contact is written.
                TiContactDb.checkContactListLimit();
                TiContactInfo contactInfo = TiObjectConverter.getObject(TiContactInfo.class,
                        response.getHeader((byte) 10).getValue());
                TiContactDb.updateContact(contactInfo, null);
                TiResponse res = broadcast.buildResponse(TiResponseCode.OK);
                // Only the contact's userId goes back to the caller; the full record stays in
                // TiContactDb.
                res.addHeader((byte) 7, contactInfo.userId);
                broadcast.sendResponse(res);
                return;
            }

            // An OK reply without header 10 answers -3, and so does any other code, Pending
            // included.
            broadcast.sendResponse((byte) -3);
            return;
        }
        broadcast.sendResponse((byte) -3);
    }

    @Override
    public void timeOut(TiTransaction transaction) {
    }
}
