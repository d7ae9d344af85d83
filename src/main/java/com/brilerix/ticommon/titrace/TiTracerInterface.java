/*
 * A single sink taking a trace level and the text to write.
 */
package com.brilerix.ticommon.titrace;

public interface TiTracerInterface {

	void write(TiTraceLevel level, String context);
}
