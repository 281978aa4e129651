/*
 * Runtime-visible field annotation that marks a String key constant as a model attribute and
 * records its value type, element class, and serialization, sharing and printing flags.
 */
package com.melrebex.broker.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AttributeField{

	byte type() default AttributeFieldType.STRING;

	Class component() default String.class;

	/**
	 * When false, AttributeModelXMLCodec.write skips this attribute.
	 */
	boolean serialize() default true;

	boolean shared() default true; //전파여부

	boolean descript() default false;  // 프린팅 요소

	String desc() default "";
}
