/*
 * Keeps an editable copy of an AttributeModel in step with the original. The constructor clones
 * the model and registers one listener on the original and one on the copy. Both listeners funnel
 * into valueChanged, which for change type 1 applies the master policy or the clone policy chosen
 * by the low and high byte of mode. Master changes are copied into the clone or reported,
 * depending on the low byte. Clone changes are either written straight to the original or recorded
 * as keys until commit. innerClose detaches the listener from the original.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.AttributeInstanceEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 원본 모델의 복사본을 만들고, 원본과 복사본의 변경 사항을 mode에 따라 서로 반영 한다.
 */
public final class ModelWrapper extends CloseAdapter {



	/**
	 * The low byte selects the master policy and the high byte the clone policy; the default mode
	 * is 0x0101, notify plus commit on demand.
	 */
	public static final int	MODE_MASTER_MASK = 0x00FF;

	/**
	 * 원본의 변경 사항을 복사본에 반영 한다. <br>
	 */
	public static final int	MODE_MASTER_CHANGE_NOTIFY = 0x0001;

	/**
	 * 원본이 변경되면 오류로 알린다. <br>
	 */
	public static final int	MODE_MASTER_CHANGE_DISABLE = 0x0002;

	public static final int	MODE_CLONE_MASK = 0xFF00;

	/**
	 * 복사본에서 변경된 키를 모아 두었다가 commit 시 원본에 반영한다. <br>
	 */
	public static final int	MODE_CLONE_COMMIT_DEFAULT = 0x0100;

	/**
	 * 복사본의 속성이 변경될 때마다 원본에 바로 반영한다. <br>
	 */
	public static final int	MODE_CLONE_COMMIT_ON_EACH_ATTR = 0x0200;

	final int mode;

	/**
	 * Non-null only when the clone byte is MODE_CLONE_COMMIT_DEFAULT. Keys are appended per
	 * change, so a key edited twice appears twice and commit fires for it twice.
	 */
	final List<String> cloneUpdateAttrs;

	final AttributeModel model;

	final AttributeModel clone;

	final MasterEventListener masterListener;

	final CloneEventListener cloneListener;

	public ModelWrapper (final AttributeModel model) {
		this(model, MODE_MASTER_CHANGE_NOTIFY | MODE_CLONE_COMMIT_DEFAULT);
	}

	public ModelWrapper (final AttributeModel model, final int mode) {
		super(true);
		this.model = model;
		this.mode = mode;
		this.clone = ModelConstraintUtil.getClone(model, true);
		masterListener = new MasterEventListener();
		this.model.registEventListener(masterListener);
		cloneListener = new CloneEventListener();
		this.clone.registEventListener(cloneListener);
		cloneUpdateAttrs =(((mode & MODE_CLONE_MASK) == MODE_CLONE_COMMIT_DEFAULT)?(new ArrayList<String>()):null);
	}

	public final AttributeModel getOriginalModel() {
		return model;
	}

	public AttributeModel getModel() {
		return clone;
	}

	public final void commit() {
		// Copies the clone's state into the original first. In commit-default mode it then fires a
		// change event on the original for each recorded key and empties the list; in other clone
		// modes only the sync happens.
		model.syncFromModel(this.clone);
		if (cloneUpdateAttrs == null) return;
		final List<String> attrs = cloneUpdateAttrs;
		final int length = attrs.size();
		for (int i = 0; i < length; i++) {
			final String attr = (String)attrs.get(i);
			model.fireModelChanged(attr);
		}
		attrs.clear();
	}

	public final Object getDefaultAttribute(final String key) {
		// Supplies a value from the original and also stores it in the clone, so later reads of
		// the clone find it there.
		final Object value = model.getAttribute(key);
		clone.setAttribute(key, value);
		return value;
	}

	protected void innerClose() {
		this.model.removeEventListener(masterListener);
	}

	final boolean valueChanged(final boolean master, final String key, final int type, final Object targetValue, final Object targetOption, final Object addValue, final Object addOption) {
		switch (type) {
			// Only type 1 is forwarded to a policy; every other type is ignored, and all paths
			// return true.
			case 1 : 
				return master ?
					masterValueChanged(key, targetValue, targetOption, addValue, addOption) :
					cloneValueChanged(key, targetValue, targetOption, addValue, addOption);
		}
		return true;
	}

	final boolean masterValueChanged(final String key, final Object targetValue, final Object targetOption, final Object addValue, final Object addOption) {
		switch (mode & MODE_MASTER_MASK) {
			case MODE_MASTER_CHANGE_DISABLE : {
				//원본을 변경할수 없다.
				ExceptionGW.filterMessage(
					327679,
					ResourceContext.getBundledMessage("this.wrapper.is.cannot.change.master.mode", String.valueOf(((mode & MODE_MASTER_MASK) >> 8)))
				);
			} break;
			default : {
				// Any master byte other than DISABLE, including MODE_MASTER_CHANGE_NOTIFY, copies
				// the original's current value for the key into the clone.
				final Object value = model.getAttribute(key);
				clone.setAttribute(key, value);
			} break;

		}
		return true;
	}

	final boolean cloneValueChanged(final String key, final Object targetValue, final Object targetOption, final Object addValue, final Object addOption) {
		// Example: mode 0x0201 writes each clone change to the original at once; a clone byte of 0
		// or any unlisted value records nothing, leaving only commit's sync.
		switch (mode & MODE_CLONE_MASK) {
			case MODE_CLONE_COMMIT_ON_EACH_ATTR : {
				final Object value = clone.getAttribute(key);
				model.setAttribute(key, value);
			} break;
			case MODE_CLONE_COMMIT_DEFAULT : {
				cloneUpdateAttrs.add(key);
			}
		}
		return true;
	}

	class MasterEventListener implements AttributeInstanceEventListener {

		MasterEventListener() {}

		public void valueChanged(final String key, final int type, final Object targetValue, final Object targetOption, final Object addValue, final Object addOption) {
			ModelWrapper.this.valueChanged(true, key, type, targetValue, targetOption, addValue, addOption);
		}
	}

	class CloneEventListener implements AttributeInstanceEventListener {

		CloneEventListener() {}

		public void valueChanged(final String key, final int type, final Object targetValue, final Object targetOption, final Object addValue, final Object addOption) {
			ModelWrapper.this.valueChanged(false, key, type, targetValue, targetOption, addValue, addOption);
		}
	}

}
