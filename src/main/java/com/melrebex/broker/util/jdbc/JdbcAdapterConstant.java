/*
 * Registers the echo.jdbc.inout.debug setting, default false, when the class loads, and reads it
 * back as a boolean.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.util.CommonConfigure;

public final class JdbcAdapterConstant {
	static{
		CommonConfigure.regist("echo.jdbc.inout.debug","false" , "echo.jdbc.inout.debug.desc");
	}
	public static final boolean isDebugEcho()
	{
		return CommonConfigure.getBoolean("echo.jdbc.inout.debug");
	}
	
	
}
