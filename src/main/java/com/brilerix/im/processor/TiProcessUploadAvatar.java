/*
 * Uploads a new avatar from the local path in header 9. The file is resized and rewritten as JPEG
 * in place, and a thumbnail is made from it. Both go to TiCloudFileUploadManager, with the
 * broadcast's header 7 used as the random key. The callback answers the broadcast only when the
 * upload result is OK, passing along header 10 from that result.
 */
package com.brilerix.im.processor;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.utils.TiBitmapConverter;

import java.io.IOException;

public class TiProcessUploadAvatar implements TiBroadcastProcessEvent {

	@Override
	public void process(final TiBroadcast trans) {
		if (!TiMessenger.isLogin()) {
			trans.sendResponse((byte) -4);
			return;
		}
		TiRequest request = trans.getRequest();
		String filePath = request.getHeader((byte) 9).getString();

		try {
			// This overwrites the file at filePath. If an IOException occurs, the stack trace is
			// printed and the thumbnail and upload still run on the file as it is.
			TiBitmapConverter.saveAsJpeg(TiBitmapConverter.revisionImageSize(filePath), filePath);
		} catch (IOException e) {
			e.printStackTrace();
		};

		byte[] thumb = TiBitmapConverter.revisionThumb(filePath);

		TiCloudFileExtraInfo uploadInfo = TiCloudFileExtraInfo.initUpload(
				filePath, -1L, Long.valueOf(-1L), thumb);
		uploadInfo.randomKey = request.getHeader((byte) 7).getValue();

		TiCloudFileUploadManager._instance.sendChatFile(uploadInfo,
				new TiCallback<TiResponse>() {
					public void process(TiResponse result) {
						// Other result codes produce no reply to the broadcast.
						if (result.getResponseCode() == TiResponseCode.OK) {
							// 传送成功时把结果返回给上层
							TiResponse response = trans
									.buildResponse(TiResponseCode.OK);
							response.addHeader(result.getHeader((byte) 10));
							trans.sendResponse(response);
						}
					};
				});
	};
}
