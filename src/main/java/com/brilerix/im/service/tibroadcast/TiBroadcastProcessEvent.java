package com.brilerix.im.service.tibroadcast;

/**
 * Handles one request that arrived through TiBroadcast; the handler answers on the broadcast.
 */
public interface TiBroadcastProcessEvent {

	void process(TiBroadcast broadcast);
}
