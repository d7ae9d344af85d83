/*
 * Names response codes and builds its table the same way as TiRequestMethod. All its constants are
 * at 0xF0 or above, the range TiMessage treats as responses, and they are mapped by reflection
 * into a 256-slot table that get indexes by unsigned id.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Field;

public class TiResponseCode {

	public static final byte Pending = (byte) 0xF3;
	public static final byte Processing = (byte) 0xF2;
	public static final byte Trying = (byte) 0xF1;
	public static final byte OK = (byte) 0xF0;
	public static final byte Busy = (byte) 0xFE;
	public static final byte Error = (byte) 0xFD;
	public static final byte NotAvailable = (byte) 0xFC;
	public static final byte NotExist = (byte) 0xFB;
	public static final byte NotSupport = (byte) 0xFA;

	private static String[] _map;

	public static String get(byte value) {
		// Masks the byte to 0-255 so that codes such as 0xF0, negative as Java bytes, still index
		// the table.
		return _map[(int) value & 0xFF];
	}

	static {
		try {
			Class<?> cls = Class.forName(TiResponseCode.class.getCanonicalName());

			Field[] fields = cls.getFields();

			_map = new String[256];

			for (int i = 0; i < _map.length; ++i)
				_map[i] = "UNKNOWN" + TiHelperHex.getHexString(new byte[] { (byte) i });

			for (Field field : fields) {
				// Overwrites the fallback name with the constant's name at the slot of its
				// unsigned value.
				_map[(int)(field.getByte(null)) & 0xFF] = field.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
