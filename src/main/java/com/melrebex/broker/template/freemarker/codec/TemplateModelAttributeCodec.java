/*
 * Adapts AttributeInstance objects for FreeMarker as writable hashes. decode wraps a node in
 * InnerModel, whose get reads the named attribute and converts it with TemplateModelWrapper on
 * each lookup. Its put writes straight back to the same node, so a value set from a template is
 * what later reads see.
 */
package com.melrebex.broker.template.freemarker.codec;

import com.melrebex.broker.template.freemarker.TemplateModelCodecSupport;
import com.melrebex.broker.template.freemarker.TemplateModelWrapper;
import com.melrebex.broker.template.freemarker.model.TemplateNestedObjectModel;
import com.melrebex.broker.util.AttributeInstance;

import freemarker.template.TemplateHashModelSupport;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.Serializable;

public final class TemplateModelAttributeCodec extends TemplateModelCodecSupport {
	public TemplateModelAttributeCodec() {
		super(AttributeInstance.class);
	}

	@SuppressWarnings("cast")
	@Override
	public final TemplateModel decode(Object node) {
		return new InnerModel((AttributeInstance) node);
	}

	static class InnerModel extends TemplateNestedObjectModel.Impl implements TemplateHashModelSupport,
			Serializable {
		private static final long serialVersionUID = 6176128309573146941L;
		/**
		 * Kept typed here as well as in the superclass, so get and put can reach the attribute
		 * methods without a cast.
		 */
		final AttributeInstance node;

		InnerModel(AttributeInstance node) {
			super(node);
			this.node = node;
		}

		public final TemplateModel get(String key) throws TemplateModelException {
			return TemplateModelWrapper.convert(node.getAttribute(key));
		}

		/**
		 * Reports non-empty whatever attributes the node holds.
		 */
		public final boolean isEmpty() throws TemplateModelException {
			return false;
		}

		public final void put(String key, Object value) {
			node.setAttribute(key, value);
		}
	}
}
