/*
 * An immutable key/value pair that rejects a null key and refuses setValue. It caches its
 * "{key:value}" text on the first toString call, and destroy passes both parts to ObjectFinalizer.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.Destroyable;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.IOException;
import java.util.Map;

public final class FixedMapEntry<K, V> implements Map.Entry<K,V>, Destroyable {
	final K key;final V value;
	public FixedMapEntry(K k, V v) {
		if (k == null) throw new RuntimeException("key cannot be null!");
		this.key = k; this.value = v;
	}
	public FixedMapEntry(Map.Entry<K,V> entry) {this(entry.getKey(), entry.getValue());}
	@Override
	public final K getKey() {return key;}
	@Override
	public final V getValue() {return value;}
	@Override
	public final V setValue(Object newValue) {throw new RuntimeException("not editable entry");}	
	public void toString(Appendable append) throws IOException {
		if (desc != null) append.append(desc);
		else {
			append.append('{');
			// Before toString has been called, this formats the current key and value; afterwards
			// it reuses the cached text.
			append.append(key.toString()).append(':').append(String.valueOf(value));
			append.append('}');
		}
	}	
	String desc = null;
	@Override
	public String toString() {
		if (desc == null) {
			StringBuffer buffer = new StringBuffer();
			try {
				this.toString(buffer);
				// The text is cached once, so later changes inside the key or value objects do not
				// show up in it.
				desc = buffer.toString();
			} catch (Throwable thw) {desc = new StringBuilder("{").append(key.toString()).append(":").append(String.valueOf(value)).append("}").toString();}
		}
		return desc;
	}

	@Override
	public void destroy() {
		ObjectFinalizer._destroy(key);
		ObjectFinalizer._destroy(value);
	}
}
