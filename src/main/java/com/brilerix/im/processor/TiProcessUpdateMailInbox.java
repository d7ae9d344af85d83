/*
 * Updates one mail row chosen by header 9. Header 11 picks the field, with 0 for the star mark and
 * 1 for the unread state, and header 7 supplies the new value.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiResponseCode;

public class TiProcessUpdateMailInbox implements 
	TiBroadcastProcessEvent {
		public void process(TiBroadcast trans) {
			int event = trans.getRequest().getHeader((byte) 11).getInt();
			long mail_id = trans.getRequest().getHeader(
					(byte) 9).getLong();
			int result = trans.getRequest().getHeader((byte) 7).getInt();
			// Any event value other than 0 or 1 changes nothing, but OK is still returned.
			if(event == 0) {
				TiMailListDb.updateStarTarget(mail_id,result);
			}else if (event == 1) {
				TiMailListDb.updateUnReadState(mail_id, result);
			}
			
			trans.sendResponse(TiResponseCode.OK);
		}
}
