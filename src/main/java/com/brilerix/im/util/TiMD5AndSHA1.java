/*
 * Computes a chained MD5 and SHA-1 over a file and returns the two digests concatenated, MD5
 * first. The file is read in 16 KiB blocks into one buffer. The current MD5 and SHA-1 values are
 * copied in after the data, and the digests are taken over the whole buffer, so each block's
 * digests depend on the previous ones. Both start from fixed seed values.
 */
package com.brilerix.im.util;

import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 计算一个文件的SHA1和MD5哈希值
 *
 */
public class TiMD5AndSHA1 {
	public static byte[] MD5AndSHA1(File f) {
		// 16 * 1024 = 16384 bytes of file data per block.
		final int SIZE = 16 * 1024;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BufferedInputStream bis = new BufferedInputStream(fis);
		// 以盐值为初值，每块算出的摘要作为下一块末尾追加的内容
		byte[] md5 = TiHelperHex
				.getBytes("E6AFB0A16C1C214084C94B61BDC3F061");
		byte[] sha1 = TiHelperHex
				.getBytes("D7FDFE593DF4EA378BF442F56504E37A8C114E99");
		// Buffer layout: [SIZE data bytes][current md5][current sha1].
		byte[] tmp = new byte[SIZE + md5.length + sha1.length];
		Boolean b = null;
		try {
			int read = tmp.length - md5.length - sha1.length;
			int s_s = tmp.length - sha1.length;
			// Keeps looping only while the last read filled the whole data region; a short read
			// ends the loop after that block.
			while (read == (tmp.length - md5.length - sha1.length)) {
				read = bis.read(tmp, 0,
						tmp.length - md5.length - sha1.length);
				System.arraycopy(md5, 0, tmp,
						tmp.length - md5.length - sha1.length,
						md5.length);
				System.arraycopy(sha1, 0, tmp, s_s, sha1.length);
				// b is null only on the first block, where both digests are updated; if no more
				// bytes are available, the loop stops there.
				if (b == null) {
					md5 = TiHelperDigest.md5(tmp);
					sha1 = TiHelperDigest.sha1(tmp);
					if (bis.available() == 0) {
						break;
					}
					b = true;
				} else {
					// After the first block the updates alternate: the second block updates MD5,
					// the third SHA-1, and so on.
					if (b) {
						md5 = TiHelperDigest.md5(tmp);
						b = !b;
					} else {
						sha1 = TiHelperDigest.sha1(tmp);
						b = !b;
					}
				}
			}
			if (b != null) {
				if (b) {
					sha1 = TiHelperDigest.sha1(tmp);
				} else {
					md5 = TiHelperDigest.md5(tmp);
				}
			}
			try {
				bis.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Result is md5 bytes followed by sha1 bytes.
			byte[] md5_and_sha1 = new byte[md5.length + sha1.length];
			System.arraycopy(md5, 0, md5_and_sha1, 0, md5.length);
			System.arraycopy(sha1, 0, md5_and_sha1, md5.length, sha1.length);
			return md5_and_sha1;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when reading throws IOException.
		return null;
	}
}
