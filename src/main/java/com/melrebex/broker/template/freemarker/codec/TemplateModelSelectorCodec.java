/*
 * Lets a template read an ISelector or CommonDataSheet either as a list of records or as a single
 * record hash. SelectableTemplateModel wraps the source with SelectorWrapper and uses mode to
 * track which use has begun. iterator opens or rewinds the cursor, next advances it, and a get on
 * a fresh model moves to the first record and stays there. The record handed out by next is one
 * shared hash that reads the sheet's current row, so its values change as the cursor moves.
 */
package com.melrebex.broker.template.freemarker.codec;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.template.freemarker.TemplateModelCodecSupport;
import com.melrebex.broker.template.freemarker.TemplateModelWrapper;
import com.melrebex.broker.template.freemarker.model.TemplateNestedObjectModel;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.SelectorWrapper;
import com.melrebex.broker.util.param.CommonDataSheet;

import freemarker.template.TemplateCacheModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.IOException;
import java.io.Serializable;

public final class TemplateModelSelectorCodec extends TemplateModelCodecSupport {
	public TemplateModelSelectorCodec() {
		super(ISelector.class, CommonDataSheet.class);
	}

	public final TemplateModel decode(Object node) {
		return new SelectableTemplateModel(node);
	}

	public static class SelectableTemplateModel extends TemplateNestedObjectModel.Impl implements
			TemplateCollectionModel, TemplateModelIterator, TemplateHashModel, TemplateCacheModel,
			Serializable {
		private static final long serialVersionUID = -7822230408342308919L;
		final ISelector sheet;
		/**
		 * One instance is reused for every row, so reading it after the cursor has advanced gives
		 * the new row's values.
		 */
		final InnerMapModel record = new InnerMapModel();
		boolean open = false;

		public SelectableTemplateModel(Object sheet) {
			super(sheet);
			this.sheet = SelectorWrapper.wrap(sheet);
		}

		/**
		 * MODE_UNKNOWN means the cursor has not been opened yet or the last listing ran to its
		 * end. MODE_ITERATOR means a listing is in progress. MODE_MAP means get has fixed the
		 * cursor on the first record.
		 */
		private final static int MODE_UNKNOWN = 0, MODE_ITERATOR = 1, MODE_MAP = 2;
		int mode = MODE_UNKNOWN;

		public TemplateModelIterator iterator() throws TemplateModelException {
			switch (mode) {
				// From MODE_UNKNOWN the sheet is opened; from the other two modes it is rewound
				// instead. This means a model already read in map mode can still be listed from
				// the start.
				case MODE_UNKNOWN:
					mode = MODE_ITERATOR;
					try {
						sheet.open();
					} catch (Exception e) {
						TemplateModelException tme = new TemplateModelException("Sheet open error!", e);
						throw tme;
					}
					break;
				case MODE_MAP:
					mode = MODE_ITERATOR;
					try {
						sheet.rewind();
					} catch (Exception e) {
						TemplateModelException tme = new TemplateModelException("Sheet open error!", e);
						throw tme;
					}
					break;
				case MODE_ITERATOR:
					mode = MODE_ITERATOR;
					try {
						sheet.rewind();
					} catch (Exception e) {
						TemplateModelException tme = new TemplateModelException("Sheet open error!", e);
						throw tme;
					}
					break;
				default:
					ExceptionGW.filterMessage(-1, "invalid");
					break;
			}
			// The model serves as its own iterator, so nested listings of the same model share one
			// cursor.
			return (TemplateModelIterator) this;
		}

		@SuppressWarnings({ "resource", "cast" })
		public TemplateModel next() throws TemplateModelException {
			try {
				// Advances before returning, so the first call after iterator moves onto the first
				// record.
				sheet.next();
			} catch (IOException e) {
				throw new TemplateModelException("Sheet next error!", e);
			}
			return (TemplateModel) record;
		}

		/**
		 * @return false 이면 현재 커서값이유효하지 않음.
		 */
		public final boolean hasNext() throws TemplateModelException {
			try {
				if (sheet.hasNext() == true)
					return true;
			} catch (IOException e) {
				throw new TemplateModelException("Sheet hasNext error!", e);
			}
			// Reaching the end resets the mode, so the next iterator or get call opens the sheet
			// again instead of rewinding it.
			mode = MODE_UNKNOWN;
			return false;
		}

		public TemplateModel get(String key) throws TemplateModelException {
			switch (mode) {
				// A first get opens the cursor and moves to the first record. mode is set to
				// MODE_MAP only after that, because iterator itself sets MODE_ITERATOR. Example:
				// reading sel.name before any listing reads name from the first record, and later
				// gets keep reading that same record.
				case MODE_UNKNOWN:
					iterator();
					next();
					mode = MODE_MAP;
					break;
				case MODE_MAP:
					break;
				case MODE_ITERATOR:
					// A get during a listing goes to ExceptionGW.filterMessage and yields null; it
					// does not move the cursor.
					ExceptionGW.filterMessage(-1, "cannot switch [iterate mode] to [map mode]");
					return null;
				default:
					break;
			}
			return TemplateModelWrapper.convert(sheet.getObject(key));
		}

		public boolean isEmpty() throws TemplateModelException {
			return false;
		}

		public final void destroy() {
			// Closes the wrapped selector through ObjectFinalizer.
			ObjectFinalizer.close(sheet);
		}

		public class InnerMapModel implements TemplateHashModel {
			/**
			 * Reads the sheet's current row at call time rather than a copy taken in next.
			 */
			public TemplateModel get(String key) throws TemplateModelException {
				return TemplateModelWrapper.convert(sheet.getObject(key));
			}

			public boolean isEmpty() throws TemplateModelException {
				return false;
			}
		}
	}
}
