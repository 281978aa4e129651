package com.melrebex.broker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 맴버변수 이하의 필드 타입과 컬렉션 요소 선언
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
@SuppressWarnings({
		"rawtypes"
})
public @interface MemberField {

	// Defaults to DEPENDS, unlike CloneCopyField and ParentAssign, whose type defaults to OBJECT.
	public short type() default IFieldType.DEPENDS;

	// Void.class marks an unset class, since annotation members cannot default to null.
	public Class clazz() default Void.class;

	public Class keyClazz() default String.class;

	public String elementName() default "";
	
	/**
	 * Nullable true
	 */
	public boolean nullable() default true;
	
	/**
	 * 주석
	 */
	public String comment() default "";
	
	/**
	 * 복사처리 제외 대상 : true
	 */
	public boolean skipOnCopy() default false;

	/**
	 * 싱글톤 클래스 여부
	 */
	public boolean singletone() default false;	
}
