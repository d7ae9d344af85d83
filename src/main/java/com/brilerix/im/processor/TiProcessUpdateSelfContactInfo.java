/*
 * Sends the user's own profile change to the server and refreshes the local copy on success. All
 * headers of the broadcast are copied into a Service request with event 4. On OK, the contact
 * decoded from header 10 becomes LoginInfo's userInfo, which is then saved and written to the
 * contact table. The change is also announced with remote broadcast 1 carrying userId in header 7,
 * and the caller gets OK with that same header.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessUpdateSelfContactInfo implements
		TiBroadcastProcessEvent, TiEventTransaction {

	@Override
	public void process(TiBroadcast trans) {
		if (!TiMessenger.isLogin()) {
			trans.sendResponse((byte) -4);
			return;
		}
		TiRequest tran_request = new TiRequest(TiRequestMethod.Service);
		tran_request.addHeaders(trans.getRequest().getHeaders());
		tran_request.setEvent(4);

		TiTransaction t = TiMessenger.getConnection()
				.createTransaction(tran_request);
		t.setEvent(this);
		t.setStateObject(trans);
		t.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction trans,
			TiResponse response) {
		TiBroadcast broadcast = (TiBroadcast) trans.getStateObject();
		// Any code other than OK is answered with -3 instead of the server's own code.
		if (response.getResponseCode() == TiResponseCode.OK) {

			TiContactInfo m = TiObjectConverter.getObject(TiContactInfo.class,
					response.getHeader((byte) 10).getValue());
			
			// A stored local alias wins over the server's. If the stored contact has flag 1 and
			// aliasName "Boss", m.aliasName becomes "Boss". With flag 0 or an empty alias, the
			// server's value is kept.
			TiContactInfo c = TiContactDb.getContact(m.userId);
			if (c!=null) {
				if (c.flag == 1
						&& c.aliasName!=null && c.aliasName.length()>0) {
					m.aliasName = c.aliasName;
				}
			}
			// The login info is updated and saved before the contact table and the remote
			// broadcast, so it already holds the new profile when the broadcast goes out.
			LoginInfo.getInstance().userInfo = m;
			LoginInfo.saveInstance();
			// 更新数据库
			TiContactDb.updateContact(m, null);
			
			//发送广播，通知更新
			TiMessage msg = new TiMessage((byte) 1);
			msg.addHeader((byte) 7,m.userId);
			TiBroadcast.sendRemoteBroadcast(1, msg);
			
			TiResponse resp = broadcast
					.buildResponse(TiResponseCode.OK);
			resp.addHeader((byte) 7,m.userId);
			broadcast.sendResponse(resp);
		} else
			broadcast.sendResponse((byte) -3);

	}

	/**
	 * On timeout the broadcast gets nothing.
	 */
	@Override
	public void timeOut(TiTransaction trans) {

	}

}
