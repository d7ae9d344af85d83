/*
 * Two message kinds, each with a fixed int: Request 0, Response 1.
 */
package com.brilerix.ticommon.timessage;

public enum TiMessageType {

	Request(0), Response(1);

	private final int _value;

	TiMessageType(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}
}
