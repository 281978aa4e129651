package com.melrebex.broker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 본 노드와 같은 레벨의 부모로부터 특정 변수를 할당 받습니다
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface ParentAssign {

	/**
	 * 할당받을 특정 타입을 명시합니다 기본값은 OBJECT 입니다
	 */
	short type() default IFieldType.OBJECT;
}
