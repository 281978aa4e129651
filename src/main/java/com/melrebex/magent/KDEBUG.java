/*
 * A compile-time false flag, so any if (DEBUG) block is compiled away.
 */
package com.melrebex.magent;

public interface KDEBUG
{
	public final static boolean DEBUG = false;
	
}
