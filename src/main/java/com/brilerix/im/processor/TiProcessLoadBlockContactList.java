/*
 * Fetches the blocked contact list from the server and stores it locally, replying to the
 * broadcast only once. process sends a Service request with event 32 after the login check. Each
 * Pending response carries at most one contact, which is saved as it arrives, and the final
 * response code decides the single reply.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessLoadBlockContactList implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {
        if (!TiMessenger.isLogin()) {
            broadcast.sendResponse((byte) -4);
            return;
        }

        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(32);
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
        if(response.getResponseCode() == TiResponseCode.Pending){
            // Pending responses are not relayed to the caller; a Pending response without header
            // 10 is ignored.
            byte[] buff = response.getHeader((byte) 10, (byte[]) null);
            if(buff != null){
                TiContactInfo info = TiObjectConverter.getObject(TiContactInfo.class, buff);
                // The contact record is updated before its userId is added to the block table.
                TiContactDb.updateContact(info, null);
                TiContactDb.insertBlockContact(info.userId);
            }
        } else if (response.getResponseCode() == TiResponseCode.OK) {
            oldBroadcast.sendResponse(TiResponseCode.OK);
        }else{
            // Any final code other than OK is reported as -3.
            oldBroadcast.sendResponse((byte) -3);
        }
    }
}
