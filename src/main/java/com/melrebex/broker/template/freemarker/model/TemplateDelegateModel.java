/*
 * Adapts FreeMarker directives to a simpler form in which every attribute arrives as a String.
 * execute converts the parameters. Impl.delegate then renders any body into a string, stores it
 * under KEY_EVALUATE_BODY, and calls the subclass's two-argument delegate. Subclasses can override
 * bodyRenderStart and bodyRenderFinish to bracket the body rendering.
 */
package com.melrebex.broker.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateScalarModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public interface TemplateDelegateModel extends TemplateDirectiveModel {
	/**
	 * Attribute name under which the rendered body text is passed to subclasses. It is prefixed
	 * with the interface's class name, which keeps it apart from ordinary attribute names.
	 */
	static final String KEY_EVALUATE_BODY = TemplateDelegateModel.class.getName().concat("-eval");

	abstract class Impl implements TemplateDelegateModel {
		protected final String getCurrentKey() {
			// Keyed by the current thread's toString, so each thread gets its own key.
			return getCurrentKey(String.valueOf(Thread.currentThread()));
		}

		protected final String getCurrentKey(String addon) {
			return TemplateDelegateModel.class.getName().concat("-").concat(addon);
		}

		public final void delegate(Environment env, Map<String, String> attrs, TemplateModel[] loopVars,
				TemplateDirectiveBody body) throws TemplateException, IOException {
			// A call with loop variables but no body still takes this branch and stores null under
			// KEY_EVALUATE_BODY.
			if (loopVars != null || body != null) {
				String bodyResult = processDirectiveBody(env, body);
				attrs.put(KEY_EVALUATE_BODY, bodyResult);
				delegate(env, attrs);
			} else {
				delegate(env, attrs);
			}
		}

		private final String processDirectiveBody(Environment env, TemplateDirectiveBody body) throws TemplateException, IOException {
			if (body == null)
				return null;

			try {
				bodyRenderStart(env);
				StringWriter writer = new StringWriter();
				// The body is rendered into a private StringWriter, not the template output, so
				// its text reaches the page only if the subclass writes it.
				body.render(writer);
				String bodyResult = writer.toString();
				writer.close();
				return bodyResult;
			} finally {
				// Runs even when rendering throws, so every start hook is matched by a finish
				// hook.
				bodyRenderFinish(env);
			}
		}

		protected void bodyRenderStart(Environment env) {
		}

		protected void bodyRenderFinish(Environment env) {
		}

		protected abstract void delegate(Environment encvironment, Map<String, String> attrs) throws TemplateException;
	}

	public void delegate(Environment env, Map<String, String> attrs, TemplateModel[] loopVars,
			TemplateDirectiveBody body) throws TemplateException, IOException;

	/** FreeMarker's call of the directive (<@name attr=.../>), with the attributes as text */
	default void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException {
		Map<String, String> attrs = new HashMap<String, String>();
		for (Object o : params.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			Object v = e.getValue();
			// Scalars give their string value and other models go through String.valueOf, so
			// numbers and booleans arrive as whatever text their toString gives.
			attrs.put((String) e.getKey(), v instanceof TemplateScalarModel ? ((TemplateScalarModel) v).getAsString() : String.valueOf(v));
		}
		// An empty loop-variable array is passed as null, so Impl.delegate does not treat it as a
		// body call.
		delegate(env, attrs, loopVars.length == 0 ? null : loopVars, body);
	}
}
