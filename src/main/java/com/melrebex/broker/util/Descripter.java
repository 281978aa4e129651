/*
 * Renders arbitrary objects as indented, multi-line text for logging. generateDescription picks a
 * renderer by runtime type, and the container renderers (map, array, selector) call back into it
 * for each element at depth+1, so nesting shows as deeper indentation. Types with no built-in rule
 * go through OBJECT, which looks up a descripter added by registDescripter in a shared type-keyed
 * cache and falls back to String.valueOf. Buffers come from ResourceContext and are handed back in
 * a finally block, so each entry point turns the buffer into a String before recycling it.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.io.SerialCycleIndicator;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

public abstract class Descripter<T> {
	/**
	 * Read from the system property default.description.limit, 3 when unset; it caps how many
	 * records the selector and list renderers write when no larger limit applies.
	 */
	public static final int DEFAULT_DESCRIPTION_LIMIT = Integer.getInteger("default.description.limit", 3);
	public static final String DESCRIPTION_POLICY;
	static {
		// The key is this class's name plus ".policy"; SELECTOR reads it as a per-thread boolean,
		// and true lifts the record limit.
		DESCRIPTION_POLICY = Descripter.class.getName().concat(".policy");
		ThreadAttribute.regist(DESCRIPTION_POLICY, "thread.attribute.index.select.wrapper.policy");
	}
	/**
	 * Key under which registDescripter stores this descripter; the no-arg constructor uses
	 * Void.class, so descripters built that way all share one key and only the first of them can
	 * be registered.
	 */
	final Class<?> type;
	protected Descripter() {
		this(Void.class);
	}
	protected Descripter(Class<?> type) {this.type = type;}
	protected final Class<?> getType() {return type;}	
	/**
	 * Unlike makeDescription, this neither catches errors nor trims the result, so an exception
	 * from descriptInstance reaches the caller after the buffer is recycled.
	 */
	public final String getDescription(T instance) {
		StringBuffer buffer = null;
		try {
			buffer = (StringBuffer) ResourceContext.getAppendable();
			descriptInstance(buffer, 0, (T) instance);
			return buffer.toString();
		} finally {ResourceContext.recycleAppendable(buffer);}
	}
	public abstract void descriptInstance(StringBuffer buffer, int depth, T instance);
	// descripters by type; subclasses of a registered type reuse its descripter
	private static final HashedObjectContainer<Class, Descripter> cache = new HashedObjectContainer<Class, Descripter>() {
		// Maps each registered type to the subtypes that make resolved through it, so removing
		// that type can also drop those derived entries.
		final HashMap<Class, List<Class>> impls = new HashMap<Class, List<Class>>();
		@Override
		protected final Descripter make(Class key) throws Throwable {
			List<Class> list;
			// Scans registered types in key-list order and reuses the first descripter whose type
			// is a supertype of key; for example, with Number registered, a lookup of Integer
			// returns Number's descripter and records Integer under Number.
			for (Class ky : (List<Class>) getKeyList()) {
				if (ky.isAssignableFrom(key)) {
					Descripter clone = this.get(ky);
					// A key with no stored descripter cannot serve as a base, so the scan goes on
					// to the next one.
					if (clone == null) continue;
					synchronized (impls) {
						list = impls.get(ky);
						if (list == null) impls.put(ky, list = new ArrayList<Class>());
						list.add(key);
					}
					return clone;
				}
			}
			return null;
		}
		@Override
		protected final void remove1(Class key) {
			List<Class> list;
			// Called after the base entry is removed; each subtype that resolved through it is
			// removed too, so it is resolved again on its next lookup.
			synchronized (impls) {
				list = impls.remove(key);
				if (list == null) return;
				for (Class ky : list) this.remove0(ky);
			}
		}
	};
	//common descripter
	public static final Descripter<ISelector> SELECTOR = new Descripter<ISelector>() {
		@Override
		public void descriptInstance(StringBuffer buffer, int depth, ISelector selector) {
			// Output starts with a header "[class:shown/total]"; with 10 rows and the policy off
			// this reads ":3/10", and the loop also stops early if next() returns false.
			if (depth>0) buffer.append(Constant.NEW_LINE_CHARS);
			Descripter.makeIndent(buffer, depth);
			String [] headers = selector.getParameterList();
			int columnCount = selector.getParameterLength();
			boolean pathFlag = ThreadAttribute.getBooleanAttribute(Descripter.DESCRIPTION_POLICY);
			int patchCount = Math.min(selector.size(), pathFlag ? Integer.MAX_VALUE : Descripter.DEFAULT_DESCRIPTION_LIMIT);
			buffer.append('[').append(selector.getClass().getName()).append(':').append(String.valueOf(patchCount)).append('/').append(String.valueOf(selector.size())).append(']');
			try {
				// endRead in the finally block runs even when open or a read throws; the error is
				// then written below the partial output instead of propagating.
				selector.open();
				for (int i=0;i<patchCount&&selector.next();i++) {
					buffer.append(Constant.NEW_LINE_CHARS);
					Descripter.makeIndent(buffer, depth);
					buffer.append("record:").append(String.valueOf(i));
					for (int j=0;j<columnCount;j++) {
						buffer.append(Constant.NEW_LINE_CHARS);

						Descripter.generateMapEntryDescription(buffer, depth+1, headers[j], selector.getObject(headers[j]));
					}
					
				}
			} catch (Throwable thw) {
				buffer.append("\r\n");
				Descripter.generateDescription(buffer, depth+1, thw); return;
			} finally {selector.endRead();}
		}	
	};
	public static final Descripter<List<?>> LIST = new Descripter<List<?>>() {
		@Override
		public void descriptInstance(StringBuffer buffer, int depth, List<?> instance) {
			// RandomAccess lists are walked by index and others by iterator; each element is
			// rendered separately through makeDescription, so its text is trimmed and a failing
			// element falls back to String.valueOf.
			if (instance instanceof RandomAccess) {
				int length = instance.size();
				for (int i=0;i<length;i++) {
					if (depth>0) buffer.append(Constant.NEW_LINE_CHARS);
					Descripter.makeIndent(buffer, depth);
					buffer.append(Descripter.makeDescription(instance.get(i)));
				}
				return;
			}
			for (Object obj : instance) {
				if (depth>0) buffer.append(Constant.NEW_LINE_CHARS);
				Descripter.makeIndent(buffer, depth);
				buffer.append(Descripter.makeDescription(obj));
			}
		}
	};
	public static final Descripter<StackTraceElement[]> STACK_ELM_ARRAY = new Descripter<StackTraceElement[]>() {
		@Override
		public void descriptInstance(StringBuffer buffer, int depth, StackTraceElement[] instance) {
			// Unlike the other renderers, this one ends each frame with a newline instead of
			// putting one before it.
			for (StackTraceElement elm : instance) {
				Descripter.makeIndent(buffer, depth);
				buffer.append(elm.toString());
				buffer.append(Constant.NEW_LINE_CHARS);
			}
		}
	};
	public static final Descripter<char[]> CHAR_ARRAY = new Descripter<char[]>() {
		@Override
		public final void descriptInstance(StringBuffer buffer, int depth, char[] instance) {
			if (depth>0) buffer.append(Constant.NEW_LINE_CHARS);
			Descripter.makeIndent(buffer, depth);
			buffer.append(new String(instance));
		}
	};
	
	public static final Descripter<byte[]> BYTE_ARRAY = new Descripter<byte[]>() {
		@Override
		public void descriptInstance(StringBuffer buffer, int depth, byte[] instance) {
			if (depth>0) buffer.append(Constant.NEW_LINE_CHARS);
			Descripter.makeIndent(buffer, depth);
			// Bytes are decoded with the platform default charset.
			buffer.append(new String(instance));
		}
	};
	public static final Descripter<Object> OBJECT = new Descripter<Object>() {
		@Override
		public void descriptInstance(StringBuffer buffer, int depth, Object instance) {
			Class type = instance.getClass();
			// The cache may resolve a subclass to a supertype's descripter; a type with no match
			// yields null and is printed with String.valueOf.
			Descripter descripter = cache.getInstance(type);
			if (descripter == null) buffer.append(String.valueOf(instance));
			else descripter.descriptInstance(buffer, depth, instance);
		}
	};	
	public static final String LINE_SEPERATOR = System.getProperty("line.separator");
	public static final Descripter<Throwable> THROWABLE = new Descripter<Throwable>() {
		@Override
		public void descriptInstance(StringBuffer buffer, int depth, Throwable instance) {
			// Depth is ignored; the trace is written with a 0x1000-character budget measured
			// against the whole buffer.
			Descripter.generateStringOfThrowable(buffer, instance, 0x1000);
		}
	};
	public static final Descripter<Object []> ARRAY = new Descripter<Object []>() {
		@Override
		public final void descriptInstance(StringBuffer buffer, int depth, Object [] list) {
			// Length is passed as the limit too, so every element is written; only an empty array
			// reaches the default limit, giving zero records.
			Descripter.generateListDescription(buffer, depth, list, list.length, list.length);
		}
	};
	public static final Descripter<Map<?,?>> MAP = new Descripter<Map<?,?>>() {
		@Override
		public final void descriptInstance(StringBuffer buffer, int depth, Map<?,?> map) {
			int length = map.size();
			if (depth>0) buffer.append(Constant.NEW_LINE_CHARS);
			Descripter.makeIndent(buffer, depth);
			buffer.append("[Map").append(':').append(String.valueOf(length)).append(']');//size
			boolean create = false;
			try {
				// True when this call created the tracking structure; the finally block then
				// removes the whole structure, otherwise only this map's indicator.
				create = SerialCycleIndicator.registIndicator(map);
				Map.Entry<?, ?> entry;
				// SequenceMap entries are read by index in their stored order; other maps are
				// iterated through entrySet.
				if (map instanceof SequenceMap) {
					SequenceMap<?, ?> array = (SequenceMap<?, ?>) map;
					for (int i=0;i<length;i++) {
						buffer.append(Constant.NEW_LINE_CHARS);
						Descripter.generateMapEntryDescription(buffer, depth+1, array.getKeyByIndex(i), array.getValueByIndex(i));
					}
				} else for (Iterator<?> itr = map.entrySet().iterator();itr.hasNext();) {
					entry = (Map.Entry<?, ?>) itr.next();
					buffer.append(Constant.NEW_LINE_CHARS);
					Descripter.generateMapEntryDescription(buffer, depth+1, entry.getKey(), entry.getValue());
				}
			} finally {
				if (create) SerialCycleIndicator.removeStruct(map);
				else SerialCycleIndicator.removeIndicator(map);		
			}
		}
	};

	public static final void registDescripter(Descripter descripter) {
		Class type = descripter.getType();
		// Registration never replaces an existing descripter for the same type; a duplicate only
		// logs a warning.
		if (cache.regist(type, descripter, false)) return;
		else CommonLogGW.warn(ResourceContext.getBundledMessage("duplicate.descripter.class.remove.first", type.getName()));
	}
	public static final boolean removeDescripter(Descripter descripter) {return removeDescripter(descripter.getType());}
	/**
	 * Also drops the subtypes that had resolved to this descripter through the cache.
	 */
	public static final boolean removeDescripter(Class type) {return cache.remove(type);}
	public static final Descripter lookupDescripter(Object obj) {
		if (obj == null) return null;
		// The lookup may return a supertype's descripter, and a miss is remembered, so the cache
		// does not search the supertypes for that class again.
		return cache.getInstance(obj.getClass());
	}
	public static final String makeDescription(Object obj) {return makeDescription(obj, 0);}
	public static final String makeDescription(Object obj, int depth) {
		if (obj == null) return "[NULL]";
		StringBuffer buffer = null;
		try {
			buffer = (StringBuffer) ResourceContext.getAppendable();
			generateDescription(buffer, depth, obj);
			// Trimming removes the leading newline that nested renderers add.
			return buffer.toString().trim();
		} catch (Throwable thw) {
			CommonLogGW.error(ResourceContext.getBundledMessage("generate description error", String.valueOf(obj)), thw);
			return String.valueOf(obj);
		} finally {ResourceContext.recycleAppendable(buffer);}
	}
	public static final void generateDescription(StringBuffer buffer, int depth, Object obj) {
		// Checks run in this order, so a Descriptable map uses its own descript, StackTraceElement
		// arrays are caught before the generic array case, and Lists are converted to arrays and
		// rendered in full.
		if (obj == null) buffer.append("[NULL]");
		else if (obj instanceof CharSequence||obj instanceof Number) buffer.append(String.valueOf(obj));
		else if (obj instanceof Descriptable) ((Descriptable)obj).descript(buffer, depth);
		else if (obj instanceof Map<?,?>) MAP.descriptInstance(buffer, depth, (Map<?, ?>) obj);
		else if (obj instanceof StackTraceElement []) STACK_ELM_ARRAY.descriptInstance(buffer, depth, (StackTraceElement[]) obj);
		else if (obj instanceof List<?>) ARRAY.descriptInstance(buffer, depth, ((List<?>)obj).toArray());
		else if (obj instanceof byte []) BYTE_ARRAY.descriptInstance(buffer, depth, (byte [])obj);
		else if (obj instanceof char []) CHAR_ARRAY.descriptInstance(buffer, depth, (char [])obj);
		else if (obj.getClass().isArray()) ARRAY.descriptInstance(buffer, depth, TypeConvertUtil.extractArray(obj));
		else if (obj instanceof Throwable) THROWABLE.descriptInstance(buffer, depth, (Throwable) obj);
		else OBJECT.descriptInstance(buffer, depth, obj);
	}
	public static final void makeIndent(StringBuffer buffer, int depth) {
		int remain = depth;
		while (remain>0) {
			// Writes depth characters from the start of TAB_CHAR_SEQUENCE in chunks of at most
			// TAB_ARRAY_LENGTH; zero or negative depth writes nothing.
			buffer.append(Constant.TAB_CHAR_SEQUENCE, 0, Math.min(remain, Constant.TAB_ARRAY_LENGTH));
			remain-=Constant.TAB_ARRAY_LENGTH;
		}
	}
	public static final void generateMapEntryDescription(StringBuffer buffer, int depth, Object key, Object value) {
		makeIndent(buffer, depth);
		buffer.append('-').append(String.valueOf(SerialCycleIndicator.filterUnknownObject(key))).append(':');
		// Scalars stay on the same line ("-name:abc"), while nested maps and arrays start their
		// own line because their renderers prepend a newline at depth above zero.
		generateDescription(buffer, depth+1, SerialCycleIndicator.filterUnknownObject(value));//nested desc
	}
	public static final void generateStringOfThrowable(StringBuffer buffer, Throwable thw, int limit) {
		if (thw == null) return;
		StackTraceElement[] elms = thw.getStackTrace();
		buffer.append(thw.getClass().getName());
		buffer.append(':');
		// A null message is written as "null".
		buffer.append(thw.getMessage());
		buffer.append(LINE_SEPERATOR);
		generateStringOfStackTraceElement(buffer, elms, limit);
		Throwable other = thw.getCause();
		if (other != null) setThrowable(buffer, other, elms, limit);
	}
	public static final void generateStringOfStackTraceElement(StringBuffer buffer, StackTraceElement [] elms, int limit) {
		// At most the first 10 frames of the top throwable are written.
		for (int i=0,loop=elms.length<10 ? elms.length : 10;i<loop;i++) {
			StackTraceElement elm = elms[i];
			buffer.append("\tat ").append(elm.toString()).append(LINE_SEPERATOR);
			// The cut applies only after five frames have been written and compares the whole
			// buffer's length, so earlier content uses up the budget; a limit of zero or less
			// disables it.
			if (limit>0&&i>3&&buffer.length()>limit) {
				buffer.append("....").append(LINE_SEPERATOR);
				break;
			}
		}
	}
	public static final void setThrowable(StringBuffer buffer, Throwable thw, StackTraceElement [] causedTrace, int limit) {
		StackTraceElement[] trace = thw.getStackTrace();
		//Print our stack trace
		int m = trace.length-1;
		int n = causedTrace.length-1;
		// Matches frames from the end of both traces; for example, with lengths 8 and 6 and the
		// last 4 equal, m ends at 3, frames 0 to 3 are printed and "... 4 more" follows.
		while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {m--; n--;}
		int framesInCommon = trace.length-1 - m;
		buffer.append("Caused by: ").append(thw.toString()).append(LINE_SEPERATOR);
		for (int i=0; i <= m; i++) {
			buffer.append("\tat ").append(trace[i].toString()).append(LINE_SEPERATOR);
			if (limit>0&&i>3&&buffer.length()>limit) {
				buffer.append("....").append(LINE_SEPERATOR);
				break;
			}
		}
		if (framesInCommon != 0)
			buffer.append("\t... ").append(String.valueOf(framesInCommon)).append(" more").append(LINE_SEPERATOR);

		// Recurse if we have a cause
		Throwable ourCause = thw.getCause();
		// Each deeper cause is compared against this throwable's own trace, not the top one.
		if (ourCause != null) setThrowable(buffer, ourCause, trace, limit);
	}
	static final void generateListDescription(StringBuffer buffer, int depth, Object [] list, int length, int limit) {
		buffer.append(Constant.NEW_LINE_CHARS);
		Descripter.makeIndent(buffer, depth);
		// With 10 elements and a limit of 0 the default applies and 3 records are written, though
		// the header still shows 10.
		int patchCount = Math.min(length, limit<=0 ? DEFAULT_DESCRIPTION_LIMIT : limit);
		buffer.append("[Collection").append(':').append(String.valueOf(length)).append(']');//size
		boolean create = false;
		try {
			create = SerialCycleIndicator.registIndicator(list);
			Object obj;
			for (int i=0;i<patchCount;i++) {
				obj = list[i];
				buffer.append(Constant.NEW_LINE_CHARS);
				Descripter.makeIndent(buffer, depth);
				buffer.append("record:").append(String.valueOf(i));
				buffer.append(Constant.NEW_LINE_CHARS);
				generateDescription(buffer, depth+1, SerialCycleIndicator.filterUnknownObject(obj));//nested desc
			}
		} finally {
			if (create) SerialCycleIndicator.removeStruct(list);
			else SerialCycleIndicator.removeIndicator(list);		
		}
	}
}
