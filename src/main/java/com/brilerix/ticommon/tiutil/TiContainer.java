package com.brilerix.ticommon.tiutil;

/**
 * A holder that lets an anonymous class hand an object back to the code that created it.
 */
public class TiContainer {

	public Object Object;
}
