/*
 * Holds one protocol message in memory and serializes it to the byte layout that TiMessageParser
 * reads back: an id byte, a run of type-length-value elements, then a 0x00 terminator. The id byte
 * decides whether the message is a request or a response (unsigned value below 240 is a request),
 * and which name is looked up in TiRequestMethod or TiResponseCode. Headers are kept in insertion
 * order in a list. The sequence header (type 0xFE) is held apart, and the event header (type 0x10)
 * is both remembered and listed. toBytes always writes the listed headers, then the sequence, then
 * the body, then the terminator, whatever order they were added in.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TiMessage {

	/**
	 * Line separator placed by toString after each of its opening lines.
	 */
	protected static final String LR = "\r\n";
	private byte _id;
	private TiMessageType _type;
	private TiHeader _event;
	private TiHeader _cseq;
	private List<TiHeader> _headers;
	private TiBody _body;
	/**
	 * Only stored and returned here; toBytes does not read it.
	 */
	private int _length;

	public TiMessage(byte id) {
		_id = id;
		if (isRequest())
			_type = TiMessageType.Request;
		else
			_type = TiMessageType.Response;

		_headers = new LinkedList<TiHeader>();
	}

	/**
	 * Masks the id to its unsigned value, so 0xF0..0xFF (240 to 255) are responses and 0x00..0xEF
	 * are requests; the parser splits ids at the same 0xF0 boundary.
	 */
	public boolean isRequest() {
		if (((int) _id & 0xFF) < 240)
			return true;
		else
			return false;
	}

	public byte getId() {
		return _id;
	}

	public TiMessageType getMessageType() {
		return _type;
	}

	public String getMessageName() {
		if (_type == TiMessageType.Request)
			return TiRequestMethod.get(_id);
		else
			return TiResponseCode.get(_id);
	}

	public void setCsquence(int sequence) {
		// Kept outside _headers so toBytes places it after every listed header; a second call
		// replaces the earlier sequence.
		_cseq = new TiHeader((byte) 0xFE, sequence);
	}

	public TiHeader getCsquence() {
		return _cseq;
	}

	public void setEvent(int event) {
		_event = new TiHeader((byte) 0x10, event);
		// Each call appends another 0x10 header while _event points only to the newest, so
		// getHeader((byte) 0x10) still returns the first one added.
		_headers.add(_event);
	}

	public int getEvent() {
		if (_event == null)
			return -1;
		else
			return _event.getInt();
	}

	public void addHeader(TiHeader header) {

		if (header == null)
			return;

		// Routes by type: 0xFE replaces the sequence header instead of being listed, 0x10 is
		// remembered as the event and also listed, and any other type is appended. The parser
		// relies on this to rebuild both special headers.
		if (header.getType() == (byte) 0xFE)
			_cseq = header;
		else if (header.getType() == (byte) 0x10) {
			_event = header;
			_headers.add(header);
		} else
			_headers.add(header);
	}

	public void addHeaders(List<TiHeader> headers) {
		// Appends the given list as is, without the 0xFE/0x10 routing of addHeader(TiHeader).
		_headers.addAll(headers);
	}

	/**
	 * The typed overloads build a header from key and value and append it directly, so they skip
	 * the type routing too; each returns the new header so the caller can change it further.
	 */
	public TiHeader addHeader(byte key, byte value) {
		TiHeader header = new TiHeader(key, value);
		_headers.add(header);
		return header;
	}

	public TiHeader addHeader(byte key, TiMessage message) {
		// Nests a whole message by using its serialized bytes as the header value.
		return addHeader(key, message.toBytes());
	}

	public TiHeader addHeader(byte key, byte[] value) {
		TiHeader header = new TiHeader(key, value);
		_headers.add(header);
		return header;
	}

	/**
	 * The value comes first here, unlike the other overloads, so this Object form is chosen only
	 * when the first argument is not a byte.
	 */
	public TiHeader addHeader(Object value, byte key) {
		TiHeader header = new TiHeader(key, TiObjectConverter.getBytes(value));
		_headers.add(header);
		return header;
	}

	public TiHeader addHeader(byte key, int value) {
		TiHeader header = new TiHeader(key, value);
		_headers.add(header);
		return header;
	}

	public TiHeader addHeader(byte key, long value) {
		TiHeader header = new TiHeader(key, value);
		_headers.add(header);
		return header;
	}

	public TiHeader addHeader(byte key, String value) {
		TiHeader header = new TiHeader(key, value);
		_headers.add(header);
		return header;
	}

	public List<TiHeader> getHeaders() {
		return _headers;
	}

	public TiHeader getHeader(byte key) {
		// Returns the first listed header of that type. A sequence header stored by setCsquence or
		// addHeader(TiHeader) is not in the list, so it yields null here.
		for (TiHeader temp : _headers)
			if (temp.getType() == key)
				return temp;

		return null;
	}

	public List<TiHeader> getHeaders(byte key) {
		// Returns a new list, empty when no header matches.
		List<TiHeader> headers = new LinkedList<TiHeader>();

		for (TiHeader temp : _headers)
			if (temp.getType() == key)
				headers.add(temp);

		return headers;
	}

	/**
	 * The overload is picked by the static type of the default, and the byte and short forms still
	 * return int. For example, getHeader(k, 0L) reads the header with getLong and returns 0 only
	 * when key k is absent.
	 */
	public int getHeader(byte key, byte defaultValue) {
		TiHeader header = getHeader(key);

		if (header != null)
			return header.getByte();
		else
			return defaultValue;
	}

	public int getHeader(byte key, short defaultValue) {
		TiHeader header = getHeader(key);

		if (header != null)
			return header.getShort();
		else
			return defaultValue;
	}

	public int getHeader(byte key, int defaultValue) {
		TiHeader header = getHeader(key);

		if (header != null)
			return header.getInt();
		else
			return defaultValue;
	}

	public long getHeader(byte key, long defaultValue) {
		TiHeader header = getHeader(key);

		if (header != null)
			return header.getLong();
		else
			return defaultValue;
	}

	public String getHeader(byte key, String defaultValue) {
		TiHeader header = getHeader(key);

		if (header != null)
			return header.getString();
		else
			return defaultValue;
	}

	public byte[] getHeader(byte key, byte[] defaultValue) {
		TiHeader header = getHeader(key);

		if (header != null)
			return header.getValue();
		else
			return defaultValue;
	}

	public TiBody getBody() {
		return _body;
	}

	public void setBody(TiMessage message) {
		// Nests a whole message as the body through its serialized bytes.
		setBody(message.toBytes());
	}

	public void setBody(TiBody body) {
		// Unlike the byte[] and String forms, a null argument is stored here and clears the body.
		_body = body;
	}

	public void setBody(byte[] body) {
		// A null array leaves any existing body unchanged.
		if (body != null)
			_body = new TiBody(body);
	}

	public void setBody(String body) {
		if (body != null)
			_body = new TiBody(body);
	}

	public byte[] toBytes() {
		// create byte for buffer size.
		int size = 0;

		// Each element reserves its value length plus a type byte and a length prefix of one byte,
		// or two when the value exceeds 127 bytes, matching the parser's two-byte length form;
		// e.g. a 200-byte value reserves 203 bytes.
		for (TiHeader header : _headers)
			size += header.getValue().length + (header.getValue().length > 127 ? 3 : 2);

		if (_cseq != null)
			size += _cseq.getValue().length + (_cseq.getValue().length > 127 ? 3 : 2);

		if (_body != null)
			size += _body.getValue().length + (_body.getValue().length > 127 ? 3 : 2);

		// Returns null instead of a buffer when the elements together exceed 0x7FFFFF bytes.
		if (size > 0x7FFFFF)
			return null;

		// The two extra bytes hold the leading id and the trailing 0x00 terminator.
		byte[] buffer = new byte[size + 2];

		buffer[0] = _id;

		int offset = 1;
		byte[] value;

		for (TiHeader header : _headers) {
			value = header.toBytes();
			System.arraycopy(value, 0, buffer, offset, value.length);
			offset += value.length;
		}

		if (_cseq != null) {
			value = _cseq.toBytes();
			System.arraycopy(value, 0, buffer, offset, value.length);
			offset += value.length;
		}

		if (_body != null) {
			value = _body.toBytes();
			System.arraycopy(value, 0, buffer, offset, value.length);
			offset += value.length;
		}

		// A 0x00 type byte is what closes a message in TiMessageParser. If every element's toBytes
		// length matches the size reserved above, offset here is the last index.
		buffer[offset] = 0x00;

		return buffer;
	}

	public void setLength(int length) {
		_length = length;
	}

	public int getLength() {
		return _length;
	}

	/**
	 * Builds a key such as F:<hex of header 0x01>-T:<hex of 0x02>-C:<hex of 0x03>-Q:<sequence
	 * number>. A missing header leaves its section empty; for example, no sequence gives a key
	 * ending in -Q:.
	 */
	public String getKey() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("F:");

		TiHeader header = getHeader((byte) 0x01);
		if (header != null)
			buffer.append(header.getHexString());

		buffer.append("-T:");

		header = getHeader((byte) 0x02);
		if (header != null)
			buffer.append(header.getHexString());

		buffer.append("-C:");

		header = getHeader((byte) 0x03);
		if (header != null)
			buffer.append(header.getHexString());

		buffer.append("-Q:");

		if (_cseq != null)
			buffer.append(_cseq.getInt());

		return buffer.toString();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("Ti");
		buffer.append(getMessageType());
		buffer.append(":");
		buffer.append(LR);

		if (TiMessageType.Request.getValue() == _type.getValue()) {
			buffer.append("Method: ");
			buffer.append(TiRequestMethod.get(_id));
			buffer.append(LR);
		} else {
			buffer.append("ResponseCode : ");
			buffer.append(TiResponseCode.get(_id));
			buffer.append(LR);
		}

		// Same order as toBytes: listed headers, then sequence, then body.
		for (TiHeader header : getHeaders())
			buffer.append(header.toString());

		if (_cseq != null)
			buffer.append(_cseq.toString());

		if (_body != null)
			buffer.append(_body.toString());

		return buffer.toString();
	}
}
