/*
 * Digester for file-like content. Encode turns an IFile, a File or an InputStream into an IFile
 * and lets that object serialize itself. Decode builds a fresh IFile from the factory and
 * deserializes into it, and json writes the content as a quoted Base64 string. An IFile handed in
 * by the caller is used as is and stays open; only IFile wrappers created here are closed
 * afterwards.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.IFile;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.encode.Base64Delegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class FileDigester extends IDigester<Object> {

    public FileDigester() {
	super(11, 16);
    }

    @Override
    public final Object decode(InputStream in) throws IOException {
	IFile result = StreamDigesterObjectFactory.getFileInstance();

	result.deserialize(in);

	return result;
    }

    @Override
    public final void encode(OutputStream os, Object target) throws IOException {
	IFile file = null;

	boolean close = false;

	try {
	    if (target instanceof IFile) {
		file = (IFile) target;
	    }
	    else if (target instanceof File) {
		file = StreamDigesterObjectFactory.getFileInstance();

		file.setFile((File) target);

		close = true;
	    }
	    else if (target instanceof InputStream) {
		// ストリームにする．

		file = StreamDigesterObjectFactory.getFileInstance();

		file.setFile("stream", (InputStream) target, -1);

		close = true;
	    }
	    else {
		// Any other type, null included, is reported through ExceptionGW, and nothing is written
		// for it.
		ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("invalid.file.digester.target", //
			target == null ? "NULL" : target.getClass().getName(), String.valueOf(target)));
		return;
	    }

	    file.serialize(os);
	}
	finally {
	    if (close) {
		ObjectFinalizer.close(file);
	    }
	}
    }

    @Override
    public final void json(Writer writer, Object value) throws IOException {
	// null becomes the JSON literal null rather than an empty string.
	if (value == null) {
	    writer.append("null");
	    return;
	}

	InputStream is = null;

	try {
	    if (value instanceof IFile) {
		IFile file = (IFile) value;

		is = file.getInputStream();
	    }
	    else if (value instanceof File) {
		is = new FileInputStream((File) value);
	    }
	    else if (value instanceof InputStream) {
		is = (InputStream) value;
	    }
	    else {
		throw new SerializeException(StringUtils.getSequenceMappedMessage("invalid.file.digester.target", //
			value.getClass().getName(), String.valueOf(value)));
	    }

	    writer.append('"');
	    Base64Delegate.encode(is, writer);
	    writer.append('"');
	}
	finally {
	    // The stream is closed in every case, including an InputStream the caller supplied as the
	    // value.
	    ObjectFinalizer.close(is);
	}
    }

    @Override
    public final boolean accept(Class clazz) {
	// IFile and InputStream match by assignability, but File matches only by exact class.
	if (IFile.class.isAssignableFrom(clazz) || clazz == File.class || InputStream.class.isAssignableFrom(clazz)) {
	    return true;
	}
	else {
	    return false;
	}
    }
}
