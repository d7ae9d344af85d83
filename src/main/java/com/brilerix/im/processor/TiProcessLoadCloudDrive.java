/*
 * Asks the server for cloud drive data with a Data request using event 32 and no headers, then
 * mirrors each response code back to the broadcast. The broadcast is kept as the transaction's
 * state object so responseReceived can find the caller.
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

public class TiProcessLoadCloudDrive implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {
        if(!TiMessenger.isLogin()){
            broadcast.sendResponse((byte) -4);
            return;
        }
        TiRequest request = new TiRequest(TiRequestMethod.Data);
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

        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        TiResponse res = broadcast.buildResponse(response.getResponseCode());
        // Header 10 is copied only on Pending responses; any other response carries the code
        // alone.
        if(response.getResponseCode() == TiResponseCode.Pending){
            res.addHeader(response.getHeader((byte) 10));
        }
        broadcast.sendResponse(res);
    }
}
