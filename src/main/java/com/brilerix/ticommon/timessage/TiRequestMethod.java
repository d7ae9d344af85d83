/*
 * Names request ids. Each public byte constant is a method id, and a static initializer turns the
 * constants into a 256-slot table that get indexes by unsigned id.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Field;

public class TiRequestMethod {

	public static final byte Service = (byte) 0x01;
	public static final byte Message = (byte) 0x02;
	public static final byte Notify = (byte) 0x03;
	public static final byte Data = (byte) 0x04;
	public static final byte Invite = (byte) 0x05;
	public static final byte Ack = (byte) 0x06;
	public static final byte GroupService = (byte) 0x07;
	public static final byte GroupMessage = (byte) 0x08;
	public static final byte GroupNotify = (byte) 0x09;
	public static final byte Mail = (byte) 0x0A;
	public static final byte Report = (byte) 0x6F;
	public static final byte Register = (byte) 0x70;
	public static final byte RPC = (byte) 0x7F;

	private static String[] _map;

	public static String get(byte value) {
		// The mask maps negative bytes to 128-255 so they index the table; an id without a
		// constant yields UNKNOWN followed by its hex form.
		return _map[(int) value & 0xFF];
	}

	static {
		try {
			Class<?> cls = Class.forName(TiRequestMethod.class.getCanonicalName());

			// getFields returns the public fields, here the byte constants, so a new public
			// constant adds its name to the table.
			Field[] fields = cls.getFields();

			_map = new String[256];

			for (int i = 0; i < _map.length; ++i)
				_map[i] = "UNKNOWN" + TiHelperHex.getHexString(new byte[] { (byte) i });

			for (int i = 0; i < fields.length; ++i)
				if (fields[i] != null)
					_map[(int) (fields[i].getByte(null)) & 0xFF] = fields[i].getName();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
