package com.brilerix.im.service.tibroadcast;

import com.brilerix.ticommon.timessage.TiResponse;

/**
 * Answer side of a TiBroadcast request: each response for it (-13 ones keep it open), or its
 * expiry when none finished it in time.
 */
public interface TiBroadcastEvent {

	void responseReceived(TiBroadcast broadcast, TiResponse response);

	void timeOut(TiBroadcast broadcast);
}
