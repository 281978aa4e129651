/*
 * Helpers that template models use to read values: the root mapping stored in the processing
 * environment, entries of a string attribute map, and named attributes of a template model or
 * plain object. Hash models are read through FreeMarker; nested-object models and other values are
 * read through Reflector.
 */
package com.melrebex.broker.template.freemarker;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.template.freemarker.model.TemplateNestedObjectModel;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.Map;

public final class TemplateUtilities {
	static final String ROOT_MAPPING = "com.melrebex.broker.template.freemarker.rootMapping";

	/** the root data model Map of the template being processed, set by FreemarkerTemplateInformation.process */
	@SuppressWarnings("unchecked")
	public static final Map<String, Object> getRootMapping(final Environment env) {
		final Object root = env.getCustomAttribute(ROOT_MAPPING);
		// Returns null when no mapping was stored or the stored value is not a Map.
		return root instanceof Map ? (Map<String, Object>) root : null;
	}

	/**
	 * When robust is true a missing key is an error; otherwise it yields Constant.BLANK_STRING.
	 * For example, if key "b" is absent, robust false gives Constant.BLANK_STRING and robust true
	 * throws a TemplateModelException "b is missing!".
	 */
	public static final String getAttribute(final Map<String, String> attrs,
			final String key, final boolean robust) throws TemplateException {
		final String value = attrs.get(key);

		if (value == null && robust)
			throw new TemplateModelException(new StringBuilder(
					String.valueOf(key)).append(" is missing!").toString());

		return value == null ? Constant.BLANK_STRING : value;
	}

	public static final Object getAttribute( final Object source , final String name )
	throws TemplateException
	{
		// Reflector reads the attribute from the object wrapped inside a nested model, or from
		// source itself for any other value.
		if( source instanceof TemplateHashModel )
			return _getAttribute( (TemplateHashModel) source , name );
		else if( source instanceof TemplateNestedObjectModel )
			return Reflector.getInstanceAttribute( ( (TemplateNestedObjectModel)source ).getNestedObject() , name );
		
		return Reflector.getInstanceAttribute( source , name );
	}
	
	private static final Object _getAttribute( final TemplateHashModel source , final String name )
	throws TemplateException
	{
		final TemplateModel template = source.get( name );
		
		// Unwraps in this order: a nested model gives its object, a scalar its string, any other
		// model its toString, and an absent entry null.
		if( template instanceof TemplateNestedObjectModel )
			return ( (TemplateNestedObjectModel)template ).getNestedObject();
		else if( template instanceof TemplateScalarModel )
			return ( (TemplateScalarModel) template ).getAsString();
		
		return template == null ? null : template.toString();
	}
}
