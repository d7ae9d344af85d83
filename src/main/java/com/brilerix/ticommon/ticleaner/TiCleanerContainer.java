package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedList;

/**
 * The objects that share one expiry, oldest first.
 */
public class TiCleanerContainer {

	public final long ExpireMillis;
	public final TiLinkedList<TiCleanerObject> List;

	public TiCleanerContainer(Long expireMillis, TiLinkedList<TiCleanerObject> list) {
		ExpireMillis = expireMillis;
		List = list;
	}
}
