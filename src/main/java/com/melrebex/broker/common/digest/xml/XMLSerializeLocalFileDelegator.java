/*
 * Reads an XML file into a DOM Document and passes it to XMLSerializer, which builds either one
 * object (load) or an array (iterate) of the requested type. Both paths go through readFile, which
 * reports a missing or unreadable file and throws RuntimeException when no document is produced.
 */
package com.melrebex.broker.common.digest.xml;

import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.StringUtils;

import java.io.File;

import org.w3c.dom.Document;

public final class XMLSerializeLocalFileDelegator {
	
	private static final Document readFile(File source) {
		
		// If filterMessage returns, the read is still attempted below.
		if(!source.exists() || !source.canRead()) {
			ExceptionGW.filterMessage(
					StringUtils.getSequenceMappedMessage("source.file.is.not.readable", source.getName()));
		}
		
		Document doc = XMLInputSourceContext.create(source, Constant.FILE_ENCODING, true);
		if(doc == null) {
			throw new RuntimeException(
					ResourceContext.
					getBundledMessage(
							"cannot.read.document.from.target", source.getPath()));
		}
		
		return doc;
	}
	
	public static final <T> T load(File source, Class<T> viewType) {
		
		try {
			// Here readFile sits inside the try, so file errors are also reported and turned into
			// a null return.
			Document doc = readFile(source);
			return XMLSerializer.getSerializer().load(doc, viewType);
		}catch(Throwable thw) {
			ExceptionGW.filterThrowable(
					StringUtils.getSequenceMappedMessage("load.single.instance.error"), thw);
			
			return null;
		}
	}
	
	public static final <T> T[] iterate(File source, Class<T> viewType) {
		
		// Here readFile sits outside the try, so its RuntimeException reaches the caller instead
		// of being filtered.
		Document doc = readFile(source);
		try {
			return XMLSerializer.getSerializer().iterate(doc, viewType);
		}catch(Throwable thw) {
			ExceptionGW.filterThrowable(
					StringUtils.getSequenceMappedMessage("load.iterate.instance.error"), thw);
			
			return null;
		}
	}
}
