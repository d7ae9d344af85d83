/*
 * Deletes one chat message, found by session id (header 1), delete type (header 11) and message id
 * string (header 7), then answers OK.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponseCode;

public class TiProcessDeleteChatMessages implements TiBroadcastProcessEvent{

    @Override
    public void process(TiBroadcast trans) {

            TiRequest request = trans.getRequest();
            long sessionId = request.getHeader((byte) 1).getLong();
            int deleteType = request.getHeader((byte) 11).getInt();
            String messageId = request.getHeader((byte) 7).getString();

            Long contactId;
            // Delete type 1 uses the logged-in user's id as the contact id, and any other type
            // uses 0. This is the same own-id-or-zero choice TiProcessDeleteChatAllMessages makes
            // for sources.
            if(deleteType == 1){
                contactId = LoginInfo.getInstance().userId;
            }else{
                contactId = 0L;
            }

            TiChatMessageDb.delete(sessionId, contactId, messageId);

        // The broadcast is answered OK without checking what the delete did.
        trans.sendResponse(TiResponseCode.OK);

    }
}
