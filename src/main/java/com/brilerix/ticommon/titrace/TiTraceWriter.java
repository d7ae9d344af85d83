/*
 * File trace sink that appends each record to an hourly log file, kept in a per-day folder under
 * the log root and service name. On each write it rounds the time down to the hour; when the hour
 * changes, it closes the old streams and opens the new hour's file, creating folders and the file
 * if the first open fails. Each record is written as bytes and flushed at once.
 */
package com.brilerix.ticommon.titrace;

import com.brilerix.ticommon.tiutil.TiUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

class TiTraceWriter implements TiTracerInterface {

	private FileOutputStream stream;
	private BufferedOutputStream fileChannel;
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd/");
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH");
	private static final long ONE_HOUR_MILLS = 60 * 60 * 1000;
	private String fileName = "";
	private long lastCreateFile = -1;

	public TiTraceWriter() {
	}

	@Override
	public synchronized void write(TiTraceLevel level, String context) {
		long now = System.currentTimeMillis();
		// A time 47 min 12.3 s past an hour loses those 2,832,300 ms, so every write in that hour
		// compares equal to lastCreateFile.
		long diff = now % ONE_HOUR_MILLS;
		now -= diff;
		// start a new log file every hour
		if (now != this.lastCreateFile) {
			this.lastCreateFile = now;
			this.fileName = SIMPLE_DATE_FORMAT.format(now);

			if (this.fileChannel != null && this.stream.getChannel().isOpen()) {
				try {
					this.fileChannel.close();
					this.stream.close();
					this.fileChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			String str = SIMPLE_DATE_FORMAT2.format(now);
			// For a service svc this gives <root>svc/yyyy-MM-dd/yyyy-MM-dd_HH.log; no separator is
			// added after the root, so the root must end with one.
			String path = TiTracer._logFileURL + TiTracer._serviceName + "/" + str;

			File f = new File(path + this.fileName + ".log");
			File d = new File(path);

			try {
				System.out.println(f);
				stream = new FileOutputStream(f, true);
				fileChannel = new BufferedOutputStream(stream);
			} catch (FileNotFoundException e) {
				fileChannel = null;
				// Resetting lastCreateFile makes the next write try again if the recovery below
				// does not leave an open stream.
				this.lastCreateFile = -1;
				if (!d.exists() && !d.isDirectory()) {
					try {
						d.mkdirs();
					} catch (Exception ex) {
						System.out.println(d.toString());
						ex.printStackTrace();
						return;
					}
				}

				if (!f.exists()) {
					try {
						f.createNewFile();
						stream = new FileOutputStream(f, true);
						fileChannel = new BufferedOutputStream(stream);
						this.lastCreateFile = now;
					} catch (IOException e1) {
						System.out.println(f.toString());
						e1.printStackTrace();
						return;
					}
				}
			}
		}

		try {
			// Output is buffered and flushed after each record so it reaches the file at once.
			if (fileChannel != null) {
				byte[] date = TiUtil.getBytes(context);
				fileChannel.write(date);
				fileChannel.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
