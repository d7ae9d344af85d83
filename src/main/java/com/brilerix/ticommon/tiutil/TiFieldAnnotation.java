package com.brilerix.ticommon.tiutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field that TiObjectConverter stores as header id(). fieldtype tells how an
 * ArrayList field's elements, or a nested object, are encoded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TiFieldAnnotation {

	enum TiFieldType {
		Default, Object, IntArray, LongArray, StringArray, BytesArray, ObjectArray
	}

	byte id();

	TiFieldType fieldtype() default TiFieldType.Default;
}
