/*
 * Static entry points for downloads. Cloud-file downloads go through a TiDownloadService kept in
 * one shared static field, which each call overwrites. Plain HTTP downloads are handed to
 * TiDownloadThread.
 */
package com.brilerix.im.network;

import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiDownloader {
	/**
	 * Holds only the most recent service created by any of the methods below.
	 */
	public static TiDownloadService service;

	public static void downloadService(TiCloudFileExtraInfo info, String savedPath, byte[] savedIv, TiCallback<TiResponse> callback) {
		TiDownloader.service = new TiDownloadService(info, savedPath, callback);
		TiDownloader.service.download(savedIv);
	}
	public static void downloadChatFile(TiCloudFileInfo fi, String savedPath, TiCallback<TiResponse> callback) {

		TiCloudFileExtraInfo info = new TiCloudFileExtraInfo();
		info.model = TiObjectConverter.getBytes(fi);

		TiDownloader.service = new TiDownloadService(info, savedPath, callback);
		// A chat file has no saved IV, so a fresh random key is passed in its place.
		byte[] savedIv = TiHelperDigest.getRandomKey();
		TiDownloader.service.download(savedIv);

	}

	public static void cancelDownloadService(byte[] savedIv, TiCallback<TiResponse> callback) {
		// Cancelling builds a new service from the IV alone rather than reusing the stored one.
		TiDownloader.service = new TiDownloadService(savedIv, callback);
		TiDownloader.service.cancel();
	}

	/**
	 * Multiple calls for the same URL cancel the earlier thread (see TiDownloadThread.download).
	 */
	public static void httpDownlaod(String url, long size, String path, TiCallback<Integer> callback) {
		TiDownloadThread dt = new TiDownloadThread(url, size, path, callback);
		dt.download();
	}
}
