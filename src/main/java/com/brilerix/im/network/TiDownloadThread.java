/*
 * Downloads a URL into a file, resuming from the bytes already on disk, and reports progress
 * through a callback. A static map keyed by URL holds the newest thread for each URL. download()
 * cancels any earlier thread for that URL and then starts this one. run() finds the size if none
 * was given, asks for the missing range, streams it into the file, and reports a final result. The
 * thread removes its own map entry when it finishes, unless it returns early because the file was
 * already complete.
 */
package com.brilerix.im.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a file path and reports progress to the callback as a percentage from 0 to
 * 100, or -1 on an exception, a failed response or when more bytes arrive than expected.
 */
public class TiDownloadThread extends Thread {
	private final String _url;
	private long _size;
	private final String _path;
	private final TiCallback<Integer> _callback;
	/**
	 * Shared by all instances; it maps each URL to its newest thread so a repeat download of the
	 * same URL can stop the older one through its _running flag.
	 */
	private static final ConcurrentHashMap<String, TiDownloadThread> _map = new ConcurrentHashMap<String, TiDownloadThread>();
	private volatile boolean _running = true;

	public TiDownloadThread(String url, long size, String path, TiCallback<Integer> callback) {
		super();
		this.setName("DownloadThread");
		this._url = url;
		this._size = size;
		this._path = path;
		this._callback = callback;
	}

	public void download() {
		// put returns the thread it replaced, so an earlier download of the same URL is told to
		// stop before this one starts.
		TiDownloadThread item = TiDownloadThread._map.put(this._url, this);
		if (item != null)
			item.cancel();
		this.start();
	}

	public void cancel() {
		this._running = false;
	}

	@Override
	public void run() {
		OkHttpClient client = new OkHttpClient();
		try {
			// A size of 0 means unknown, so a GET connection is opened only to read
			// Content-Length. That value is -1 when the server does not send it.
			if (this._size == 0) {
				URL url = new URL(this._url);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setRequestMethod("GET");
				this._size = conn.getContentLength();
				conn.disconnect();
			}

			// The path must contain "/"; otherwise lastIndexOf gives -1, substring throws, and the
			// catch reports -1.
			int index = this._path.lastIndexOf("/");
			String folder = this._path.substring(0, index);
			File dir = new File(folder);
			dir.mkdirs();

			File file = new File(this._path);
			// The current file length is the resume offset. For example, 500 bytes on disk with a
			// size of 2000 asks for "bytes=500-", and after 1000 more bytes progress is
			// 1500*100/2000 = 75.
			long offset = file.length();
			if (offset == this._size) {
				// Already complete: report and leave without touching the map
				this._callback.process(100);
				return;
			} else {
				Request request = new Request.Builder().url(this._url).header("Range", "bytes=" + offset + "-").build();
				Response response = client.newCall(request).execute();
				if (response != null && response.isSuccessful()) {
					byte[] buff = new byte[8 * 1024];
					ResponseBody body = response.body();
					if (body != null) {
						RandomAccessFile accessFile = null;
						try {
							accessFile = new RandomAccessFile(file, "rwd");
							// Any success code other than 206 means the server ignored the range
							// and sent the whole body, so the file is truncated and writing
							// restarts at 0.
							if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
								offset = 0;
								accessFile.setLength(0);
							}
							accessFile.seek(offset);
							InputStream input = body.byteStream();
							BufferedInputStream in = new BufferedInputStream(input);
							int len = 0;
							while ((len = in.read(buff)) > 0) {
								if (!this._running)
									break;
								accessFile.write(buff, 0, len);
								offset += len;
								// Stops exactly at the expected size, so extra bytes that follow
								// are never written; the 100 report comes after the loop.
								if (offset == this._size)
									break;
								if (this._size > 0)
									this._callback.process((int) (offset * 100 / this._size));
							}
							// When the size is still unknown (-1), the received byte count becomes
							// the size, so an uncancelled download ends in the 100 branch.
							if (this._size < 0 && this._running)
								this._size = offset;
						} finally {
							if (accessFile != null)
								accessFile.close();
							body.close();
						}
					}
					// A cancel leaves offset below the size, so the last percentage is reported
					// and the file is deleted. If the size stayed -1 because of a cancel, offset
					// exceeds it and -1 is reported.
					if (offset > this._size) {
						this._callback.process(-1);
						file.delete();
					} else if (offset < this._size) {
						this._callback.process((int) (offset * 100 / this._size));
						file.delete();
					} else {
						this._callback.process(100);
					}
				} else {
					this._callback.process(-1);
					file.delete();
				}
				response.body().close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this._callback.process(-1);
		}
		// The two-argument remove only removes the entry if it still maps to this thread, so a
		// newer thread registered for the same URL stays in place.
		TiDownloadThread._map.remove(this._url, this);
	}

}
