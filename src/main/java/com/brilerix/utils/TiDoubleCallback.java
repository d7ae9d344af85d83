/*
 * Callback that takes two values, of separate generic types, in one call.
 */
package com.brilerix.utils;

public interface TiDoubleCallback<A, B> {

    void process(A first, B second);
}
