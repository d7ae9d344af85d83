/*
 * A one-method callback handed a value of type T.
 */
package com.brilerix.ticommon.tiutil;

public interface TiCallback<T> {

	void process(T value);
}
