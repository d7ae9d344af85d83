package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

/**
 * Consumes what one connection receives. The buffer handed to read is reused afterwards, so the
 * processer must take what it needs during the call.
 */
public interface iSocketProcesser {

	void read(TiConnection conn, ByteBuffer buffer);

	void setEvent(Object event);

	void onDisconnected(TiConnection conn);

	void dispose(TiConnection conn);
}
