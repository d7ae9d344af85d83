/*
 * Listener told of each incoming request, wrapped as a transaction, and of connection loss.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;

public interface TiTransactionReceived {

	void transactionCreated(TiConnection connection, TiTransaction beginTrans);

	void disconnected(TiConnection connection);
}
