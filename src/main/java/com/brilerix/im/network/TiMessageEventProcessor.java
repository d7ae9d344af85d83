/*
 * Handles server requests that refer to a local upload or mail worker. The worker is found by the
 * hex form of the header-7 value. A missing header-7 answers -4, and a worker that is not found
 * answers -5.
 */
package com.brilerix.im.network;

import com.brilerix.im.processor.TiCloudFileUploadManager;
import com.brilerix.im.processor.TiProcessSendMail;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.io.IOException;
import java.io.RandomAccessFile;

class TiMessageEventProcessor {
	static void processData(TiTransaction transaction, TiRequest request) {
		// The id header is hex-encoded to match the string keys of the upload and mail manager
		// maps.
		TiHeader head = request.getHeader((byte) 7);
		if (head != null) {
			String id = TiHelperHex.getHexString(head.getValue());
			TiCloudFileUploadWorker worker = TiCloudFileUploadManager._map.get(id);
			if (worker != null && worker._file != null) {
				RandomAccessFile ram = worker._file;
				// Header 9 carries the byte offset to resume from; if it is missing, nothing is
				// sent back.
				head = request.getHeader((byte) 9);
				if (head != null) {
					long index = head.getLong();
					long length = -1;
					// length stays -1 when reading the file length fails, and the range check then
					// rejects the request.
					try {
						length = ram.length();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					// The offset must lie within 0 and the file length inclusive; an offset equal
					// to the length is accepted. Anything else answers -3.
					if (length > -1 && index > -1 && index <= length) {
						try {
							ram.seek(index);
							// Progress is reset to the requested offset before sending, so the
							// upload continues from where the server asks. An IOException here is
							// only printed, and no response goes back.
							worker.info.processSize = index;
							worker.sendFile(transaction);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					} else {
						transaction.sendResponse((byte) -3);
					}
				}
			} else {
				transaction.sendResponse((byte) -5);
			}
		} else {
			transaction.sendResponse((byte) -4);
		}
	}

	static void processMail(TiTransaction transaction, TiRequest request) {
		TiHeader head = request.getHeader((byte) 7);
		if (head != null) {
			String id = TiHelperHex.getHexString(head.getValue());
			TiSendMailWorker worker = TiProcessSendMail._map.get(id);
			if (worker != null) {
				worker.sendMailInfo(transaction);
			} else {
				transaction.sendResponse((byte) -5);
			}
		} else {
			transaction.sendResponse((byte) -4);
		}
	}
}
