package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiUtil;

import java.nio.ByteBuffer;

/**
 * One message part: a type byte and its value. Numbers are big-endian (int 4 bytes, long 8 bytes)
 * and strings UTF-8. toBytes writes type, length (one byte up to 127, else two bytes with the top
 * bit set) and value.
 */
public class TiHeader {

	private byte _type;
	private byte[] _value;

	public TiHeader(byte type) {
		this(type, new byte[0]);
	}

	public TiHeader(byte type, byte value) {
		this(type, new byte[] { value });
	}

	public TiHeader(byte type, byte[] value) {
		_type = type;
		_value = value;
	}

	public TiHeader(byte type, int value) {
		this(type, ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
	}

	public TiHeader(byte type, long value) {
		this(type, TiUtil.getBytes(value));
	}

	public TiHeader(byte type, String value) {
		this(type, TiUtil.getBytes(value));
	}

	public byte getType() {
		return _type;
	}

	public byte[] getValue() {
		return _value;
	}

	public void setValue(byte[] value) {
		_value = value;
	}

	/**
	 * The first value byte, or 0 for an empty value.
	 */
	public byte getByte() {
		return _value.length > 0 ? _value[0] : 0;
	}

	/**
	 * Like TiUtil.getInt, a value of another width gives -1.
	 */
	public short getShort() {
		if (_value.length != Short.BYTES)
			return -1;
		return ByteBuffer.wrap(_value).getShort();
	}

	public int getInt() {
		return TiUtil.getInt(_value);
	}

	public long getLong() {
		return TiUtil.getLong(_value);
	}

	public String getString() {
		return TiUtil.toString(_value);
	}

	public String getHexString() {
		return TiHelperHex.getHexString(_value);
	}

	public byte[] toBytes() {
		int length = _value.length;
		int lengthSize = length > 127 ? 2 : 1;
		byte[] buffer = new byte[1 + lengthSize + length];

		buffer[0] = _type;
		if (lengthSize == 1)
			buffer[1] = (byte) length;
		else {
			buffer[1] = (byte) (0x80 | (length >> 8));
			buffer[2] = (byte) length;
		}
		System.arraycopy(_value, 0, buffer, 1 + lengthSize, length);
		return buffer;
	}

	@Override
	public String toString() {
		return "Header[" + (_type & 0xFF) + "](" + _value.length + "): " + getHexString() + TiMessage.LR;
	}
}
