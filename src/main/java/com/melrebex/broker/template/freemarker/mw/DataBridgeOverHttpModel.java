/*
 * Base for template models that turn a parameter map into one result object. The map is taken from
 * the template's root mapping under this model's current key and removed as it is read, so the
 * next use starts empty. A subclass's bridge builds the result, and delegate stores it in the root
 * mapping under the name given by the required "to" attribute.
 */
package com.melrebex.broker.template.freemarker.mw;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.template.freemarker.TemplateUtilities;
import com.melrebex.broker.template.freemarker.model.TemplateDelegateModel;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.StringUtils;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

public abstract class DataBridgeOverHttpModel extends TemplateDelegateModel.Impl {

	@Override
	protected void bodyRenderStart(Environment env) {
		// Clearing the key before the body renders means delegate sees only entries stored from
		// this point on.
		TemplateUtilities.getRootMapping(env).remove(this.getCurrentKey());
	}
	
	@Override
	protected final void delegate(Environment env, Map<String, String> attrs)
			throws TemplateException {
		String to = attrs.get("to");
		if ((to == null) || StringUtils.isNull(to, true)) {
			throw new TemplateException(ResourceContext.getBundledMessage("to.attribute.is.missing"), env);
		}
		
		Object object;
		
		Map<String, Object> param = (Map<String, Object>)TemplateUtilities.getRootMapping(env).remove(this.getCurrentKey());
		
		object = this.bridge(env, attrs, param);
		
		// A null result leaves any existing "to" variable as it is.
		if (object == null) {
			return;
		}
		
		TemplateUtilities.getRootMapping(env).put(to, object);
	}
	
	protected abstract Object bridge(Environment env,
			Map<String, String> attrs, Map<String, Object> param) throws TemplateException;
	
	public static final int TYPE_STREAM = 1;
	public static final int TYPE_XML = 2;
	public static final int TYPE_XML_PLAIN = 3;
	
	public static final ClassConstantsMap MAP = new ClassConstantsMap(
			DataBridgeOverHttpModel.class, "TYPE_");
}
