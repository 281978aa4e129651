/*
 * Exposes a Map with String keys to templates as a writable hash. get converts the stored value at
 * lookup time, and put writes into the same map. A value written through either the model or the
 * map is therefore seen by later reads through both.
 */
package com.melrebex.broker.template.freemarker.codec;

import com.melrebex.broker.template.freemarker.TemplateModelCodecSupport;
import com.melrebex.broker.template.freemarker.TemplateModelWrapper;
import com.melrebex.broker.template.freemarker.model.TemplateNestedObjectModel;

import freemarker.template.TemplateHashModelSupport;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.Serializable;
import java.util.Map;

public final class TemplateModelHashCodec extends TemplateModelCodecSupport {
	public TemplateModelHashCodec() {
		super(Map.class);
	}

	@SuppressWarnings("cast")
	public final TemplateModel decode(Object node) {
		return new MapTemplateModel((Map<String, Object>) node);
	}

	public static class MapTemplateModel extends TemplateNestedObjectModel.Impl implements
			TemplateHashModelSupport, Serializable {
		final Map<String, Object> map;

		public MapTemplateModel(Map<String, Object> map) {
			super(map);
			this.map = (Map<String, Object>) map;
		}

		public final TemplateModel get(String key) throws TemplateModelException {
			// A missing key gives null from map.get, and that null is passed to
			// TemplateModelWrapper.convert like any other value.
			return TemplateModelWrapper.convert(map.get(key));
		}

		/**
		 * Always reports non-empty, even for an empty map.
		 */
		public final boolean isEmpty() throws TemplateModelException {
			return false;
		}

		public void put(String key, Object value) {
			map.put(key, value);
		}
	}
}
