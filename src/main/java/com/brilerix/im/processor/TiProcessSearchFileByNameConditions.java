/*
 * Forwards a file search from a broadcast to the server and relays the answer back. process copies
 * headers 13 and 10 into a Data request with event 15 and stores the broadcast as the
 * transaction's state object. responseReceived uses that object to build and send the reply.
 */
package com.brilerix.im.processor;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessSearchFileByNameConditions implements TiBroadcastProcessEvent, TiEventTransaction {

	@Override
	public void process(TiBroadcast trans) {
		// Without a login the caller gets -4 and no request is sent.
		if (!TiMessenger.isLogin()) {
			trans.sendResponse((byte) -4);
			return;
		}
		TiRequest request = new TiRequest(TiRequestMethod.Data);
		request.setEvent(15);
		request.addHeader(trans.getRequest().getHeader((byte) 13));
		request.addHeader(trans.getRequest().getHeader((byte) 10));

		TiTransaction t = TiMessenger.getConnection().createTransaction(request);
		t.setEvent(this);
		// responseReceived casts this state object back to find the broadcast to answer.
		t.setStateObject(trans);
		t.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction trans, TiResponse response) {
		TiBroadcast broadcast = (TiBroadcast) trans.getStateObject();		
		TiResponse tran_response = broadcast.buildResponse(response.getResponseCode());

		// Results are copied only for a Pending reply: header 7 always, and header 10 when
		// present. Any other code is relayed with no headers.
		if (response.getResponseCode() == TiResponseCode.Pending) {
			tran_response.addHeader(response.getHeader((byte) 7));
			if(response.getHeader((byte) 10) != null){
				tran_response.addHeader(response.getHeader((byte) 10));
			}
		}
		broadcast.sendResponse(tran_response);
	}

	/**
	 * On timeout nothing is sent back to the broadcast.
	 */
	@Override
	public void timeOut(TiTransaction trans) {

	}

}
