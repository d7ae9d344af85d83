/*
 * Checks the message wire format: encoding a request, parsing it back when the bytes arrive in two
 * pieces split at every possible point, reading two responses from one buffer, and dropping an
 * unfinished message with clear(). The request() builder uses a 200-byte header and a
 * 150-character body, so the length fields need their two-byte form. Each test then compares the
 * parsed message with the sender's. Re-encoding must give back the identical bytes, which ties
 * toBytes() and the parser together as exact inverses.
 */
package com.brilerix.ticommon.timessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TiMessageParserTest {

	private static TiRequest request() {
		TiRequest request = new TiRequest(TiRequestMethod.Message);
		request.addHeader((byte) 0x01, 123456789012L);
		// The byte cast wraps past 127, so the header holds 0 to 127 and then -128 to 71, covering
		// both signs.
		byte[] big = new byte[200];
		for (int i = 0; i < big.length; ++i)
			big[i] = (byte) i;
		request.addHeader((byte) 0x02, big);
		request.addHeader((byte) 0x0B, 7);
		request.setEvent(16);
		request.setCsquence(42);
		char[] text = new char[150];
		// Each of these characters is three bytes in UTF-8, so the 150 characters give a 450-byte
		// body.
		Arrays.fill(text, '信');
		request.setBody(new String(text));
		return request;
	}

	@Test
	public void messageSurvivesBytesAndParserAtEverySplit() throws TiMessageParseException {
		TiRequest sent = request();
		byte[] bytes = sent.toBytes();
		// two-byte lengths: 200 after the 10-byte long header, 450 (UTF-8) before the terminator
		assertArrayEquals(new byte[] { 0x02, (byte) 0x80, (byte) 200 }, Arrays.copyOfRange(bytes, 11, 14));
		// These three bytes end 451 bytes before the end of the message, which leaves exactly the
		// 450-byte body and one terminator byte after them.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0x81, (byte) 0xC2 }, Arrays.copyOfRange(bytes, bytes.length - 454, bytes.length - 451));

		// Split 0 feeds an empty array first, and split equal to the length feeds the whole
		// message at once, so both edge cases are checked along with every cut in between.
		for (int split = 0; split <= bytes.length; ++split) {
			TiMessageParser parser = TiMessageParser.create();
			List<TiMessage> got = parser.read(Arrays.copyOf(bytes, split));
			// A prefix never yields a message, only the complete byte count does, so the parser
			// must keep partial input between reads.
			assertEquals(split == bytes.length ? 1 : 0, got.size());
			if (split < bytes.length)
				got = parser.read(Arrays.copyOfRange(bytes, split, bytes.length));
			assertEquals(1, got.size());

			TiMessage message = got.get(0);
			assertTrue(message instanceof TiRequest);
			assertArrayEquals(bytes, message.toBytes());
			assertEquals(sent.getKey(), message.getKey());
			assertEquals(123456789012L, message.getHeader((byte) 0x01).getLong());
			// getHeader with a default returns the int header's value. The 7 must come from the
			// wire and not from the fallback 0.
			assertEquals(7, message.getHeader((byte) 0x0B, 0));
			assertEquals(16, message.getEvent());
			assertEquals(sent.getBody().getString(), message.getBody().getString());
		}
	}

	@Test
	public void responseMatchesRequestKeyAndPendingStaysAResponse() throws TiMessageParseException {
		TiRequest sent = request();
		TiResponse pending = new TiResponse(sent, TiResponseCode.Pending);
		pending.addHeader((byte) 0x0A, "item");

		byte[] bytes = pending.toBytes();
		byte[] ok = new TiResponse(sent, TiResponseCode.OK).toBytes();
		// Both encoded responses are placed back to back in one array, so a single read has to
		// find the boundary between them.
		byte[] two = Arrays.copyOf(bytes, bytes.length + ok.length);
		System.arraycopy(ok, 0, two, bytes.length, ok.length);

		List<TiMessage> got = TiMessageParser.create().read(two);
		assertEquals(2, got.size());
		TiResponse first = (TiResponse) got.get(0);
		assertEquals(TiResponseCode.Pending, first.getResponseCode());
		// A Pending code must not change how the message is classified. It still parses as a
		// Response carrying the request's key.
		assertEquals(TiMessageType.Response, first.getMessageType());
		assertEquals(sent.getKey(), first.getKey());
		assertEquals("item", first.getHeader((byte) 0x0A).getString());
		assertEquals(TiResponseCode.OK, ((TiResponse) got.get(1)).getResponseCode());
		assertEquals(sent.getKey(), got.get(1).getKey());
	}

	@Test
	public void unterminatedMessageIsHeldBackAndDroppedByClear() throws TiMessageParseException {
		byte[] bytes = request().toBytes();
		TiMessageParser parser = TiMessageParser.create();

		// One byte short means the terminator is missing, so nothing is returned and the bytes
		// stay buffered.
		assertEquals(0, parser.read(Arrays.copyOf(bytes, bytes.length - 1)).size());
		parser.clear();
		// After clear() the held-back prefix is gone. Otherwise the full message would be appended
		// to it and would not parse as exactly one identical message.
		List<TiMessage> got = parser.read(bytes);
		assertEquals(1, got.size());
		assertArrayEquals(bytes, got.get(0).toBytes());
	}
}
