package com.brilerix.im.service.tibroadcast;

import com.brilerix.ticommon.timessage.TiMessage;

/**
 * Receives the event broadcasts registered with TiBroadcast.registerBroadcastListener. The message
 * is null when the event was sent without one.
 */
public interface TiBroadcastListener {

	void receive(TiMessage message);
}
