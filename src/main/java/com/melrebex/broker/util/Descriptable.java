package com.melrebex.broker.util;

/**
 * An object that can describe itself as (indented) text, see Descripter.
 */
public interface Descriptable {

	/**
	 * Appends the description of this object to the buffer.
	 * 
	 * @param buffer
	 *            target buffer
	 * @param depth
	 *            indent depth
	 */
	void descript(StringBuffer buffer, int depth);

	/**
	 * @return the description of this object
	 */
	String getDescription();
}
