/*
 * Turns any Iterable into a FreeMarker sequence by copying its elements into a fixed array when
 * the model is built. Later changes to the source are not seen. Elements are converted lazily in
 * get, so each read reflects the stored element.
 */
package com.melrebex.broker.template.freemarker.codec;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.template.freemarker.TemplateModelCodecSupport;
import com.melrebex.broker.template.freemarker.TemplateModelWrapper;
import com.melrebex.broker.template.freemarker.model.TemplateNestedObjectModel;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.Serializable;
import java.util.List;

public final class TemplateModelCollectionCodec extends TemplateModelCodecSupport {
	public TemplateModelCollectionCodec() {
		super(Iterable.class);
	}

	public TemplateModel decode(Object node) {
		return new CollectionTemplateModel((Iterable<?>) node);
	}

	public static class CollectionTemplateModel extends TemplateNestedObjectModel.Impl implements
			TemplateSequenceModel, Serializable {
		private static final long serialVersionUID = 6188521961797766303L;
		final Object[] array;
		final int length;

		/**
		 * Copies the array, so changes the caller makes to its own array after construction do not
		 * show up in the sequence.
		 */
		public CollectionTemplateModel(Object[] objs) {
			super(objs);
			this.length = objs.length;
			this.array = new Object[length];
			System.arraycopy(objs, 0, array, 0, length);
		}

		public CollectionTemplateModel(Iterable<?> iterable) {
			super(iterable);

			List<Object> list = null;
			try {
				// The list comes from ResourceContext and is handed back in finally, even when
				// iteration throws. toArray returns an array the list keeps no reference to, so
				// recycling the list leaves the snapshot intact.
				list = ResourceContext.getList();
				for (Object obj : iterable) {
					list.add(obj);
				}
				this.array = list.toArray();
				this.length = array.length;
			} finally {
				ResourceContext.recycleList(list);
			}
		}

		public TemplateModel get(int index) throws TemplateModelException {
			// An index outside 0 to size minus 1 throws ArrayIndexOutOfBoundsException. Stored
			// TemplateModel elements are returned as they are; other elements are converted on
			// every call.
			Object obj = array[index];
			return obj instanceof TemplateModel ? (TemplateModel) obj : TemplateModelWrapper.convert(obj);
		}

		public int size() throws TemplateModelException {
			return length;
		}
	}
}
