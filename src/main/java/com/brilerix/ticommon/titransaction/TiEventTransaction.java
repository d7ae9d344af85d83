package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.timessage.TiResponse;

/**
 * Outcome of an outgoing request: each response (several while they are Pending), or the timeout.
 */
public interface TiEventTransaction {

	void responseReceived(TiTransaction transaction, TiResponse response);

	void timeOut(TiTransaction transaction);
}
