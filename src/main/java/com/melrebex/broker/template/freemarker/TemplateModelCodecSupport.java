/*
 * Base for codecs that turn Java objects of the listed types into FreeMarker models for
 * TemplateModelWrapper.
 */
package com.melrebex.broker.template.freemarker;

import freemarker.template.TemplateModel;

public abstract class TemplateModelCodecSupport
{
	public static final int PRIMITIVE_TYPE_BY_CLASS = 1;
	public static final int PRIMITIVE_TYPE_BY_INTERFACE = 2;
	public static final int PRIMITIVE_TYPE_BY_INSTANCE = 3;

	/**
	 * Final classes listed here are matched exactly, any other type by assignability.
	 */
	private final Class[] typeArray;
	
	protected TemplateModelCodecSupport(final Class... array)
	{
		this.typeArray = array;
	}
	
	public final Class[] getTypeArray()
	{
		return this.typeArray;
	}

	public abstract TemplateModel decode(final Object object);
}
