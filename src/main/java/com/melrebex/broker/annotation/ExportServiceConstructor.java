package com.melrebex.broker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 원격 서비스 생성자
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.CONSTRUCTOR })
public @interface ExportServiceConstructor {

}
