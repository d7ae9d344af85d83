/*
 * Fetches one user's contact info from the server with a service request and hands the result to a
 * callback. One shared instance handles the events of every transaction. The caller's callback
 * therefore travels with each transaction as its state object rather than in a field, which lets
 * many lookups run at once.
 */
package com.brilerix.im.network;

import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class GetUserInfoWorker implements TiEventTransaction {
    private static GetUserInfoWorker Instance = new GetUserInfoWorker();

    public static void process(long userId, TiConnection connection, final TiCallback<TiContactInfo> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(113);
        request.addHeader((byte) 9, userId);

        TiTransaction transaction = connection.createTransaction(request);
        transaction.setEvent(Instance);
        transaction.setStateObject(callback);
        transaction.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse response) {
        TiHeader header = response.getHeader((byte) 10);
        // A response without header 10 gives the callback null, the same as a timeout, so callers
        // cannot tell a missing user from a lost reply.
        TiCallback<TiContactInfo> callback = (TiCallback<TiContactInfo>) transaction.getStateObject();
        if (header != null) {
            callback.process(TiObjectConverter.getObject(TiContactInfo.class, header.getValue()));
        } else {
            callback.process(null);
        }
    }

    @Override
    public void timeOut(TiTransaction transaction) {
        TiCallback<TiContactInfo> callback = (TiCallback<TiContactInfo>) transaction.getStateObject();
        callback.process(null);
    }
}
