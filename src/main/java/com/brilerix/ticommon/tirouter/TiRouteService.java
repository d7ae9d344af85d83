package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.timessage.TiRequestMethod;

/**
 * A service is identified by the request method it serves: its id is the method byte and its name
 * the method's name (TiRequestMethod), so every id 0–255 has a name.
 */
public class TiRouteService {

	public static String get(byte serviceId) {
		return TiRequestMethod.get(serviceId);
	}

	/**
	 * The id (0–255) of the named service, or -1 for a name no id has.
	 */
	public static int get(String serviceName) {
		for (int i = 0; i < 256; ++i)
			if (TiRequestMethod.get((byte) i).equals(serviceName))
				return i;
		return -1;
	}
}
