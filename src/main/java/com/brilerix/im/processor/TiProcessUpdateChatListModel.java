/*
 * Decodes a chat list entry from header 10. It is written to the database only when a row with the
 * same sessionId and group flag already exists, so no new row is ever inserted. The caller gets OK
 * whether or not anything changed.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessUpdateChatListModel implements
		TiBroadcastProcessEvent {

	@Override
	public void process(TiBroadcast trans) {
		TiChatListModel chatListModel = TiObjectConverter.getObject(
				TiChatListModel.class, trans.getRequest()
						.getHeader((byte) 10).getValue());

		if (TiChatListDb.getChatListModel(chatListModel.sessionId,
				chatListModel.isGroup()) != null)
			TiChatListDb.update(chatListModel);
		
		trans.sendResponse(TiResponseCode.OK);
	}

}
