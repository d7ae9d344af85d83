/*
 * Describes one chat-list entry whose annotated fields are serialized by id; messageId and message
 * carry no annotation. get loads the entry from TiChatListDb, or builds a new one for the session
 * when none is stored.
 */
package com.brilerix.im.model;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiChatListModel {
    @TiFieldAnnotation(id = 1)
    public Long sessionId;
    @TiFieldAnnotation(id = 2)
    public long sourceId;
    @TiFieldAnnotation(id = 3)
    public Integer messageType;
    @TiFieldAnnotation(id = 4)
    public Integer isTop;
    @TiFieldAnnotation(id = 5)
    public Integer unread;
    @TiFieldAnnotation(id = 6)
    public Long dateTime;
    @TiFieldAnnotation(id = 7)
    public Integer status;
    @TiFieldAnnotation(id = 8)
    public Integer mute;

    public byte[] messageId;
    public TiMessage message;

    public boolean isGroup() {
        // An entry counts as a group when sourceId is positive.
        return sourceId > 0;
    }

    public static TiChatListModel get(long sessionId, boolean isGroup) {
        TiChatListModel model = TiChatListDb.getChatListModel(sessionId, isGroup);
        if (model == null) {
            model = new TiChatListModel();
            model.sessionId = sessionId;
            // A new group entry takes the current user's id as sourceId, so a LoginInfo instance
            // must exist; a positive id makes isGroup return true.
            if (isGroup) model.sourceId = LoginInfo.getInstance().userId;
        }
        return model;
    }
}
