/*
 * Registered for Throwable, so any exception or error handed to the wrapper becomes a
 * TemplateExceptionModelImpl, which prints as its description.
 */
package com.melrebex.broker.template.freemarker.codec;

import com.melrebex.broker.template.freemarker.TemplateModelCodecSupport;
import com.melrebex.broker.template.freemarker.model.TemplateExceptionModel;

import freemarker.template.TemplateModel;

public final class TemplateModelExceptionCodec extends TemplateModelCodecSupport {
	public TemplateModelExceptionCodec() {
		super(Throwable.class);
	}

	public TemplateModel decode(Object obj) {
		return new TemplateExceptionModel.TemplateExceptionModelImpl((Throwable) obj);
	}
}
