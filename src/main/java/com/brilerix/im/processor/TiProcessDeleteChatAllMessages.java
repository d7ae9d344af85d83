/*
 * Clears chat history. When header 10 holds a serialized TiChatListModel, delete removes that
 * session's messages and resets its chat list entry to an empty last message. Without header 10,
 * every chat list entry is deleted instead. The broadcast is always answered OK afterwards.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class TiProcessDeleteChatAllMessages implements TiBroadcastProcessEvent{

    @Override
    public void process(TiBroadcast trans) {

        TiHeader header = trans.getRequest().getHeader((byte) 10);
        if(header!=null) {
            TiChatListModel chatListModel = TiObjectConverter.getObject(TiChatListModel.class, header.getValue());
            delete(chatListModel);
        }else{
            // This branch deletes only the chat list entries; TiChatMessageDb.deleteAll is not
            // called for them.
            ArrayList<TiChatListModel> list = TiChatListDb.getChatList();
            for (int i = 0;i < list.size();i++)
                TiChatListDb.delete(list.get(i));
        }
        trans.sendResponse(TiResponseCode.OK);
    }

    private void delete(TiChatListModel chatListModel){
        // All stored messages for the session go first. After that, the chat list row is rewritten
        // rather than removed.
        TiChatMessageDb.deleteAll(chatListModel.sessionId);
        // Group chats get a GroupMessage request with the logged-in user as source. One-to-one
        // chats get a Message request with source 0.
        if (chatListModel.isGroup()){
            TiRequest message = new TiRequest(TiRequestMethod.GroupMessage);
            chatListModel.message = message;
            chatListModel.sourceId = LoginInfo.getInstance().userId;
        }else{
            TiRequest message = new TiRequest(TiRequestMethod.Message);
            chatListModel.message = message;
            chatListModel.sourceId = 0L;
        }

        // Message type 0 and an empty body leave the row in the chat list, but with no stored last
        // message.
        chatListModel.messageType = 0;
        chatListModel.message.setBody("");
        TiChatListDb.update(chatListModel);
    }

}
