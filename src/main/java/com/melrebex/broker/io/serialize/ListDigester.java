/*
 * Codec for ordered sequences: collections and arrays of references are encoded and written as
 * JSON arrays through SerializeCodecs. Decoding always goes through decodeCollection, so an
 * encoded array comes back as whatever that method builds rather than as an array.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;

public final class ListDigester extends IDigester<Object> {

	public ListDigester() {
		super(TYPE_INDEX_LIST, ORDER_INDEX_LIST);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeCollection(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void encode(OutputStream out, Object target)
			throws IOException {
		// A null target is reported through ExceptionGW; if that call returns instead of throwing,
		// nothing is written.
		if (target == null) {
			ExceptionGW
					.filterMessage(ResourceContext
							.getBundledMessage("cannot.delegate.null.instance.to.list"));
			return;
		}
		if (target instanceof Collection<?>) {
			SerializeCodecs.encodeCollection((Collection<?>) target, out);
		} else if (target.getClass().isArray()) {
			// The Object[] cast relies on accept, which admits only arrays whose component type is
			// not primitive; an int[] would fail the cast here.
			SerializeCodecs.encodeArray((Object[]) target, out);
		} else {
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
					"invalid.list.digester.target", target.getClass()
							.getName(), String.valueOf(target)));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void json(Writer out, Object target) throws IOException {
		if (target instanceof Collection<?>) {
			// Collections are first copied to an array so both kinds share jsonArray.
			SerializeCodecs.jsonArray(((Collection<?>) target).toArray(), out);
		} else if (target.getClass().isArray()) {
			SerializeCodecs.jsonArray((Object[]) target, out);
		} else {
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
					"invalid.list.digester.target", target.getClass()
							.getName(), String.valueOf(target)));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean accept(Class clazz) {
		if(Collection.class.isAssignableFrom(clazz)) return true;
		// For example, String[] is accepted while int[] is not.
		if(clazz.isArray() && !clazz.getComponentType().isPrimitive()) return true;
		return false;
	}

}
