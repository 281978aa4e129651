/*
 * Describes one AttributeModel class for the model layer. It walks the class and its superclasses
 * to collect each implemented interface and fetches a ModelHandler for each one from the inherited
 * handler container. It also gathers the attribute entries declared as fields on those interfaces.
 * The handler array and attribute table are built once in the constructor, and the fields are not
 * reassigned afterwards. Lifecycle calls such as create, validate, activate or destroy go through
 * invoke, which walks the handlers forward or backward according to the direction bits of the
 * execute code. Key lookups go through the hash of attribute entries.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * <p> 원 구현체 </p>
 * @see ModelHandler
 * @see AttributeModel
 */
public final class ModelInfoEntryImpl extends ModelInfoEntry {

	private static final boolean INNER_DEBUG = false;

	private final Class<AttributeModel> clazz;
	/**
	 * Attribute entries in discovery order: interfaces in the order extractInterfaces found them,
	 * fields in the order the field container returned them; a repeated entry keeps its first
	 * position.
	 */
	private final ModelAttrEntry [] attrs;
	/**
	 * Equal to attrs.length once the constructor finishes.
	 */
	private final int length;
	/**
	 * Maps each entry's getFieldValue() string, the attribute key, to its entry; every key-based
	 * lookup below reads it.
	 */
	private final ArrayMap<String, ModelAttrEntry> hash;
	/**
	 * Interfaces of the class and its superclasses, each listed once, in depth-first discovery
	 * order.
	 */
	private final Class [] interfaces;
	/**
	 * Handlers in reverse discovery order, so the first interface with a handler sits last: for
	 * interfaces A, B, C this holds [C, B, A].
	 */
	private final ModelHandler [] handlers;

	public final ModelAttrEntry [] getAttrs() {
		return attrs;
	}
	public final int getLength() {
		return length;
	}

	/**
	 * number code에 따라 handler를 호출하는 순위가 결정된다.
	 */
	public static final int
	DIRECTION_MASK = 0xFF00,
	DIRECTION_BOTTOM_UP = 0x0100,
	DIRECTION_UP_BOTTOM = 0x0200;

	/**
	 * 하위부터 인터페이스 구현체를 상위로 조사 한다.
	 */
	public static final int
	EXECUTE_CREATE = DIRECTION_UP_BOTTOM | 0x00,
	EXECUTE_VALIDATE = DIRECTION_UP_BOTTOM | 0x01,
	EXECUTE_SYNC_RELATION = DIRECTION_UP_BOTTOM | 0x02,
	EXECUTE_ACTIVATE = DIRECTION_UP_BOTTOM | 0x04;

	/**
	 * 상위부터 인터페이스 구현체를 하위로 조사 한다.
	 */
	public static final int
	EXECUTE_INSPECT = DIRECTION_BOTTOM_UP | 0x03,
	EXECUTE_DEACTIVATE = DIRECTION_BOTTOM_UP | 0x05,
	EXECUTE_DESTROY = DIRECTION_BOTTOM_UP | 0x09;

