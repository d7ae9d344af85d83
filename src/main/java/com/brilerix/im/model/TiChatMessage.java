package com.brilerix.im.model;

import com.brilerix.ticommon.timessage.TiMessage;

/**
 * One stored chat message as TiChatMessageDb reads it. id is the server sequence number,
 * messageId the hex of the message key, sourceId the group sender (0 in a one-to-one chat) and
 * message the stored TiMessage.
 */
public class TiChatMessage {
    public long id;
    public long sessionId;
    public Long sourceId;
    public String messageId;
    public int type;
    public int status;
    public long dateTime;
    public TiMessage message;
}
