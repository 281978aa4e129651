/*
 * Keeps key/value pairs in insertion order as two parallel lists that always share an index, so
 * lookup is a linear indexOf on the key list and the value sits at the same position in the value
 * list. Public get, put and remove go through an optional Listener, which can call back into _get,
 * _put and _remove to reach the stored data without recursing. Mutators finish with
 * fireChangeEntries, which drops the cached description and notifies the listener. Read-only list
 * wrappers, set views and a GhostMap that ignores most writes all read the live lists, and most
 * methods lock on the map instance.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.Destroyable;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.PermanentInstance;
import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ArrayMap<K, V> implements SequenceMap<K, V>, Serializable, Destroyable, Descriptable {

	// IO版本
	private static final long serialVersionUID = 1106272962158917849L;

	// 生成器
	public final static ArrayMap getInstance() {
		// Each call builds a new empty map, and the raw type leaves key and value types unchecked
		// for the caller.
		return new ArrayMap();
	}

	/**
	 * Index i of keyList always pairs with index i of valueList; size() enforces this by throwing
	 * when the two lengths differ.
	 */
	private final AsyncList<K> keyList = new AsyncList();

	private final AsyncList<V> valueList = new AsyncList();
	/**
	 * Transient, so they come back null after deserialization; readObject rebuilds them through
	 * initializeExportKey.
	 */
	transient List<K> exportKeyList;
	transient List<V> exportValueList;

	/**
	 * 监听子类：拦截 get/put/remove 操作
	 */
	public abstract static class Listener<K, V> {

		/**
		 * 通过 map 的内部操作实现 get
		 */
		protected V get(ArrayMap<K, V> map, Object key) {
			// Calls _get rather than map.get, because map.get would send the call back to this
			// listener and recurse; a subclass override can call super to reach the stored value.
			return map._get(key);
		}

		/**
		 * 通过 map 的内部操作实现 put
		 */
		protected V put(ArrayMap<K, V> map, K key, V value) {
			return map._put(key, value);
		}

		protected V remove(ArrayMap<K, V> map, Object key) {
			return map._remove(key);
		}

		/**
		 * Called by fireChangeEntries after the map changes; empty by default, so subclasses
		 * override it only when they need the notice.
		 */
		protected void changeEntries() {

		}

	}

	/**
	 * Transient, so a deserialized map starts with no listener.
	 */
	transient Listener<K, V> listener = null;

	public final Listener<K, V> getListener() {
		return this.listener;
	}

	public final void setListener(Listener<K, V> listener) {
		this.listener = listener;
	}

	public ArrayMap() {
		// The export wrappers must exist before putAll or any caller of getKeyList runs.
		initializeExportKey();
	}

	public ArrayMap(Map<K, V> map) {
		this();
		// Each entry goes through put, so a listener sees it, new keys are appended in m's
		// iteration order, and a key seen twice keeps its first position with the later value.
		putAll(map);
	}

	public ArrayMap(Listener<K, V> listener) {
		this();
		// The listener is set only after this(), so construction itself never triggers it.
		setListener(listener);
	}

	private final void initializeExportKey() {
		this.exportKeyList = Collections.unmodifiableList(keyList);
		this.exportValueList = Collections.unmodifiableList(valueList);
	}

	@Override
	public final boolean compareTo(SequenceMap<K, V> other) {
		// Returns true when every key of other is present here; extra keys in this map and all
		// values are ignored. Example: this holds a, b and c; other holds a and c gives true,
		// while other holding a and d stops at d and gives false.
		int length = other.size();
		for (int i = 0; i < length; i++) {
			K key = other.getKeyByIndex(i);
			if (!containsKey(key))
				return false;
		}
		return true;
	}

	@Override
	public final synchronized int size() {
		// Unequal lengths mean the parallel-list pairing is broken, so this throws instead of
		// picking one size.
		int keySize = this.keyList.size();
		int valueSize = this.valueList.size();
		if (keySize == valueSize)
			return keySize;
		throw new RuntimeException("key.value.array.length.different:" + String.valueOf(keySize) + "/"
				+ String.valueOf(valueSize));
	}

	/**
	 * The cached text from getDescription; fireChangeEntries resets it to null so the next call
	 * rebuilds it.
	 */
	private String desc = null;

	private final void fireChangeEntries() {
		// The cache is cleared before the listener check, so it stays in step even when no
		// listener is set.
		desc = null;
		if (this.listener == null)
			return;
		this.listener.changeEntries();
	}

	@Override
	public final String getDescription() {
		if (desc == null) {
			StringBuffer buffer = null;
			try {
				// The buffer comes from ResourceContext and is handed back in finally even when
				// descript fails. On failure the identity string of Object is returned and desc
				// stays null, so the next call tries again.
				buffer = ResourceContext.getAppendable();
				descript(buffer, 0);
				desc = buffer.toString();
			} catch (Throwable thw) {
				return super.toString();
			} finally {
				ResourceContext.recycleAppendable(buffer);
			}
		}
		return desc;
	}

	@Override
	public final void descript(StringBuffer buffer, int depth) {
		Descripter.MAP.descriptInstance(buffer, depth, this);
	}

	@Override
	public String toString() {
		return getDescription();
	}

	@Override
	public final synchronized void clear() {
		try {
			// The finally block notifies listeners even if clearing throws part way.
			this.keyList.clear();
			this.valueList.clear();
		} finally {
			fireChangeEntries();
		}
	}

	@Override
	public synchronized V get(Object key) {
		// When a listener is set it decides the result; the default Listener.get simply returns
		// _get.
		return (this.listener == null) ? _get(key) : listener.get(this, key);
	}

	public final synchronized V _get(Object key) {
		// Bypasses the listener. The casts are unchecked and erased, so a key of another type
		// reaches indexOf unchanged; a missing key gives index -1, which getValueByIndex turns
		// into null.
		return (V) getValue((K) key);
	}

	@Override
	public synchronized V put(K key, V value) {
		try {
			// The change notice fires after either path, including when the listener's put throws.
			return ((this.listener == null) ? _put(key, value) : this.listener.put(this, key, value));
		} finally {
			fireChangeEntries();
		}
	}

	public synchronized V _put(K key, V value) {
		try {

			// A new key is appended at index size() and null is returned; an existing key keeps
			// its position and its old value is returned. Example: with a:1 and b:2 stored, put(a,
			// 9) returns 1 and keeps the order a, b, while put(c, 3) appends at index 2. A null
			// return therefore means either a new key or a previously stored null.
			int idx = this.keyList.indexOf(key);
			if (idx < 0) {
				int index = size();
				this.keyList.add(index, key);
				this.valueList.add(index, value);
				return null;
			}

			return valueList.set(idx, value);

		} finally {
			fireChangeEntries();
		}
	}

	@Override
	public synchronized V remove(Object key) {
		try {
			// Mirrors put: the listener decides if present, and the notice fires in finally.
			return ((this.listener == null) ? _remove(key) : this.listener.remove(this, key));
		} finally {
			fireChangeEntries();
		}
	}

	public synchronized V _remove(Object key) {
		// Bypasses the listener and removes the pair through removeByKey.
		return (V) removeByKey((K) key);
	}

	@Override
	public final synchronized void putAll(Map<? extends K, ? extends V> m) {
		// 单独处理putAll
		for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
			// Per-entry put means the listener applies to each entry and each fires its own change
			// notice.
			put(entry.getKey(), entry.getValue());
		}
	}

	public final synchronized V removeByKey(K key) {
		try {
			// Both lists lose the same index, so the remaining pairs stay aligned. An absent key
			// returns null, but the finally block still fires the change notice.
			int idx = this.keyList.indexOf(key);
			if (idx < 0)
				return null;

			this.keyList.remove(idx);
			V value = this.valueList.remove(idx);

			return value;

		} finally {
			fireChangeEntries();
		}
	}

	public final synchronized void load(SequenceMap<K, V> seq) {
		// Copies by index, so new keys are appended in seq's order and keys already here keep
		// their position with seq's value.
		int length = seq.size();
		for (int i = 0; i < length; i++) {
			K key = seq.getKeyByIndex(i);
			V value = seq.getValueByIndex(i);
			put(key, value);
		}

	}

	public final boolean isEmpty() {
		// Goes through size(), so a length mismatch throws here too.
		if (size() == 0)
			return true;
		return false;
	}

	@Override
	public final boolean containsKey(Object key) {
		// Unchecked cast; the key is compared by indexOf on the key list.
		if (getKeyIndex((K) key) >= 0)
			return true;
		return false;
	}

	@Override
	public final boolean containsValue(Object value) {
		// Scans the value list and reports whether any position holds an equal value.
		if (this.valueList.indexOf(value) >= 0)
			return true;
		return false;
	}

	@Override
	public final java.util.List<K> getKeyList() {
		// Returns the same read-only wrapper every call; it reflects later changes to the map and
		// rejects modification.
		return this.exportKeyList;
	}

	@Override
	public final java.util.List<V> getValueList() {
		return this.exportValueList;
	}

	transient ArrayMap<K, V>.EntrySet entrySet = null;

	/**
	 * Created once and cached; the set reads the live map rather than a copy.
	 */
	public final Set<Map.Entry<K, V>> entrySet() {
		if (this.entrySet == null)
			this.entrySet = new EntrySet();
		return this.entrySet;
	}

	transient ArrayMap<K, V>.KeySet keySet = null;

	public final Set<K> keySet() {
		if (this.keySet == null)
			this.keySet = new KeySet();
		return this.keySet;
	}

	public final Enumeration<K> keyEnumeration() {
		// A new enumeration each call, reading keys by position from the live map, so removals
		// during enumeration shift which key comes next.
		return new KeyEnumeration();
	}

	private class KeyEnumeration implements Enumeration<K> {

		private int index = 0;

		@Override
		public boolean hasMoreElements() {
			// Compared with the current size on every call, not the size at creation.
			if (index < size())
				return true;
			return false;
		}

		@Override
		public K nextElement() {
			// Past the end this returns null instead of throwing, since getKeyByIndex
			// bounds-checks.
			return getKeyByIndex(index++);
		}

	}

	transient ArrayMap<K, V>.ValueSet valueSet = null;

	@Override
	public final Collection<V> values() {
		if (this.valueSet == null)
			this.valueSet = new ValueSet();
		return this.valueSet;
	}

	public final synchronized V getValue(K key) {
		// A missing key gives index -1, which getValueByIndex answers with null.
		int idx = getKeyIndex(key);
		return getValueByIndex(idx);
	}

	public final synchronized K removeByValue(V value) {
		try {
			// Removes the first pair whose value matches and returns its key, or null when no
			// value matches.
			int idx = this.valueList.indexOf(value);
			if (idx < 0)
				return null;

			this.valueList.remove(idx);
			K key = this.keyList.remove(idx);

			return key;

		} finally {
			fireChangeEntries();
		}
	}

	@Override
	public final synchronized V removeByIndex(int index) {
		// Negative or too-large indexes return null without firing a change; only an actual
		// removal notifies.
		if (index < 0)
			return null;

		// 这里有可能给出的index大于size，需要加以判断
		if (index < size()) {
			this.keyList.remove(index);
			V value = this.valueList.remove(index);
			fireChangeEntries();
			return value;
		}
		return null;
	}

	@Override
	public final synchronized void removeByRange(int start, int end) {
		try {
			// Nothing is removed unless both bounds are non-negative and below size(), though the
			// finally block fires the change notice either way. Values and keys get the same
			// range, which keeps the pairs aligned.
			if ((start < 0) || (end < 0))
				return;

			if (start < size() && end < size()) { // 此处为防止移动index的改变作出安全处理
				this.valueList.removeRange(start, end);
				this.keyList.removeRange(start, end);
			}
		} finally {
			fireChangeEntries();
		}
	}

	@Override
	public final synchronized V getValueByIndex(int idx) {
		// Out-of-range indexes, including the -1 from a failed lookup, give null.
		if (idx < 0)
			return null;

		return (idx < this.valueList.size()) ? this.valueList.get(idx) : null;
	}

	public final synchronized K getKey(V value) {
		// Takes the key at the first position holding an equal value; an absent value gives null.
		int idx = getValueIndex(value);
		return getKeyByIndex(idx);
	}

	@Override
	public final synchronized K getKeyByIndex(int idx) {
		if (idx < 0)
			return null;

		return (idx < this.keyList.size()) ? this.keyList.get(idx) : null;
	}

	@Override
	public final synchronized int getKeyIndex(K key) {
		// Returns -1 for an absent key, which callers check before using the index.
		return this.keyList.indexOf(key);
	}

	@Override
	public final synchronized int getValueIndex(V value) {
		return this.valueList.indexOf(value);
	}

	public final synchronized V put(K key, V value, int index) {
		// 已经存在相同的 key, 先移除
		try {
			// The existing key is removed first through the listener-aware remove, so index counts
			// positions after that removal, and the old value is what gets returned. Example: with
			// a, b and c stored, put(b, x, 0) leaves a and c, then inserts b at 0 to give b, a, c.
			// An index below 0 or at or past size appends instead, so put(d, y, 5) lands at the
			// end.
			V tmp = remove(key);

			int size = size();

			if ((index < 0) || (index >= size)) {
				this.keyList.add(key);
				this.valueList.add(value);
				return tmp;
			}

			this.keyList.add(index, key);
			this.valueList.add(index, value);

			return tmp;

		} finally {
			fireChangeEntries();
		}
	}

	public final synchronized void updateByIndex(int index, K key, V value) {
		try {
			// Throws for an index outside 0 to size-1. A null key or value leaves that side
			// unchanged, so null cannot be stored through this method.
			int size = size();
			if ((index < 0) || (index >= size))
				throw new RuntimeException("index.out.of.bound:" + String.valueOf(size) + "/" + String.valueOf(index));

			if (key != null)
				this.keyList.set(index, key);

			if (value != null)
				this.valueList.set(index, value);
		} finally {
			fireChangeEntries();
		}
	}

	public final synchronized boolean updateKeyByValue(K key, V value) {
		try {
			// Replaces the key at the first position holding value. It returns false when the
			// value is absent, though the change notice still fires.
			int index = getValueIndex(value);
			if (index < 0)
				return false;

			keyList.set(index, key);
		} finally {
			fireChangeEntries();
		}
		return true;
	}

	// 通过 key 来更新 value
	public final synchronized boolean updateValueByKey(K key, V value) {
		// Unlike most mutators, this fires the change notice only on success.
		int index = getKeyIndex(key);
		if (index < 0) {
			return false;
		}

		valueList.set(index, value);
		fireChangeEntries();

		return true;
	}

	public final synchronized boolean moveByAmount(K key, int amount) {
		try {
			int keyIndex = getKeyIndex(key);
			if (keyIndex < 0)
				return false;

			// The target comes from ListUtilities with size()-1 as the last valid index. Both
			// lists are moved the same way so each key keeps its value.
			int targetIndex = ListUtilities.getTargetIndex(keyIndex, amount, size() - 1);

			ListUtilities.moveIndex(this.keyList, keyIndex, targetIndex);
			ListUtilities.moveIndex(this.valueList, keyIndex, targetIndex);
		} finally {
			fireChangeEntries();
		}
		return true;
	}

	public final synchronized boolean moveByIndex(int keyIndex, int targetIndex) {
		try {
			int size = size();
			// Both indexes must lie in 0 to size-1, otherwise this throws; when it returns, the
			// result is true.
			if ((keyIndex < 0) || (keyIndex >= size) || (targetIndex < 0) || (targetIndex >= size))
				throw new RuntimeException("invalid.move.indexes:" + String.valueOf(size) + "/"
						+ String.valueOf(keyIndex) + "/" + String.valueOf(targetIndex));

			ListUtilities.moveIndex(this.keyList, keyIndex, targetIndex);
			ListUtilities.moveIndex(this.valueList, keyIndex, targetIndex);
		} finally {
			fireChangeEntries();
		}
		return true;
	}

	/**
	 * 注意，该方法将重新设定 keyList， 所有的 valueList 内容都将被移除
	 */
	public final synchronized void setKeyList(K[] keys) {
		// Leaves the map with keys but no values, so size() throws until setValueList supplies
		// matching values. The only exception is an empty keys array.
		try {
			this.keyList.clear();
			this.keyList.addAll(keys);

			this.valueList.clear();
		} finally {
			fireChangeEntries();
		}
	}

	/**
	 * 注意，该方法将重新设定 valueList，其长度必须与 keyList 相同
	 */
	public final synchronized void setValueList(V[] values) {
		try {
			// Reads keyList.size() directly, because size() would throw in the mismatched state
			// that setKeyList leaves behind.
			if (this.keyList.size() != values.length)
				throw new RuntimeException(
						"different key & value size:" + String.valueOf(this.keyList.size()) + "/" + values.length);

			this.valueList.clear();
			this.valueList.addAll(values);
		} finally {
			fireChangeEntries();
		}
	}

	transient ArrayMap<K, V>.EntryIterator entryIterator = null;

	private Iterator<Map.Entry<K, V>> newEntryIterator() {
		// A fresh iterator starting at index 0 on every call, so separate loops never share a
		// position.
		EntryIterator iterator = new EntryIterator();
		iterator.reset();
		return iterator;
	}

	private final class EntryIterator implements Iterator<Map.Entry<K, V>> {

		int index = 0;

		void reset() {
			index = 0;
		}

		// 是否还有元素
		@Override
		public boolean hasNext() {
			// Compared with the live size, so entries added during iteration are also visited.
			if (index < size())
				return true;
			return false;
		}

		@Override
		synchronized public Map.Entry<K, V> next() {
			// Reads both lists at the same index and returns a detached MapEntry whose setValue
			// throws, so any change must go through the map itself.
			K key = ArrayMap.this.keyList.get(index);
			V value = ArrayMap.this.valueList.get(index);
			index++;

			return new MapEntry(key, value);

		}

		@Override
		synchronized public void remove() {
			// Removal through the entry iterator is not supported.
			throw new RuntimeException("cannot call this method");
		}

	}

	private abstract class ElmSet<OTHER> extends AbstractSet<OTHER> {

		/**
		 * The live key or value list of the outer map; iteration and contains go straight to it,
		 * while size comes from the map.
		 */
		final List<OTHER> list;

		protected ElmSet(List<OTHER> list) {
			this.list = list;
		}

		public Iterator<OTHER> iterator() {
			return list.iterator();
		}

		public boolean contains(Object o) {
			return list.contains(o);
		}

		public int size() {
			return ArrayMap.this.size();
		}

		public boolean remove(Object o) {
			// Throws, so neither view can remove from or clear the map through these calls.
			throw new RuntimeException("cannot call this method");
		}

		public void clear() {
			throw new RuntimeException("cannot call this method");
		}

	}

	private final class KeySet extends ElmSet<K> {

		KeySet() {
			super(ArrayMap.this.keyList);
		}

	};

	private final class ValueSet extends ElmSet<V> {

		ValueSet() {
			super(ArrayMap.this.valueList);
		}

	};

	private final class EntrySet extends AbstractSet<Map.Entry<K, V>> {

		public Iterator<Map.Entry<K, V>> iterator() {
			return newEntryIterator();
		}

		public boolean contains(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<K, V> e = (Map.Entry<K, V>) o;
			// Uses the map's listener-aware get, so an entry with a null value, or with a key
			// absent here, never counts as contained.
			V candidate = ArrayMap.this.get(e.getKey());
			if ((candidate == null) || (!candidate.equals(e.getValue())))
				return false;
			return true;
		}

		public boolean remove(Object o) {
			if (!(o instanceof Map.Entry))
				return false;

			// Matches by key alone and ignores the entry's value; true only when the removed value
			// was non-null.
			if (ArrayMap.this.remove(((Map.Entry) o).getKey()) != null)
				return true;
			return false;
		}

		public int size() {
			return ArrayMap.this.size();
		}

		public void clear() {
			// Clears the whole map, listener notice included.
			ArrayMap.this.clear();
		}

	};

	public class MapEntry implements Map.Entry<K, V> {
		final K key;
		final V value;

		public MapEntry(K k, V v) {

			// A null key is rejected here, so iterating entries throws on reaching a pair stored
			// with a null key.
			if (k == null)
				throw new RuntimeException("key cannot be null!");

			key = k;
			value = v;
		}

		public MapEntry(Map.Entry<K, V> entry) {
			this(entry.getKey(), entry.getValue());
		}

		public final K getKey() {
			return key;
		}

		public final V getValue() {
			return value;
		}

		public final V setValue(V value) {
			throw new RuntimeException("not editable entry");
		}

		public void toString(Appendable append) throws java.io.IOException {
			// Reuses the cached text when present; otherwise writes {key:value}, with
			// String.valueOf printing a null value as null.
			if (desc != null) {
				append.append(desc);
				return;
			}

			append.append('{');
			append.append(key.toString());
			append.append(':');
			append.append(String.valueOf(value));
			append.append('}');
		}

		String desc = null;

		public String toString() {
			// The result is cached, and if writing through the appender fails the same text is
			// built directly.
			if (desc == null) {
				StringBuffer buffer = new StringBuffer();
				try {
					this.toString(buffer);
					desc = buffer.toString();
				} catch (Throwable thw) {
					desc = "{" + key.toString() + ":" + String.valueOf(value) + "}";
				}
			}
			return desc;
		}
	}

	private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {

		// The lists are restored by default reading, then the transient export wrappers are
		// rebuilt because they come back null.
		s.defaultReadObject();

		initializeExportKey();
	}

	@Override
	synchronized public void destroy() {
		// 逐个回收 key 与 value，然后清空
		int length = size();
		// Each key and value is passed to ObjectFinalizer before the final clear() empties the
		// lists and fires the change notice once.
		for (int i = 0; i < length; i++) {
			K key = this.keyList.get(i);
			V value = this.valueList.get(i);
			ObjectFinalizer._finalize(key);
			ObjectFinalizer._finalize(value);
		}
		clear();
	}

	transient SequenceMap<K, V> ghostMap = null;

	public final SequenceMap<K, V> getGhostMap() {
		// Created once and cached, so callers share one view instance.
		if (ghostMap == null)
			this.ghostMap = new GhostMap();
		return ghostMap;
	}

	// 对外提供的视图，忽略 put/remove/putAll/clear/removeByRange 操作
	class GhostMap implements SequenceMap<K, V>, PermanentInstance {

		@Override
		public int size() {
			return ArrayMap.this.size();
		}

		@Override
		public boolean isEmpty() {
			return ArrayMap.this.isEmpty();
		}

		@Override
		public boolean containsKey(Object key) {
			return ArrayMap.this.containsKey(key);
		}

		@Override
		public boolean containsValue(Object value) {
			return ArrayMap.this.containsValue(value);
		}

		@Override
		public V get(Object key) {
			// Reads forward to the outer map, so get still goes through its listener.
			return ArrayMap.this.get(key);
		}

		@Override
		public V put(K key, V value) {
			// put, remove, putAll, clear and removeByRange do nothing here, and put and remove
			// return null.
			return null;
		}

		@Override
		public V remove(Object key) {
			return null;
		}

		@Override
		public void putAll(Map<? extends K, ? extends V> t) {

		}

		@Override
		public void clear() {

		}

		@Override
		public Set<K> keySet() {
			// Returns the map's own views, so removal or clear through its entrySet does reach the
			// map.
			return ArrayMap.this.keySet();
		}

		@Override
		public Collection<V> values() {
			return ArrayMap.this.values();
		}

		@Override
		public Set<Map.Entry<K, V>> entrySet() {
			return ArrayMap.this.entrySet();
		}

		@Override
		public List<K> getKeyList() {
			return ArrayMap.this.getKeyList();
		}

		@Override
		public List<V> getValueList() {
			return ArrayMap.this.getValueList();
		}

		@Override
		public V removeByIndex(int index) {
			// Unlike removeByRange, this forwards and really removes the pair.
			return ArrayMap.this.removeByIndex(index);
		}

		@Override
		public void removeByRange(int start, int end) {

		}

		@Override
		public V getValueByIndex(int idx) {
			return ArrayMap.this.getValueByIndex(idx);
		}

		@Override
		public K getKeyByIndex(int idx) {
			return ArrayMap.this.getKeyByIndex(idx);
		}

		@Override
		public boolean compareTo(SequenceMap<K, V> other) {
			return ArrayMap.this.compareTo(other);
		}

		@Override
		public int getKeyIndex(K key) {
			return ArrayMap.this.getKeyIndex(key);
		}

		@Override
		public int getValueIndex(V value) {
			return ArrayMap.this.getValueIndex(value);
		}

	}
}
