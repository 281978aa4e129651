/*
 * A directive that writes a substring of its source attribute to the template output. The
 * substring runs from index from up to index to, or to the end when to is absent.
 */
package com.melrebex.broker.template.freemarker.model;

import com.melrebex.broker.lang.ExceptionGW;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

public final class SubStringModel extends TemplateDelegateModel.Impl {
    @Override
    protected final void delegate(final Environment env, Map<String, String> args) throws TemplateException {
	String value = args.get("source");
	String from = args.get("from");
	String to = args.get("to");
	try {
	    // Example: source="abcdef" from="2" to="4" writes "cd". A missing from, a bad index or a
	    // write failure is handed to ExceptionGW.ignore instead of being thrown from here.
	    String subed = to == null ? value.substring(Integer.parseInt(from)) : value.substring(Integer.parseInt(from),
		    Integer.parseInt(to));
	    env.getOut().write(subed);
	} catch (Throwable thw) {
	    ExceptionGW.ignore(thw, "SubStringModel.template.echo.error");
	}
    }
}
