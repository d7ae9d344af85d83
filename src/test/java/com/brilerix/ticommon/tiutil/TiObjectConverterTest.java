/*
 * Checks that a file description survives conversion to bytes and back, including non-ASCII text
 * and a length above 65535. It also checks that a headerless byte array gives null through the
 * generic getObject, while the model's own getObj still returns an instance whose fileUrl is an
 * empty string.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilerix.im.model.TiFileDescription;

import org.junit.Test;

public class TiObjectConverterTest {

	@Test
	public void modelGoesToBytesAndBack() {
		TiFileDescription desc = new TiFileDescription();
		desc.fileUrl = "file?i=0A0B";
		desc.fileName = "報告.pdf";
		// 70000 does not fit in 16 bits, so the round trip must carry the full length.
		desc.fileLength = 70000;

		TiFileDescription back = TiFileDescription.getObj(TiObjectConverter.getBytes(desc));

		assertEquals(desc.fileUrl, back.fileUrl);
		assertEquals(desc.fileName, back.fileName);
		assertEquals(70000, back.fileLength);
	}

	@Test
	public void messageWithoutHeadersDecodesToNothing() {
		byte[] headerless = { 0x01, 0x00 };
		assertNull(TiObjectConverter.getObject(TiFileDescription.class, headerless));
		// Unlike getObject, getObj does not return null here: it gives an object whose text fields
		// come back empty.
		assertEquals("", TiFileDescription.getObj(headerless).fileUrl);
	}
}
