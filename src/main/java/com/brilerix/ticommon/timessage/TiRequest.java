package com.brilerix.ticommon.timessage;

/**
 * A message whose id is a method (TiRequestMethod).
 */
public class TiRequest extends TiMessage {

	public TiRequest(byte method) {
		super(method);
	}

	public byte getMethod() {
		return getId();
	}
}
