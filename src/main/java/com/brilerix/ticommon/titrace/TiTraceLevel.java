package com.brilerix.ticommon.titrace;

/**
 * Ordered by value: a tracer set to one level writes that level and every higher one.
 */
public enum TiTraceLevel {

	Debug(0), Info(1), Warn(2), Error(3), Critical(4);

	private final int _value;

	TiTraceLevel(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}
}
