/*
 * Attribute model whose keys name a service URN, a method name and description, a return type and
 * description, a method instance and arguments. The copy constructor passes false to the base
 * class copy.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.util.AttrBaseModel;

import java.util.ArrayList;

public final class KernelServiceMethodReference extends AttrBaseModel {
	private static final long serialVersionUID = 3245532485607539881L;
	public static final String KEY_SERVICE_URN = "KEY_SERVICE_URN";
	public static final String KEY_METHOD_NAME = "KEY_METHOD_NAME";
	public static final String KEY_METHOD_DESCRIPTION = "KEY_METHOD_DESCRIPTION";
	public static final String KEY_RETURN_TYPE = "KEY_RETURN_TYPE";
	public static final String KEY_RETURN_DESC = "KEY_RETURN_DESC";
	public static final String KEY_METHOD_INSTANCE = "KEY_METHOD_INSTANCE";
	public static final String KEY_ARGS = "KEY_ARGS";

	public KernelServiceMethodReference() {
	}

	public KernelServiceMethodReference(KernelServiceMethodReference other) {
		super(other, false);
	}

	public Object getDefaultAttribute(String key) {
		// A missing KEY_ARGS gives a new empty ArrayList on each lookup, so callers never share
		// one list; other keys fall back to the base default.
		if (KEY_ARGS.equals(key)) {
			return new ArrayList<Object>();
		}

		return super.getDefaultAttribute(key);
	}

}
