/*
 * Callback that receives each newly accepted incoming connection.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiEventSocketAccept {

	void accept(TiConnection connection);
}