	ModelInfoEntryImpl(final Class<AttributeModel> target) {
		super();
		this.clazz = target;
		final ArrayList<Class> list = new ArrayList<Class>();
		extractInterfaces(clazz, list);
		this.interfaces = list.toArray(new Class [list.size()]);
		final int intLength = interfaces.length;
		final ArrayList<ModelHandler> handlerList = new ArrayList<ModelHandler>();
		for(int i = 0; i < intLength; i++) {
			final Class infClass = interfaces[i];
			try {
				// A null result means the interface has no handler and is skipped; any failure
				// during lookup is swallowed, so that interface simply contributes no handler.
				final ModelHandler handler = (ModelHandler)modelHandlerContainer.getInstance(infClass);
				if (handler != null) { handlerList.add(0, handler); } // 인터페이스 순서의 역순으로 저장한다.
			} catch (Throwable thw) { }
		}
		this.handlers = handlerList.toArray(new ModelHandler [handlerList.size()]);
		final ArrayList<ModelAttrEntry> entries = new ArrayList<ModelAttrEntry>();
		for (final Class inf : interfaces) {
			final Field [] fields = attrFieldsContainer.getInstance(inf);
			for (final Field field : fields) {

				final ModelAttrEntry entry =
					(ModelAttrEntry)attrEntryContainer.getInstance(field);

				// indexOf relies on ModelAttrEntry.equals. An equal entry reached through a second
				// interface is not added again; it is logged and passed to
				// ExceptionGW.filterMessage with both indexes.
				final int index = entries.indexOf(entry);
				if (index < 0) { entries.add(entry); } else {
					final ModelAttrEntry dummy = entries.get(index);
					CommonLogGW.debug(
						ResourceContext.getBundledMessage(
							"found.duplicate.entry",
							target.getName(),
							entry.toString(),
							dummy.toString()
						)
					);
					ExceptionGW.filterMessage(
						65537,
						ResourceContext.getBundledMessage(
							"duplicate.index.field.found",
							target.getName(),
							entry.getIndex(),
							dummy.getIndex()
						)
					);
				}
			}
		}
		this.length = entries.size();
		final ModelAttrEntry [] attributes =
			(ModelAttrEntry [])entries.toArray(new ModelAttrEntry [this.length]);
		this.hash = ArrayMap.getInstance();

		// Fills the key map in attribute order.
		for (int i = 0; i < length; i++) {
			final ModelAttrEntry attr = attributes[i];
			hash.put(attr.getFieldValue(), attr);
		}
		this.attrs = attributes;
	}
	/**
	 * 실행 코드의 방향에 따라 각 handler를 순서대로 호출한다.
	 */
	private final void invoke(final AttributeModel model, final int type) {
		// Direction example: with handlers [C, B, A], EXECUTE_CREATE (0x0200) is up-bottom and
		// calls A, B, C in discovery order, while EXECUTE_DESTROY (0x0109) is bottom-up and calls
		// C, B, A. The switch compares the whole code, so a code not listed calls no handler
		// method.
		final ModelHandler [] array = handlers;
		final int length = array.length;
		final boolean bottomUp =
			(type & DIRECTION_MASK) == DIRECTION_BOTTOM_UP;

		for (int i = 0; i < length; i++) {
			final ModelHandler handler =
				bottomUp ? array[i] : array[length - i - 1];
			switch (type) {
				case EXECUTE_CREATE :
					handler.modelCreate(model);
					break;
				case EXECUTE_DESTROY :
					handler.modelDestroy(model);
					break;
				case EXECUTE_VALIDATE : {
					try {
						// A failing validator is reported through ExceptionGW.filterThrowable
						// instead of propagating from here, so when that call returns the loop
						// moves on to the next handler.
						handler.modelValdate(model);
					} catch (Throwable thw) {
						ExceptionGW.filterThrowable(
							131071,
							ResourceContext.getBundledMessage("validate.model.error", model.toString(), array[i].toString()),
							thw
						);
					}
				} break;
				case EXECUTE_ACTIVATE :
					handler.modelActivate(model);
					break;
				case EXECUTE_DEACTIVATE :
					handler.modelDeactivate(model);
					break;
				case EXECUTE_INSPECT :
					handler.modelInspect(model);
					break;
				case EXECUTE_SYNC_RELATION :
					handler.syncAttributeRelation(model);
					break;
			}
		}
	}

	public final void modelCreate(final AttributeModel model) {
		invoke(model, EXECUTE_CREATE);
	}

	public final void modelDestroy(final AttributeModel model) {
		// Before the destroy handlers run, clears each attribute that is not fixed on the model,
		// unless its annotation marks it both non-serialized and shared; those are left in place.
		final List<ModelAttrEntry> attrs = hash.getValueList();
		final int length = attrs.size();
		for (int i = 0; i < length; i++) {
			final ModelAttrEntry entry = attrs.get(i);
			if (!model.isFixedAttribute(entry.getFieldValue())&& 
				(entry.getAnnotation().serialize() || !entry.getAnnotation().shared())) {
				model.setAttribute(entry.getFieldValue(), null);
			}
		}
		// Handlers run only after the attributes have been cleared.
		invoke(model, EXECUTE_DESTROY);
	}
	public final void modelValdate(final AttributeModel model) throws Throwable {
		invoke(model, EXECUTE_VALIDATE);
	}

	public final void syncAttributeRelation(final AttributeModel model) {
		invoke(model, EXECUTE_SYNC_RELATION);
	}

	public final void modelInspect(final AttributeModel model) {
		invoke(model, EXECUTE_INSPECT);
	}

	public final void activate(final AttributeModel model) {
		invoke(model, EXECUTE_ACTIVATE);
	}

	public final void deactivate(final AttributeModel model) {
		invoke(model, EXECUTE_DEACTIVATE);
	}

	public final void valueChanged(
		final AttributeModel model,
		final String key,
		final int type,
		final Object targetValue,
		final Object targetOption,
		final Object addValue,
		final Object addOption
	) {
		final ModelHandler [] array = handlers;
		final int length = array.length;
		// Notifies every handler in array order, that is reverse discovery order, with the
		// arguments unchanged.
		for (int i = 0; i < length; i++) {
			array[i].valueChanged(
				model, key, type, targetValue, targetOption, addValue, addOption
			);
		}
	}

