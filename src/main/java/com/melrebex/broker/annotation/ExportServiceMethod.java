/*
 * Runtime-retained method annotation requiring method and return descriptions; attributeName is
 * optional and defaults to an empty string.
 */
package com.melrebex.broker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 원격 서비스 메소드 메타데이터
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface ExportServiceMethod {

	String attributeName() default "";

	String methodDesc();

	String returnDesc();
}
