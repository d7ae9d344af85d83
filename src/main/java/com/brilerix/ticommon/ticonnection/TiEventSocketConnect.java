/*
 * Outcome of an outgoing connect: the connection, or its failure.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiEventSocketConnect {

	void connected(TiConnection connection);

	void connectFailed();
}
