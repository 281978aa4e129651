package com.melrebex.broker.util;

import java.util.List;
import java.util.Map;

/**
 * 
 * This interface provides the ability to extension functionality from collect
 * the target map element to generating sequential order.
 * 
 */
public interface SequenceMap<K, V> extends Map<K, V> {
	/**
	 * return Key List...
	 * 
	 * @return Key value
	 */
	List<K> getKeyList();

	/**
	 * Return the entry value List list object...
	 * 
	 * @return
	 */
	List<V> getValueList();

	/**
	 * Removes the entry at the specified Index...
	 * 
	 * @param index
	 * @return
	 */
	V removeByIndex(int index);

	/**
	 * Delete the checked index...
	 * 
	 * @param from
	 *            Start offset
	 * @param to
	 *            End Offset(exclusive)
	 */
	void removeByRange(int from, int to);

	/**
	 * Access the Object on the specified Index...
	 * 
	 * @param index
	 * @return
	 */
	V getValueByIndex(int index);

	/**
	 * Access the Object on the specified Index...
	 * 
	 * @param index
	 * @return
	 */
	K getKeyByIndex(int index);

	/**
	 * This object is dealing in non-key...(Key are compared to see if the Index
	 * location at the table of each)
	 * 
	 * @param other
	 * @return
	 */
	boolean compareTo(SequenceMap<K, V> other);

	/**
	 * Returns the index of the given key.
	 * 
	 * @param key
	 * @return
	 */
	int getKeyIndex(K key);

	/**
	 * Returns the index of the given value.
	 * 
	 * @param value
	 * @return
	 */
	int getValueIndex(V value);
}
