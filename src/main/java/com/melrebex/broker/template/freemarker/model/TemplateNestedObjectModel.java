/*
 * Lets template models expose the Java object they wrap, so code can recover the original value
 * from a model.
 */
package com.melrebex.broker.template.freemarker.model;

import freemarker.template.TemplateModel;

/**
 * Template 에서 사용시 직접 사용할수 있도록 지원함
 * 
 */
public interface TemplateNestedObjectModel extends TemplateModel {
	Object getNestedObject();

	static abstract class Impl implements TemplateNestedObjectModel {
		final Object nestedObject;

		public Impl(Object nestedObject) {
			this.nestedObject = nestedObject;
		}

		/**
		 * Unwraps recursively, so a model wrapping another such model returns the innermost object
		 * that is not one. For example, a Map inside a MapTemplateModel inside another wrapper
		 * yields the Map.
		 */
		public final Object getNestedObject() {
			// 증첩 처리위함
			return (nestedObject instanceof TemplateNestedObjectModel) ? ((TemplateNestedObjectModel) nestedObject)
					.getNestedObject() : nestedObject;
		}
	}
}
