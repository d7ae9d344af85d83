package com.brilerix.ticommon.timessage;

/**
 * A message whose id is a response code (TiResponseCode).
 */
public class TiResponse extends TiMessage {

	public TiResponse(byte responseCode) {
		super(responseCode);
	}

	/**
	 * Copies what TiMessage.getKey reads from the request (the first headers 0x01, 0x02, 0x03 and
	 * the sequence), so the answer is matched to its transaction.
	 */
	public TiResponse(TiRequest request, byte responseCode) {
		super(responseCode);

		for (byte key = 0x01; key <= 0x03; ++key) {
			TiHeader header = request.getHeader(key);
			if (header != null)
				addHeader(new TiHeader(key, header.getValue()));
		}

		addHeader(request.getCsquence());
	}

	public byte getResponseCode() {
		return getId();
	}
}
