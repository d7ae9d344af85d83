/*
 * Trace sink that prints records above Warn level to standard error and all others to standard
 * output.
 */
package com.brilerix.ticommon.titrace;

public class TiTraceOutput implements TiTracerInterface {

	@Override
	public void write(TiTraceLevel level, String context) {
		if (level.getValue() > TiTraceLevel.Warn.getValue())
			System.err.println(context);
		else
			System.out.println(context);
	}

}
