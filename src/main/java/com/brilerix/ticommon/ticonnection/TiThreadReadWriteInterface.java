package com.brilerix.ticommon.ticonnection;

import java.nio.channels.SelectionKey;

/**
 * The selector thread a connection is registered with. The add methods only queue the request and
 * wake the selector, because interest changes must happen on the selector thread.
 */
public interface TiThreadReadWriteInterface {

	void addNewConnection(TiConnection connection);

	void addReadKey(SelectionKey key);

	void addWriteKey(SelectionKey key);
}
