/*
 * An authenticating party that reports its login state and its SMS or MMS type.
 */
package com.melrebex.magent;

public interface IAuthActor
{
	public final static int 
	SMS = 1, MMS = 2;

	boolean isLogin();
	int getType();
}
