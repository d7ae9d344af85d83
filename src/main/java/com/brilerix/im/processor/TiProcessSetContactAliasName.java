/*
 * Forwards a contact alias change to the server. process copies headers 2 and 10 into a Service
 * request with event 18 and keeps the broadcast as the state object. When the server answers OK
 * with a contact record, the record is written to the contact table before the code is relayed.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessSetContactAliasName implements
		TiBroadcastProcessEvent, TiEventTransaction {

	@Override
	public void process(TiBroadcast trans) {
		// This processor replies -3 when not logged in, where the other processors here use -4.
		if (!TiMessenger.isLogin()) {
			trans.sendResponse((byte) -3);
			return;
		}
		TiRequest tran_request = new TiRequest(TiRequestMethod.Service);
		tran_request.addHeader(
				trans.getRequest().getHeader((byte) 2));
		tran_request.addHeader(trans.getRequest().getHeader((byte) 10));;
		tran_request.setEvent(18);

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

		if (response.getResponseCode() == TiResponseCode.OK) {
			// The null default makes a missing header 10 come back as null. The database is then
			// left alone, but the OK code is still relayed.
			byte[] value = response.getHeader((byte) 10,
					(byte[]) null);
			if (value != null) {
				TiContactInfo info = TiObjectConverter.getObject(
						TiContactInfo.class, value);
				TiContactDb.updateContact(info, null);
			}

		}
		// Every response code, OK or not, is passed to the broadcast unchanged.
		broadcast.sendResponse(response.getResponseCode());
	}

	/**
	 * On timeout the broadcast gets nothing.
	 */
	@Override
	public void timeOut(TiTransaction trans) {

	}

}
