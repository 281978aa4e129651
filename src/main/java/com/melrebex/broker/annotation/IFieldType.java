/*
 * Short codes naming the field kinds used by the member annotations.
 */
package com.melrebex.broker.annotation;

/**
 * Field 유형
 */
public interface IFieldType {

	short ARRAY = 0;
	short HASH = 1;
	short OBJECT = 3;
	short CDATA = 5;
	short DEPENDS = 6;
	short ATTRIBUTE = 7;
}
