/*
 * Maps Boolean values, boxed or primitive, to FreeMarker's shared TRUE and FALSE constants.
 */
package com.melrebex.broker.template.freemarker.codec;

import com.melrebex.broker.template.freemarker.TemplateModelCodecSupport;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateModel;

public class TemplateModelBooleanCodec extends TemplateModelCodecSupport {
	public TemplateModelBooleanCodec() {
		super(Boolean.class, Boolean.TYPE);
	}

	public final TemplateModel decode(Object obj) {
		// Unboxing a null argument here throws NullPointerException.
		Boolean b = (Boolean) obj;
		return b ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE;
	}
}
