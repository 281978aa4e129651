/*
 * Copies an object by creating a new instance of its runtime class through the no-argument
 * constructor and copying member fields into it with DigestUtil; on any failure it reports through
 * ExceptionGW and returns null.
 */
package com.melrebex.broker.digest;

import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

public class CloneTool {

	@SuppressWarnings("unchecked")
	public static final <T> T getCloneDigestObject(T arg) {
		try {
			Object instance = arg.getClass().newInstance();
			DigestUtil.copyMemberField(arg, instance);
			return (T) instance;
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("clone.digest.object.error", arg.toString()), thw);
			return null;
		}
	}
}
