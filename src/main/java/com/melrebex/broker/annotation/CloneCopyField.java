package com.melrebex.broker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 복제 시 복사할 필드 선언
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
@SuppressWarnings({ "rawtypes" })
public @interface CloneCopyField {

	/**
	 * 필드 유형, 기본값은 OBJECT 이다
	 * 
	 * @see IFieldType
	 * @return
	 */
	public short type() default IFieldType.OBJECT;

	/**
	 * clone 클래스 명시
	 * 
	 * @return
	 */
	public Class clazz() default Void.class;

	/**
	 * 싱글톤 클래스 선언
	 * 
	 * @return
	 */
	public boolean singletone() default false;

	/**
	 * array, hash map의 개체 키를 선언
	 * 
	 * @return
	 */
	public Class keyClazz() default String.class;
}
