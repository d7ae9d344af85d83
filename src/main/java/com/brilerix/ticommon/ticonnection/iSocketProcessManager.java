package com.brilerix.ticommon.ticonnection;

/**
 * Hands each new connection its processer.
 */
public interface iSocketProcessManager {

	iSocketProcesser get(TiConnection conn);
}