	public final Object getDefaultAttribute(final AttributeModel model, final String key) {
		final ModelHandler [] array = handlers;
		final int length = array.length;
		// The first non-null default wins, searched in array order; null when no handler supplies
		// one.
		for (int i = 0; i < length; i++) {
			final Object obj = array[i].getDefaultAttribute(model, key);
			if (obj != null) {
				return obj;
			}
		}
		return null;
	}

	public final String getAttributeKey(final String fieldName) {
		final ModelAttrEntry [] array = attrs;
		final int length = array.length;
		// Linear search by Java field name; returns the attribute key of the first match, or null.
		for (int i = 0; i < length; i++) {
			final ModelAttrEntry entry = array[i];
			if (entry.getFieldName().equals(fieldName)) {
				return entry.getFieldValue();
			}
		}
		return null;
	}

	public final Class [] getInterfaces() {
		return interfaces;
	}

	public final ModelAttrEntry getAttrEntry(final String key) {
		final ModelAttrEntry attr = (ModelAttrEntry)hash.get(key);
		// An unknown key is reported through filterMessage; if that call returns, the caller gets
		// null.
		if (attr == null) {
			ExceptionGW.filterMessage(
				131071,
				ResourceContext.getBundledMessage("outof.attribute.entry.key", clazz.getName(), key)
			);
			return null;
		}
		return attr;
	}

	public final boolean isSerializeKey(final String key) {
		// Checking membership first keeps getAttrEntry from reaching its unknown-key report.
		if (isAttributeKey(key)) {
			return getAttrEntry(key).getAnnotation().serialize();
		}
		return false;
	}

	public final boolean isAttributeKey(final String key) {
		return hash.containsKey(key);
	}

	public final AttributeModel getInstance() throws Exception {
		// Needs an accessible no-argument constructor; reflection failures propagate to the caller
		// as the declared Exception.
		final AttributeModel model = clazz.newInstance();
		return model;
	}

	public final Object checkUpdate(
		final AttributeModel model, final String key, final Object value
	) {
		final ModelAttrEntry attr = (ModelAttrEntry)hash.get(key);
		// Unlike getAttrEntry, an unknown key here always throws.
		if (attr == null) {
			throw new RuntimeException(ResourceContext.getBundledMessage("cannot.update.unknown.attribute.field", clazz.getName(), key));
		}
		return attr.isUpdatableValue(model, value);
	}

	public final String toString(final AttributeModel model) {
		StringBuffer buffer = null;
		try {
			// The buffer is borrowed from ResourceContext and handed back in the finally block
			// even when a getter throws; the string is built before the buffer is recycled.
			buffer = ResourceContext.getAppendable();
			for (ModelAttrEntry entry : attrs) {
				// Only entries whose annotation sets descript appear, each as desc:value on its
				// own line, with null printed as NULL.
				if (entry.getAnnotation().descript()) {
					final Object obj = model.getAttribute(entry.getFieldValue());
					buffer.append(entry.getDesc());
					buffer.append(':');
					buffer.append((obj == null)?"NULL":obj.toString());
					buffer.append(Constant.NEW_LINE_CHARS);
				}
			}
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * 재귀함수, 절대로 array를 변질 시키지 않는다. <br>
	 * 오직 list에 값을 add만 한다.
	 */
	static final void extractInterfaces(final Class clazz, final ArrayList<Class> list) {
		// Own interfaces first, then the superclass chain up to Object, so interfaces of the class
		// itself come before inherited ones.
		final Class[] inter = clazz.getInterfaces();
		extract(inter, list);
		final Class superClass = clazz.getSuperclass();
		if (superClass != null) {
			extractInterfaces(superClass, list);
		}
	}

	static final void extract(final Class [] interfaces, final List<Class> list) {
		final int length = interfaces.length;
		for(int i = 0; i < length; i++) {
			final Class elm = interfaces[i];
			// The contains check skips interfaces already seen, so an interface reachable by
			// several paths is listed once and recursion stops there.
			if (!list.contains(elm)) {
				list.add(elm);
				extract(elm, list);
			}
		}
	}

	static final void extract(final Class inter, final List<Class> list) {
		// Same walk as the array overload, applied to the super-interfaces of one interface: each
		// new one is added before its own parents, giving depth-first order.
		final Class [] interfaces = inter.getInterfaces();
		final int length = interfaces.length;
		for (int i = 0; i < length; i++) {
			final Class elm = interfaces[i];
			if (!list.contains(elm)) {
				list.add(elm);
				extract(elm, list);
			}
		}
	}
}
