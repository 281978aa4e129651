/*
 * Builds objects by parsing XML documents with XMLSerializer, either directly or from boot lists
 * that name further documents by URI. A boot list is either an .xml file that deserializes into
 * LoadEntry elements or an .ini file that is parsed into INIEntry records. For each entry, its
 * attribute map is installed with XMLDigestCodec.assignDigestEnvMapping before the target document
 * is built and iterated, and it is removed in a finally block afterward, so a mapping applies only
 * while its own document is processed. Streams opened here are closed through ObjectFinalizer in
 * finally blocks, including when a branch returns early.
 */
package com.melrebex.broker.digest;

import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.INIEntry;
import com.melrebex.broker.util.INIParseInfo;
import com.melrebex.broker.util.LoadEntry;
import com.melrebex.broker.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;

public final class XMLResourceLoader {

	private static final boolean INNER_DEBUG = false;

	// //////////////////////////////////////////////////
	// 基底動作
	// //////////////////////////////////////////////////
	public static final void bootInitialize(File file, String encoding, boolean skipEvaluateVariable) throws Throwable {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// The extension test is case-sensitive, so a name such as boot.XML matches neither
			// branch and goes to the error message with code 131071.
			if (file.getName().endsWith(".xml")) {
				bootInitializeXML(in, skipEvaluateVariable);
			} else if (file.getName().endsWith(".ini")) {
				loadInitialFile(in, encoding, skipEvaluateVariable);
			} else {
				ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("invalid.boot.info.file", file.getName()));
			}
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	/**
	 * The resource is resolved relative to cls, and .ini is tested before .xml; unlike the File
	 * variant, any throwable is first logged as fatal and then handed to filterThrowable with code
	 * 327679 and the resource name.
	 */
	public static final void bootInitialize(Class cls, String resourceName, String encoding, boolean skipEvaluateVariable) throws Throwable {
		InputStream in = null;
		try {
			in = cls.getResourceAsStream(resourceName);
			// resource null は許容
			if (in == null) {
				return;
			}
			if (resourceName.endsWith(".ini")) {
				loadInitialFile(in, encoding, skipEvaluateVariable);
			} else if (resourceName.endsWith(".xml")) {
				bootInitializeXML(in, skipEvaluateVariable);
			} else {
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("invalid.resource.name", resourceName));
			}
		} catch (Throwable thw) {
			CommonLogGW.fatal("boot.fail", thw);
			ExceptionGW.filterThrowable(327679, ResourceContext.getBundledMessage("load.fail", resourceName), thw);
		} finally {
			ObjectFinalizer.close(in);
		}

	}

	// //////////////////////////////////////////////////
	// lazy load
	// //////////////////////////////////////////////////
	public static final void loadService(File file, ClassLoader loader, boolean skipEvaluateVariable) {
		// The whole file is parsed as one document and the serializer instantiates its contents;
		// the returned objects are not kept, and a failure is reported with the file name.
		try {
			Document ctx = XMLInputSourceContext.create(file, Constant.FILE_ENCODING, false);
			XMLSerializer.getSerializer().iterate(ctx);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("static.file.instance.load.error", file.getName()), thw);
		}
	}

	@SuppressWarnings("rawtypes")
	public static final void loadService(Class cls, String resourceName, boolean skipEvaluateVariable) {
		try {

			// The document is located relative to cls, and a failure message names both the anchor
			// class and the resource.
			Document ctx = XMLInputSourceContext.create(cls, resourceName, false);
			XMLSerializer.getSerializer().iterate(ctx);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(
					StringUtils.getSequenceMappedMessage("static.file.instance.load.error", cls.getName(), resourceName), thw);
		}
	}

	// //////////////////////////////////////////////////
	// property load
	// //////////////////////////////////////////////////
	public static final List<INIEntry> loadInitialFile(Class cls, String resourceName, String encoding, boolean skipEvaluateVariable)
			throws Throwable {
		// Returns null both when the resource is missing and when loading fails and
		// filterThrowable returns instead of throwing.
		InputStream in = null;
		try {
			in = cls.getResourceAsStream(resourceName);
			if (in == null) {
				return null;
			}
			return loadInitialFile(in, encoding, skipEvaluateVariable);
		} catch (Throwable thw) {
			CommonLogGW.fatal("boot.fail", thw);
			ExceptionGW.filterThrowable(327679, ResourceContext.getBundledMessage("load.fail", resourceName), thw);
		} finally {
			ObjectFinalizer.close(in);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static final List<INIEntry> loadInitialFile(InputStream in, String enceod, boolean skipEvaluateVariable) throws Throwable {
		// The whole stream is read into one string in the given encoding before parsing, and the
		// INI text is parsed against the CommonConfigure property map.
		String source = IOUtil.readFullyString(in, enceod);
		INIParseInfo parseInfo = INIParseInfo.parse(source, CommonConfigure.getPropertyMap(), null);
		List<INIEntry> entry = parseInfo.getEntry();

		int length = entry.size();
		// Entries are loaded in the order the parser returned them, and each one installs and
		// removes its own environment mapping.
		for (int i = 0; i < length; i++) {
			INIEntry target = entry.get(i);

			CommonLogGW.debug(ResourceContext.getBundledMessage("boot.element.load", target.getUri()));

			Object mapping = target.getMap();
			try {
				XMLDigestCodec.assignDigestEnvMapping(mapping);

				// A null document means the target is empty: the entry is logged at info level and
				// gets no instance, but it stays in the returned list.
				Document doc = XMLInputSourceContext.createFromUri(target.getUri(), skipEvaluateVariable);
				if (doc == null) {
					CommonLogGW.info(ResourceContext.getBundledMessage("boot.element.load.skip.target.empty", target.getUri()));
					// The continue still passes through the finally block, so the mapping is
					// removed before the next entry.
					continue;
				}
				Object[] obj = XMLSerializer.getSerializer().iterate(doc);
				// The objects built from the target document are attached to its INIEntry, so
				// callers can read them from the returned list.
				target.setInstance(obj);

			} finally {
				XMLDigestCodec.removeDigestEnvMapping(mapping);
			}
		}
		return entry;
	}

	// //////////////////////////////////////////////////
	// boot load
	// //////////////////////////////////////////////////
	public static final void bootInitializeXML(InputStream in, boolean skipEvaluateVariable) throws Throwable {
		// The boot XML is expected to deserialize into LoadEntry objects; a null result is
		// reported with code 327679 and nothing further is loaded.
		Document ctx = XMLInputSourceContext.createFromStream(in, skipEvaluateVariable);
		Object[] arr = XMLSerializer.getSerializer().iterate(ctx, LoadEntry.class);
		if (arr == null) {
			ExceptionGW.filterMessage(327679, ResourceContext.getBundledMessage("read.load.entry.fail"));
			return;
		}

		int length = arr.length;
		for (int i = 0; i < length; i++) {
			Object rawTarget = arr[i];
			// Bad elements are warned about and skipped rather than aborting the rest; for
			// example, with three results and a null at index 1, entries 0 and 2 are still loaded.
			if (rawTarget == null) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("target.entry.is.null", String.valueOf(i)));
				continue;
			} else if (!(rawTarget instanceof LoadEntry)) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("target.entry.is.invalid.entry.type", rawTarget.getClass().getName()));
				continue;
			}

			LoadEntry target = (LoadEntry) rawTarget;

			Object mapping = target.getAttribute();
			try {
				XMLDigestCodec.assignDigestEnvMapping(mapping);

				Document doc = XMLInputSourceContext.createFromUri(target.getUri(), skipEvaluateVariable);
				// Unlike the INI path, an empty target is logged as a warning, and the objects
				// built from each target are not kept.
				if (doc == null) {
					CommonLogGW.warn(ResourceContext.getBundledMessage("boot.element.load.skip.target.empty", target.getUri()));
					continue;
				}
				XMLSerializer.getSerializer().iterate(doc);

			} finally {
				XMLDigestCodec.removeDigestEnvMapping(mapping);
			}
		}
	}

}
