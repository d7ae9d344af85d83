/*
 * Rebuilds the local group tables from the server. work() clears the groups and requests the group
 * list. Each Pending response starts a member fetch for every valid group. _initCount counts the
 * outstanding pieces of work, and the callback receives true only when the count reaches zero. A
 * timeout or an error code sets the count to -1 and reports false. After that, later decrements
 * never reach zero, so true cannot follow.
 */
package com.brilerix.im.network;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.network.GroupProcessor;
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
import java.util.concurrent.atomic.AtomicInteger;

public class TiInitialGroupWorker {
	private TiCallback<Boolean> _callback;
	/**
	 * Pending-work counter. It holds one unit for the list response, one for work() itself until
	 * sendRequest returns, and one for each member fetch still running.
	 */
	private AtomicInteger _initCount;

	public TiInitialGroupWorker(TiCallback<Boolean> callback) {
		this._initCount = new AtomicInteger(0);
		this._callback = callback;
	}

	public boolean work(final TiConnection conn) {
		TiGroupDb.deleteAllGroups(TiMessengerService.getInstance());
		TiRequest request = new TiRequest(TiRequestMethod.GroupService);
		request.addHeader((byte) 2, LoginInfo.getInstance().userId);
		request.setEvent(GroupProcessor.EVENT_GET_GROUP_LIST);
		TiTransaction trans = conn.createTransaction(request);
		trans.setEvent(new TiEventTransaction() {
			@Override
			public void timeOut(TiTransaction transaction) {
				TiInitialGroupWorker.this._initCount.set(-1);
				TiInitialGroupWorker.this._callback.process(false);
			}

			@Override
			public void responseReceived(TiTransaction transaction, TiResponse response) {
				switch (response.getResponseCode()) {
					case TiResponseCode.OK:
						// The OK releases the unit held for the list response.
						if (_initCount.decrementAndGet() == 0)
							TiInitialGroupWorker.this._callback.process(true);
						break;
					case TiResponseCode.Pending:
						Iterator<TiHeader> iterator = response.getHeaders((byte) 10).iterator();
						while (iterator.hasNext()) {
							TiGroupInfo group = TiObjectConverter.getObject(TiGroupInfo.class, iterator.next().getValue());
							// Groups that fail to convert, or that have an id of 0 or below, are
							// skipped and never counted.
							if (group != null && group.id > 0) {
								final TiGroupInfo groupInfo = group;
								TiInitialGroupWorker.this._initCount.incrementAndGet();
								GroupWorker.getGroupMembers(conn, group.id, new TiCallback<ArrayList<TiGroupMember>>() {
									@Override
									public void process(ArrayList<TiGroupMember> result) {
										ArrayList<TiContactInfo> contacts = new ArrayList<TiContactInfo>();
										for (TiGroupMember mem :
												result) {
											contacts.add(mem.contactInfo);
											// Contact data is moved into the contact table and
											// cleared from each member before the members are
											// stored.
											mem.contactInfo = null;
										}
										TiContactDb.updateGroupContacts(contacts);
										TiGroupDb.insertGroupMembers(BrilerixApplication.getInstance(), groupInfo.id, result);
										TiGroupDb.replaceGroupInfo(BrilerixApplication.getInstance(), groupInfo);
										// Example with two groups: the count starts at 2, becomes
										// 4 after the Pending response, drops to 3 after
										// sendRequest, 2 after the OK, and 0 after both member
										// fetches.
										if (TiInitialGroupWorker.this._initCount.decrementAndGet() == 0)
											TiInitialGroupWorker.this._callback.process(true);
									}
								});
							}
						}
						break;
					default:
						TiInitialGroupWorker.this._initCount.set(-1);
						TiInitialGroupWorker.this._callback.process(false);
						break;
				}
			}
		});
		// Two units are taken before sending: one for the OK response, and one held by this method
		// so fast responses cannot reach zero while sendRequest is still running.
		this._initCount.incrementAndGet();
		this._initCount.incrementAndGet();
		trans.sendRequest();

		if (this._initCount.decrementAndGet() == 0)
			this._callback.process(true);

		return true;
	}
}
