/*
 * Checks the hex, digest and linked-list helpers with fixed inputs and expected outputs.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TiHelperTest {

	@Test
	public void hexIsUppercaseAndParsesBothCases() {
		// Each byte becomes two uppercase digits, and negative bytes print as their unsigned
		// value: -1 gives FF and -128 gives 80.
		assertEquals("000AFF7F80", TiHelperHex.getHexString(new byte[] { 0, 10, -1, 127, -128 }));
		// Parsing accepts both cases, and values above 127 come back negative, for example "ab" is
		// 171 as unsigned, which is -85 as a byte.
		assertArrayEquals(new byte[] { 10, -1, -85 }, TiHelperHex.getBytes("0aFFab"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void hexRefusesOddLength() {
		TiHelperHex.getBytes("ABC");
	}

	@Test
	public void digestsOfKnownValues() {
		byte[] abc = TiUtil.getBytes("abc");
		// The expected strings are the standard MD5 and SHA-1 digests of "abc", shown through the
		// uppercase hex helper.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", TiHelperHex.getHexString(TiHelperDigest.md5(abc)));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", TiHelperHex.getHexString(TiHelperDigest.sha1(abc)));
		// encode looks the algorithm up by name, and with "MD5" it must agree with md5().
		assertArrayEquals(TiHelperDigest.md5(abc), TiHelperDigest.encode("MD5", abc));
		assertEquals(16, TiHelperDigest.getRandomKey().length);
	}

	@Test
	public void linkedListKeepsLeastRecentlyKickedFirst() {
		TiLinkedList<String> list = new TiLinkedList<String>();
		TiLinkedNode<String> a = list.put("a");
		TiLinkedNode<String> b = list.put("b");
		TiLinkedNode<String> c = list.put("c");

		// kick moves a to the tail, so b becomes the first node and the order is b, c, a.
		a.kick();
		assertEquals("b", list.getFirst().object());
		// The second suicide and the kick on a node that was already removed change nothing: the
		// size stays 2 and b is not put back.
		b.suicide();
		b.suicide();
		b.kick();
		assertEquals(2, list.size());
		assertEquals("c", list.getFirst().object());
		c.suicide();
		a.suicide();
		// Once every node is removed, getFirst returns null and not a stale node.
		assertNull(list.getFirst());
		assertEquals(0, list.size());
	}
}
