/*
 * Loads the application list from the server for a broadcast request and stores it locally once
 * the load completes. process checks login, sends a Service request with event 64 carrying header
 * 9 from the caller, and registers this object as the transaction's handler with the broadcast as
 * its state. responseReceived runs once per response. Each Pending response is relayed to the
 * caller and its applications are added to _list. The final OK response writes the whole
 * accumulated list to TiApplicationListDb. Because _list lives on the instance, process must run
 * before any response arrives.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiApplicationListDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.models.TiApplicationInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class TiProcessLoadApplicationList implements TiBroadcastProcessEvent, TiEventTransaction {

    /**
     * Applications gathered across all Pending responses of the current load; replaced by an empty
     * list on each process call.
     */
    private ArrayList<TiApplicationInfo> _list;

    @Override
    public void process(TiBroadcast broadcast) {
        // Reset here rather than at declaration, so a reused instance does not carry applications
        // over from a previous load.
        _list = new ArrayList<>();

        if(!TiMessenger.isLogin()){
            broadcast.sendResponse((byte) -4);
            return;
        }
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(64);
        request.addHeader(broadcast.getRequest().getHeader((byte) 9));

        TiTransaction tiTransaction = TiMessenger.getConnection().createTransaction(request);
        tiTransaction.setStateObject(broadcast);
        tiTransaction.setEvent(this);
        tiTransaction.sendRequest();
    }

    @Override
    public void timeOut(TiTransaction transaction) {

    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        TiApplicationInfo appInfo ;
        if (response.getResponseCode() == TiResponseCode.Pending) {
            // Partial result: forward it and collect the applications for the final store
            TiResponse res = broadcast.buildResponse(TiResponseCode.Pending);
            res.addHeader(response.getHeader((byte) 11));
            res.addHeaders(response.getHeaders((byte) 10));
            res.setBody(response.getBody());

            // Every application in one Pending response gets the same typeName from the body and
            // the same typeId from header 11; headers that convert to null are skipped.
            for(TiHeader down: response.getHeaders((byte) 10)){
                appInfo = TiObjectConverter.getObject(TiApplicationInfo.class,down.getValue());
                if(appInfo != null){
                    appInfo.typeName = response.getBody().getString();
                    appInfo.typeId = response.getHeader((byte) 11).getInt();
                    _list.add(appInfo);
                }
            }

            broadcast.sendResponse(res);
        }else{

            TiResponse res = broadcast.buildResponse(response.getResponseCode());
            if(response.getResponseCode() == TiResponseCode.OK){

                // Runs only on OK, so a non-OK final response leaves the stored list untouched;
                // updateAppOffLine is called before the collected list is written.
                TiApplicationListDb.updateAppOffLine();
                TiApplicationListDb.insertOrUpdateAll(_list);

                res.addHeader(response.getHeader((byte) 9));
            }
            broadcast.sendResponse(res);
        }
    }
}
