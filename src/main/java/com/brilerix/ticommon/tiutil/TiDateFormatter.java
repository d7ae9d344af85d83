package com.brilerix.ticommon.tiutil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Formats epoch milliseconds with a SimpleDateFormat pattern in the default time zone. One
 * formatter per pattern is kept for each thread, since SimpleDateFormat is not thread-safe.
 */
public class TiDateFormatter {

	private static final ThreadLocal<Map<String, SimpleDateFormat>> _formats = new ThreadLocal<Map<String, SimpleDateFormat>>() {
		@Override
		protected Map<String, SimpleDateFormat> initialValue() {
			return new HashMap<String, SimpleDateFormat>();
		}
	};

	public static String format(long time, String pattern) {
		Map<String, SimpleDateFormat> formats = _formats.get();
		SimpleDateFormat format = formats.get(pattern);
		if (format == null) {
			format = new SimpleDateFormat(pattern);
			formats.put(pattern, format);
		}
		return format.format(time);
	}
}
