/*
 * A checked exception carrying only a message text, which callers must declare or catch.
 */
package com.brilerix.ticommon.timessage;

public class TiMessageParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public TiMessageParseException(String message) {
		super(message);
	}
}
