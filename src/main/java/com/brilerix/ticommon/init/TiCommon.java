package com.brilerix.ticommon.init;

import com.brilerix.ticommon.ticleaner.TiCleaner;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;

/**
 * Sets up the common library: the trace level (printed to the console) and the size of the
 * cleaner's thread pool, which runs the expiry of transactions and idle connections.
 */
public class TiCommon {

	public static void initialize(TiTraceLevel level, int cleanerPoolSize) {
		TiTracer.initialize(level);
		TiCleaner.initialize(cleanerPoolSize);
	}
}
