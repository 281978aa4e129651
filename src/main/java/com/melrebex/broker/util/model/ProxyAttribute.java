package com.melrebex.broker.util.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime and allowed only on fields, so these settings are read by reflection from a
 * model's declared fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface ProxyAttribute {

    /**
     * Sets Attribute Type
     * @see {@linkplain ProxyAttributeType}
     * @return
     * byte value
     */
    byte type() default ProxyAttributeType.TYPE_STRING;
    // Has no doc of its own; defaults to String.class, alongside the TYPE_STRING default of
    // type().
    Class component() default String.class;
    
	/**
	 * Sets inclusion of attribute in serialization
	 * @return
	 * boolean
	 */
	boolean serialize() default true;
	
	/**
	 * Sets inclusion of this attribute in sharing
	 * @return
	 * boolean
	 */
	boolean shared() default true;
	
	/**
	 * Sets item can be changed after created
	 * @return
	 * boolean
	 */
	boolean descript() default false;
	
    /**
     *  Sets description of attribute
     * @return
     * String
     */
    String desc() default "";
}
