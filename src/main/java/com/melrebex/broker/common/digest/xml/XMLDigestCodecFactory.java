/*
 * Single shared registry that tries XMLDigestCodec instances in priority order, both to encode an
 * object into an element and to decode a node back into an object. The constructor registers four
 * built-in codecs. registXMLDecoder adds more and marks the cached array as stale, and getDecoders
 * rebuilds and sorts that array under the list's lock only when it is stale. encode stops at the
 * first codec that returns true, and decode stops at the first non-null result.
 */
package com.melrebex.broker.common.digest.xml;

import com.melrebex.broker.common.digest.xml.primitive.AttributeBaseXMLCodec;
import com.melrebex.broker.common.digest.xml.primitive.PrimitiveMasterXMLCodec;
import com.melrebex.broker.common.digest.xml.ref.ReferenceXMLCodec;
import com.melrebex.broker.common.digest.xml.relation.RelationFieldXMLCodec;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XMLDigestCodecFactory {

	private static final boolean INNER_DEBUG = false;
	
	private static final XMLDigestCodecFactory factory;
	
	static {
		factory = new XMLDigestCodecFactory();
	}
	
	public static final XMLDigestCodecFactory getFactory() {
		return factory;
	}
	
	/**
	 * list holds the registrations and also serves as the lock; decoders is the sorted snapshot
	 * built from it, and modify marks that snapshot as stale.
	 */
	final ArrayList<XMLDigestCodec> list;
	XMLDigestCodec[] decoders;
	boolean modify;
	
	private XMLDigestCodecFactory() {
		list = new ArrayList<XMLDigestCodec>();
		decoders = new XMLDigestCodec[0];
		modify = false;
		
		registXMLDecoder(PrimitiveMasterXMLCodec.getCodec());
		registXMLDecoder(RelationFieldXMLCodec.getCodec());
		registXMLDecoder(ReferenceXMLCodec.getCodec());
		registXMLDecoder(AttributeBaseXMLCodec.getCodec());
	}
	
	public final void registXMLDecoder(XMLDigestCodec decoder) {
		
		ArrayList<XMLDigestCodec> list = this.list;
		synchronized (list) {
			// The duplicate check uses equals, and a duplicate is reported instead of being added.
			if(list.contains(decoder)) {
				ExceptionGW.filterMessage(
						StringUtils.getSequenceMappedMessage("already.contain.decoder", decoder.toString()));
				
				return;
			}
			
			list.add(decoder);
			modify = true;
		}
	}
	
	private final XMLDigestCodec[] getDecoders() {
		ArrayList<XMLDigestCodec> list = this.list;
		synchronized (list) {
			if(modify) {
				// A new array is built on each rebuild, so arrays already returned to callers stay
				// unchanged; Arrays.sort is stable, so codecs with equal priority keep their
				// registration order.
				decoders = list.toArray(new XMLDigestCodec[list.size()]);
				Arrays.sort(decoders, XMLDigestCodec.comparator);
				modify = false;
			}
			return decoders;
		}
	}
	
	public final boolean encode(Element root, Object obj) throws XMLDigestFailException {
		XMLDigestCodec[] codecs = getDecoders();
		int codecSize = codecs.length;
		try {
			for(int codecIndex = 0; codecIndex < codecSize; codecIndex++) {
				XMLDigestCodec codec = codecs[codecIndex];
				if(codec.encode(root, obj)) {
					return true;
				}
			}
			
			// False means no registered codec accepted the object.
			return false;
		}finally {
			ResourceContext.recycleList(list);
		}
	}
	
	public final Object decode(Object sequence, Node elm) throws XMLDigestFailException {
		// A null node returns null without any codec being tried.
		if(elm == null) { return null; }
		
		XMLDigestCodec[] codecs = getDecoders();
		int codecSize = codecs.length;
		try {
			for(int codecIndex = 0; codecIndex < codecSize; codecIndex++) {
				XMLDigestCodec codec = codecs[codecIndex];
				Object obj = codec.decode(sequence, elm);
				if(obj != null) {
					// A codec returns Constant.NULL to mean the decoded value really is null,
					// which is different from returning null for "not handled".
					return (obj == Constant.NULL) ?null :obj;
				}
			}
		}finally {
			ResourceContext.recycleList(list);
		}
		
		// When no codec handles the node, this marker is returned so the result can be told apart
		// from a decoded null.
		return Constant.NULL_SINGLE_ARRAY;
	}
}
