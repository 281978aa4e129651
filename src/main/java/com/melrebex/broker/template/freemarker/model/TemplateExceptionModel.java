/*
 * Wraps a Throwable so templates can print it as a string, which Descripter.makeDescription builds
 * from the innermost nested object.
 */
package com.melrebex.broker.template.freemarker.model;

import com.melrebex.broker.util.Descripter;

import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

/**
 * Exception 을 template model 로 감싸줄때 사용한다
 * 
 */
public interface TemplateExceptionModel extends TemplateScalarModel, TemplateNestedObjectModel {
	class TemplateExceptionModelImpl extends TemplateNestedObjectModel.Impl implements
			TemplateExceptionModel {
		public TemplateExceptionModelImpl(Throwable thw) {
			super(thw);
		}

		@Override
		public final String getAsString() throws TemplateModelException {
			return Descripter.makeDescription(getNestedObject());
		}
	}
}
