package com.brilerix.ticommon.timessage;

/**
 * The message body: a part of type 0xFF, written after all headers.
 */
public class TiBody extends TiHeader {

	public static final byte TYPE = (byte) 0xFF;

	public TiBody(byte[] value) {
		super(TYPE, value);
	}

	public TiBody(String value) {
		super(TYPE, value);
	}

	@Override
	public String toString() {
		return "Body(" + getValue().length + "): " + getString() + TiMessage.LR;
	}
}
