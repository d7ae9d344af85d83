/*
 * Deletes one chat list entry, decoded from header 10 of the broadcast, and answers OK. Header 10
 * must be present, since it is read without a null check.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessDeleteChatListModel implements TiBroadcastProcessEvent{
    @Override
    public void process(TiBroadcast trans) {

        TiHeader header = trans.getRequest().getHeader((byte) 10);
            TiChatListModel chatListModel = TiObjectConverter.getObject(TiChatListModel.class, header.getValue());
            // The entry is deleted as decoded, without first checking that a matching row exists.
            // The reply is OK either way.
            TiChatListDb.delete(chatListModel);

        trans.sendResponse(TiResponseCode.OK);

    }
}
