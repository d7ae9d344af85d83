/*
 * Resends stored chat messages once, when a flag is armed. A caller arms the flag with
 * setResendStatus(true), and checkResendStatus runs the resend and then clears the flag. Each
 * stored message is rebuilt as a request with the same id, its headers minus types 3, 6 and 8, and
 * its body if present. It is then broadcast through a shared listener.
 */
package com.brilerix.im.util;

import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.ArrayList;

public class ResendTiMessageUtils {
	private static boolean RESEND_ALREADY = false;
	
	public static void setResendStatus(boolean bool){
		RESEND_ALREADY = bool;
	}

	public static void checkResendStatus() {
		if (RESEND_ALREADY) {
			resendTiMessage();// 重发消息
			// Cleared only after resendTiMessage returns; if it throws, the flag stays set and the
			// next check tries again.
			RESEND_ALREADY = false;
		}
	}

	private static void resendTiMessage() {
		ArrayList<TiChatMessage> resendmessagelist = TiChatMessageDb.readResendMessage();
		for (int i = 0; i < resendmessagelist.size(); i++) {
			TiChatMessage message = resendmessagelist.get(i);
			// The rebuilt request keeps the stored message's id.
			TiRequest req = new TiRequest(message.message.getId());
			for (TiHeader header : message.message.getHeaders()) {
				byte type = header.getType();
				// 类型为3、6、8的头不随重发的请求带出
				if (type == 3
						|| type == 6
						|| type == 8) {
					continue;
				}
				req.addHeader(header);
			}
			if (message.message.getBody() != null) {
				req.setBody(message.message.getBody());
			}
			TiBroadcast bc = TiBroadcast.create(req);
			bc.setEvent(event);
			bc.sendRequest();

		}
	}

	/**
	 * Shared by every resend; both callbacks are empty, so responses and timeouts for resent
	 * requests are ignored.
	 */
	private static TiBroadcastEvent event = new TiBroadcastEvent() {
		@Override
		public void responseReceived(TiBroadcast source, TiResponse response) {

		}

		@Override
		public void timeOut(TiBroadcast source) {
		}
	};

}
