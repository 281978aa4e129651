/*
 * Turns Number values into FreeMarker SimpleNumber models; the Number type is handed to the
 * superclass.
 */
package com.melrebex.broker.template.freemarker.codec;

import com.melrebex.broker.template.freemarker.TemplateModelCodecSupport;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateModel;

public class TemplateModelNumberCodec extends TemplateModelCodecSupport {
	public TemplateModelNumberCodec() {
		super(Number.class);
	}

	public final TemplateModel decode(Object obj) {
		// An argument that is not a Number throws ClassCastException.
		return new SimpleNumber((Number) obj);
	}
}
