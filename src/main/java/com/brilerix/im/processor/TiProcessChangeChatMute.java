/*
 * Applies a chat mute change, sent as a serialized TiChatListModel in header 10, to group settings
 * or contact data, then to the chat list. Groups go through GroupWorker.setGroupSetting and answer
 * the broadcast later, from its callback. One-to-one chats update the contact row and answer OK at
 * once. In both branches the code then carries on without waiting: mute 1 sends local broadcast 32
 * with the session id, and the chat list row is updated only if it already exists.
 */
package com.brilerix.im.processor;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.network.GroupWorker;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessChangeChatMute implements TiBroadcastProcessEvent {

    @Override
    public void process(final TiBroadcast trans) {
        TiChatListModel chatListModel = TiObjectConverter.getObject(TiChatListModel.class, trans.getRequest().getHeader((byte) 10).getValue());

        if (chatListModel.isGroup()){
            TiGroupInfo info = TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(),chatListModel.sessionId);
            // Only a mute value of 1 turns push rejection on. Any other value turns it off.
            info.setRejectPUSH(chatListModel.mute == 1);

            // The group branch answers from this callback: true gives OK and false gives -3. The
            // lines after the if/else may run before this callback does.
            GroupWorker.setGroupSetting(TiMessenger.getConnection(), info, new TiCallback<Boolean>() {
                @Override
                public void process(Boolean b) {
                    if (b)
                        trans.sendResponse(TiResponseCode.OK);
                    else
                        trans.sendResponse((byte) -3);
                }
            });

        }else{
            TiContactInfo contactInfo = TiContactDb.getContact(chatListModel.sessionId);
            // When no contact exists for the session, nothing is written, but the broadcast is
            // still answered OK.
            if(contactInfo != null){
                contactInfo.mute = chatListModel.mute;
                TiContactDb.updateContactMute(contactInfo.userId, contactInfo.mute);
            }

            trans.sendResponse(TiResponseCode.OK);

        }

        // Only muting (value 1) sends local broadcast 32. Unmuting sends no broadcast.
        if (chatListModel.mute == 1){
            TiMessage message = new TiMessage((byte) 1);
            message.addHeader((byte) 1,chatListModel.sessionId);
            TiBroadcast.sendLocalBroadcast(32,message);
        }

        // If the chat list has no row for this session and group flag, the method returns without
        // writing one.
        if (TiChatListDb.getChatListModel(chatListModel.sessionId,chatListModel.isGroup()) == null)
            return;

        TiChatListDb.update(chatListModel);

    }
}
