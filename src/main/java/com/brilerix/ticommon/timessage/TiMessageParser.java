/*
 * Turns serialized message bytes back into TiMessage objects with a byte-at-a-time state machine:
 * message id, element type, a one- or two-byte length, then the value. The instance form keeps its
 * state in fields, so a message split across several read calls resumes where the previous chunk
 * stopped. Each read call returns the messages that a 0x00 type byte completed during it. The
 * static parse runs the same machine on local variables for a single message and stops at its
 * terminator.
 */
package com.brilerix.ticommon.timessage;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class TiMessageParser {

	public static TiMessageParser create() {
		return new TiMessageParser();
	}

	/**
	 * _result collects finished messages until read hands them out. The other fields hold the
	 * partial message, its current element, the bytes still owed for that element's value (null
	 * while the length byte is awaited), and the value array being filled.
	 */
	private List<TiMessage> _result;
	private TiMessage _message;
	private TiHeader _header;
	private Integer _headerRemain;
	private byte[] _headerValue;
	private int _copyLength;

	private TiMessageParser() {
		_result = new LinkedList<TiMessage>();
		_message = null;
	}

	public List<TiMessage> read(ByteBuffer buffer) throws TiMessageParseException {
		// Parses from array index 0 up to the limit, ignoring the buffer's position and array
		// offset; the buffer must be array-backed.
		return read(buffer.array(), buffer.limit());
	}

	public List<TiMessage> read(byte[] buffer) throws TiMessageParseException {
		return read(buffer, buffer.length);
	}

	public TiMessage readToTiMessage(byte[] buffer) throws TiMessageParseException {
		// Only the first completed message is returned, and any others completed by the same bytes
		// are dropped; an unfinished trailing message stays in the parser.
		List<TiMessage> messages = read(buffer, buffer.length);

		if (messages != null && messages.size() > 0)
			return messages.get(0);
		else
			return null;
	}

	public List<TiMessage> read(byte[] buffer, int length) throws TiMessageParseException {
		int max = length - 1;
		int tick = -1;

		while (max > tick) {
			++tick;

			// Message
			if (_message == null) {
				// Ids of 0xF0 and above start a response, as in TiMessage.isRequest. Clearing
				// _header makes the next byte an element type.
				if ((buffer[tick] & 0xff) >= 0xF0)
					_message = new TiResponse(buffer[tick]);
				else
					_message = new TiRequest(buffer[tick]);

				_header = null;
			}
			// Header
			else if (_header == null) {
				_header = new TiHeader(buffer[tick]);
				_headerRemain = null;

				// body-end
				if (_header.getType() == 0x00) {
					// A 0x00 type byte closes the message, so the next byte is taken as a new
					// message id.
					_result.add(_message);
					_message = null;
				}
			}
			// Header-Length
			else if (_headerRemain == null) {
				// The cast keeps the sign, so a length byte with its high bit set is negative and
				// marks the two-byte form, which is finished on the next byte.
				_headerRemain = (int) buffer[tick];

				if (_headerRemain >= 0x00)
					_headerValue = new byte[_headerRemain];
			}
			// Header-Length has 2 bytes.
			else if (_headerRemain < 0x00) {
				// Combines the low 7 bits of the first length byte with the second byte; e.g. 0x81
				// then 0x2C gives (1 << 8) | 0x2C = 300.
				_headerRemain = _headerRemain.byteValue() & 0x7F;
				_headerRemain = (_headerRemain << 8) | (buffer[tick] & 0xFF);
				_headerValue = new byte[_headerRemain];
			}
			// Header-Value
			else if (_headerRemain >= 0) {
				// Copies as much of the value as this chunk holds, and a value cut off by the
				// chunk end keeps _headerRemain for the next read. A zero length copies nothing
				// and steps tick back, so the same byte is read again as the next element type.
				_copyLength = max - tick + 1;

				if (_headerRemain < _copyLength)
					_copyLength = _headerRemain;

				System.arraycopy(buffer, tick, _headerValue, _headerValue.length - _headerRemain, _copyLength);

				_headerRemain = _headerRemain - _copyLength;
				// Minus one because the loop increments tick before reading the next byte.
				tick = tick + _copyLength - 1;

				if (_headerRemain == 0) {
					// An element of TiBody.TYPE becomes the body; all others go through addHeader,
					// so 0xFE and 0x10 land in their special slots.
					if (_header.getType() == TiBody.TYPE) {
						_message.setBody(new TiBody(_headerValue));
						_header = null;
					} else {
						_header.setValue(_headerValue);
						_message.addHeader(_header);
						_header = null;
					}
				}
			}
		}

		// Hands over the filled list and starts a fresh one; when nothing was completed, the
		// internal empty list itself is returned.
		if (_result.size() > 0) {
			List<TiMessage> result = _result;
			_result = new LinkedList<TiMessage>();
			return result;
		} else
			return _result;
	}

	public static TiMessage parse(byte[] buffer) {
		return parse(buffer, buffer.length);
	}

	/**
	 * Stops at the first 0x00 type byte. If the bytes end first, it returns the message built so
	 * far, or null for an empty buffer.
	 */
	public static TiMessage parse(byte[] buffer, int length) {

		TiMessage message = null;
		TiHeader header = null;
		byte[] headerValue = null;

		Integer headerRemain = null;
		int max = length - 1;
		int tick = -1;
		int copyLength;

		while (max > tick) {

			++tick;

			// Message
			if (message == null) {
				if ((buffer[tick] & 0xff) >= 0xF0)
					message = new TiResponse(buffer[tick]);
				else
					message = new TiRequest(buffer[tick]);
			}
			// Header
			else if (header == null) {
				header = new TiHeader(buffer[tick]);
				headerRemain = null;

				// body-end
				if (header.getType() == 0x00)
					return message;
			}
			// Header-Length
			else if (headerRemain == null) {
				headerRemain = (int) buffer[tick];

				if (headerRemain >= 0x00)
					headerValue = new byte[headerRemain];
			}
			// Header-Length has 2 bytes.
			else if (headerRemain < 0x00) {
				headerRemain = headerRemain.byteValue() & 0x7F;
				headerRemain = (headerRemain << 8) | (buffer[tick] & 0xFF);
				headerValue = new byte[headerRemain];
			}
			// Header-Value
			else if (headerRemain < 0)
				continue;
			else {
				copyLength = max - tick + 1;

				if (headerRemain < copyLength)
					copyLength = headerRemain;

				System.arraycopy(buffer, tick, headerValue, headerValue.length - headerRemain, copyLength);

				headerRemain = headerRemain - copyLength;
				tick = tick + copyLength - 1;

				if (headerRemain == 0) {
					if (header.getType() == TiBody.TYPE)
						message.setBody(new TiBody(headerValue));
					else {
						header.setValue(headerValue);
						message.addHeader(header);
					}

					header = null;
				}
			}
		}

		return message;
	}

	public void clear() {
		// Discards finished and partial messages; the leftover element state is reset once the
		// next message id byte arrives.
		_result = new LinkedList<TiMessage>();
		_message = null;
	}
}
