package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Gives every connection a TiTransactionProcesser. A processer comes back through put once its
 * connection is disposed and is reused for a later connection.
 */
public class TiTransactionProcessManager implements iSocketProcessManager {

	private ConcurrentLinkedQueue<TiTransactionProcesser> _idle = new ConcurrentLinkedQueue<TiTransactionProcesser>();

	@Override
	public iSocketProcesser get(TiConnection conn) {
		TiTransactionProcesser processer = _idle.poll();
		if (processer == null)
			return new TiTransactionProcesser(this, conn);

		// The event belonged to the old connection; the new owner sets its own.
		processer.setEvent(null);
		processer.setConnection(conn);
		return processer;
	}

	void put(TiTransactionProcesser processer) {
		_idle.add(processer);
	}
}
