/*
 * Recalls chat messages on the server and, after a successful recall, rewrites the stored message
 * locally. Header 11 of the caller's request chooses between a GroupMessage and a Message request.
 * The same header is read again in responseReceived from the broadcast kept as state, so both
 * methods make the same choice. On failure the caller receives -3 with a failure text from string
 * resources.
 */
package com.brilerix.im.processor;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessRecallChatMessages implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast broadcast) {

        if(!TiMessenger.isLogin()){
            broadcast.sendResponse((byte) -4);
            return;
        }

        // Header 11 equal to 1 sets isSelfRecall; any other value, such as 0, selects the Message
        // method.
        boolean isSelfRecall = (broadcast.getRequest().getHeader((byte) 11).getInt() == 1);


        TiRequest request = new TiRequest(isSelfRecall ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);

        // Forward all headers except the recall type and header 16
        for(TiHeader header : broadcast.getRequest().getHeaders()) {
            if (header.getType() == 11)
                continue;
            if (header.getType() == 16)
                continue;
            request.addHeader(header);
        }
        // The caller's header 11 is replaced by -1 here; header 16 is dropped without replacement.
        request.addHeader((byte) 11, -1);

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
        if(response.getResponseCode() == TiResponseCode.OK){

            // The caller is told OK before the local database update runs.
            broadcast.sendResponse(TiResponseCode.OK);

            boolean isSelfRecall = (broadcast.getRequest().getHeader((byte) 11).getInt() == 1);
            // The message type is 8 when isSelfRecall is set and 2 otherwise. The message carries
            // header 11 set to -1, all headers of the caller's request and the mark_self_recall
            // text as its body.
            TiMessage message = new TiMessage(isSelfRecall ? (byte) 8 : (byte) 2);
            message.addHeader((byte) 11, -1);
            message.addHeaders(broadcast.getRequest().getHeaders());
            message.setBody(BrilerixApplication.getInstance().getString(R.string.mark_self_recall));

            // The current user's id is passed only when isSelfRecall is set; otherwise null.
            Long uid = isSelfRecall ? Long.valueOf(LoginInfo.getInstance().userId) : null;

            // Headers 2 and 7 come from the caller's headers copied into the message, and header 8
            // is read from the caller's request.
            TiChatMessageDb.updateRecallMessage(message.getHeader((byte) 2).getLong(),
                    uid,
                    message.getHeader((byte) 7).getValue(),
                    message,
                    broadcast.getRequest().getHeader((byte) 8).getLong());
        }
        else{

            TiResponse res = broadcast.buildResponse((byte) -3);
            if(response.getHeader((byte) 8)!=null) {
                // The value from header 8 is divided by 1000 and then by 60, so 180000 becomes 3.
                // The body is the same failure text in either branch.
                long _limitTime = response.getHeader((byte) 8).getLong();
                _limitTime = _limitTime/1000L/60L;
                res.setBody(BrilerixApplication.getInstance().getString(R.string.dialog_message_recall_failure_text));

            }else{
                res.setBody(BrilerixApplication.getInstance().getString(R.string.dialog_message_recall_failure_text));

            }
            broadcast.sendResponse(res);
        }

    }
}
