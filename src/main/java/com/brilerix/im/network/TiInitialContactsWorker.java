/*
 * Rebuilds the local contact table from the server. work() empties the table and sends a
 * contact-list request. responseReceived then collects contacts from each Pending response into
 * _userList. On OK it writes the logged-in user and the collected list to the database and reports
 * true. Any other code, or a timeout, reports false.
 */
package com.brilerix.im.network;

import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Iterator;

public class TiInitialContactsWorker implements TiEventTransaction {
	private TiCallback<Boolean> _callback;
	/**
	 * Filled across several Pending responses and written to the database only on the final OK.
	 */
	private ArrayList<TiContactInfo> _userList;

	public TiInitialContactsWorker(TiCallback<Boolean> callback) {
		this._callback = callback;
		this._userList = new ArrayList<TiContactInfo>();
	}

	public void work(TiConnection conn) {
		// Contacts are deleted before the request is sent, so a failed or timed-out request leaves
		// the table without the old entries.
		TiContactDb.deleteAllContacts();
		TiRequest request = new TiRequest(TiRequestMethod.Service);
		request.addHeader((byte) 9, 0L);
		request.setEvent(TiMessengerEvent.GET_CONTACT_LIST);
		TiTransaction trans = conn.createTransaction(request);
		trans.setEvent(this);
		trans.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction transaction, TiResponse response) {
		switch (response.getResponseCode()) {
			case TiResponseCode.OK:
				TiContactDb.updateContact(LoginInfo.getInstance().userInfo, 0);
				TiContactDb.insertFriendList(_userList);
				_callback.process(true);
				break;
			// Pending carries one batch of type-10 headers; each header value is converted to a
			// TiContactInfo and appended, and no callback fires yet.
			case TiResponseCode.Pending:
				if (response.getHeader((byte) 10) != null) {
					Iterator<TiHeader> iterator = response.getHeaders((byte) 10).iterator();
					while (iterator.hasNext()) {
						TiContactInfo info = TiObjectConverter.getObject(TiContactInfo.class, iterator.next().getValue());
						_userList.add(info);
					}
				}
				break;
			// Any other response code ends the transaction with false, and the contacts collected
			// so far are not saved.
			default:
				this._callback.process(false);
		}
	}

	@Override
	public void timeOut(TiTransaction transaction) {
		this._callback.process(false);
	}
}
