package com.brilerix.im.service.tibroadcast;

/**
 * Called on the broadcast thread pool for every request that arrives from the other side.
 */
public interface TiBroadcastReceived {

	void transactionCreated(TiBroadcast broadcast);
}
