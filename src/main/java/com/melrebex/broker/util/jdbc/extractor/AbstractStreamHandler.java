/*
 * Base for column handlers that move character data. It turns a value into a Reader with a size,
 * writes an IFile's text into a CLOB and wraps any throwable as an SQLException. File contents are
 * decoded with the convertor's base charset.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.IFile;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public abstract class AbstractStreamHandler extends ColumnHandler {
	/**
	 * For an IFile, size is the file length narrowed through BitsUtil.getInteger; for anything
	 * else it is the character count of toString, so "abc" gives 3. A failure opening the file is
	 * reported through ExceptionGW and yields null.
	 */
	protected final ReaderInfo getReader(Object obj) {
		if (obj instanceof IFile) {
			IFile file = (IFile) obj;
			try {
				return new ReaderInfo(new InputStreamReader(file.getInputStream(), convertor.getBaseCharset()),
						BitsUtil.getInteger(file.getLength()));
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(-1,
						ResourceContext.getBundledMessage("convert.character.stream.error", obj.toString()), thw);
				return null;
			}
		} else {
			String value = obj.toString();
			return new ReaderInfo(new StringReader(value), value.length());
		}
	}

	protected static SQLException toSQLException(Throwable thw) {
		if (thw instanceof SQLException)
			return (SQLException) thw;
		// A non-SQL throwable becomes the cause of a new SQLException whose message is its
		// String.valueOf text.
		return new SQLException(String.valueOf(thw), thw);
	}

	protected static class ReaderInfo implements Closeable {
		final Reader reader;
		final int size;

		public ReaderInfo(Reader reader, int size) {
			this.reader = reader;
			this.size = size;
		}

		public final Reader getReader() {
			return reader;
		}

		public final int getSize() {
			return size;
		}

		@Override
		public void close() throws IOException {
			ObjectFinalizer.close(reader);
		}
	}

	protected final void setClob(Clob clob, Object obj) {
		// Only IFile values are written; any other value leaves the CLOB untouched.
		if (obj instanceof IFile) {
			IFile file = (IFile) obj;
			Reader reader = null;
			Writer writer = null;
			try {
				reader = new InputStreamReader(file.getInputStream(), convertor.getBaseCharset());
				// CLOB positions are 1-based
				writer = clob.setCharacterStream(1L);
				IOUtil.copyStream(reader, writer);
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(-1,
						ResourceContext.getBundledMessage("convert.character.stream.error", obj.toString()), thw);
				return;
			} finally {
				ObjectFinalizer.close(reader);
				ObjectFinalizer.close(writer);
			}
		}
	}
}
