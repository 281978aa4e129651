/*
 * Copies each directive attribute into the template's root mapping as a String value. When a body
 * is given, it is stored too, under TemplateDelegateModel.KEY_EVALUATE_BODY. So <@assign
 * a="1">x</@assign> sets a to "1" and that key to "x".
 */
package com.melrebex.broker.template.freemarker.model;

import com.melrebex.broker.template.freemarker.TemplateUtilities;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

/**
 * attribute 와 변수를 설정한다.
 * 
 */
public final class AssignTemplateModel extends TemplateDelegateModel.Impl {
	@Override
	protected final void delegate(Environment env, Map<String, String> args) throws TemplateException {
		Map<String, Object> root = TemplateUtilities.getRootMapping(env);
		for (Map.Entry<String, String> e : args.entrySet()) {
			root.put(e.getKey(), e.getValue());
		}
	}
}
