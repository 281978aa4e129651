/*
 * Reads binary columns from CallableStatements and ResultSets into an IFile and binds binary
 * values to PreparedStatements, choosing the JDBC access style from bits in status. The validation
 * method builds status from the five member flags, so it must run before any extract or set call;
 * until then status is 0 and every path takes the plain byte-array case. On failure each extract
 * path closes the IFile and rethrows as SQLException, and its streams are closed in finally either
 * way.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.serialize.StreamDigesterObjectFactory;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.IFile;
import com.melrebex.broker.util.jdbc.JdbcAdapterConstant;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class BinaryStreamHandler extends AbstractStreamHandler {
	/**
	 * One bit per option: values 1 and 2 pick Blob and byte-stream access for callable statements,
	 * 4 and 8 do the same for result sets, and 16 picks a byte stream for prepared statements.
	 */
	private static final int EXTRACT_CS_USE_BLOB = 1;
	private static final int EXTRACT_CS_USE_BYTE_STREAM = 2;
	private static final int EXTRACT_RS_USE_BLOB = 4;
	private static final int EXTRACT_RS_USE_BYTE_STREAM = 8;
	private static final int EXTRACT_CS_MASK = 0x0001 | 0x0002;
	private static final int EXTRACT_RS_MASK = 0x0004 | 0x0008;
	private static final int SET_PS_USE_BYTE_STREAM = 0x0010;
	private static final int SET_MASK = 0x0010;

	/**
	 * Case labels are the masked bit combinations: with both CS flags set, status &
	 * EXTRACT_CS_MASK is 1 | 2 = 3, selecting CASE_CS_BLOB_STREAM.
	 */
	private static final int CASE_CS_BLOB_STREAM = EXTRACT_CS_USE_BYTE_STREAM | EXTRACT_CS_USE_BLOB;
	private static final int CASE_CS_VOID_STREAM = EXTRACT_CS_USE_BYTE_STREAM | 0x0000;
	private static final int CASE_CS_BLOB_ARRAY = 0x0000 | EXTRACT_CS_USE_BLOB;
	private static final int CASE_CS_VOID_ARRAY = 0x0000 | 0x0000;
	private static final int CASE_RS_BLOB_STREAM = EXTRACT_RS_USE_BYTE_STREAM | EXTRACT_RS_USE_BLOB;
	private static final int CASE_RS_VOID_STREAM = EXTRACT_RS_USE_BYTE_STREAM | 0x0000;
	private static final int CASE_RS_BLOB_ARRAY = 0x0000 | EXTRACT_RS_USE_BLOB;
	private static final int CASE_RS_VOID_ARRAY = 0x0000 | 0x0000;
	private static final int CASE_PS_STREAM = SET_PS_USE_BYTE_STREAM;
	private static final int CASE_PS_ARRAY = 0x0000;

	public int getType() {
		return 8;
	}

	public final Object extractCallableStatement(CallableStatement cs, int index, int type) throws SQLException {
		IFile value = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			value = StreamDigesterObjectFactory.getFileInstance();
			switch (status & EXTRACT_CS_MASK) {
			case CASE_CS_VOID_ARRAY: {
				// getBytes returns null for an SQL NULL, and that null goes straight to setFile.
				byte bytes[] = cs.getBytes(index);
				value.setFile("temp", bytes);
				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("extract.binary.stream.from.cs", String.valueOf(cs), String
							.valueOf(index), String.valueOf(value)));
				break;
			}
			case CASE_CS_BLOB_ARRAY: {
				// The temp file's output stream is closed in finally once every chunk has been
				// written.
				out = value.setTempFile("temp", false);

				Blob blob = cs.getBlob(index);
				long length = blob.length();
				int size;
				// BLOB positions are 1-based, so the last byte sits at position == length
				for (long position = 1; position <= length; position += size) {
					long remain = length - position + 1;
					// Reads at most 10240 bytes per call: a 25000-byte Blob is read as 10240 at
					// position 1, 10240 at 10241 and the last 4520 at 20481, after which position
					// 25001 ends the loop.
					size = remain > 10240 ? 10240 : (int) remain;
					byte[] get = blob.getBytes(position, size);
					out.write(get);
				}
				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("extract.binary.stream.from.cs", String.valueOf(cs), String
							.valueOf(index), String.valueOf(value)));
				break;
			}

			// The validation method rejects this combination up front, so this throw only sees a
			// status built without it.
			case CASE_CS_VOID_STREAM:
				throw new RuntimeException("illegal cs status: void - stream");
			case CASE_CS_BLOB_STREAM: {
				Blob blob = cs.getBlob(index);
				in = blob.getBinaryStream();
				value.setFile("temp", in, blob.length());

				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("extract.binary.stream.from.cs", String.valueOf(cs), String
							.valueOf(index), String.valueOf(value)));
				break;
			}
			}
		} catch (Throwable thw) {
			// The partly filled IFile is closed before the error is rethrown as an SQLException,
			// so the caller gets no value.
			ObjectFinalizer.close(value);
			throw toSQLException(thw);
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}

		return value;
	}

	public final Object extractResultSet(ResultSet cs, int index, int type) throws SQLException {
		IFile value = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			value = StreamDigesterObjectFactory.getFileInstance();
			switch (status & EXTRACT_RS_MASK) {
			case CASE_RS_VOID_ARRAY: {
				byte bytes[] = cs.getBytes(index);
				value.setFile("temp", bytes);
				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("extract.binary.stream.from.cs", String.valueOf(cs), String
							.valueOf(index), String.valueOf(value)));
				break;
			}
			case CASE_RS_BLOB_ARRAY: {
				out = value.setTempFile("temp", false);

				Blob blob = cs.getBlob(index);
				long length = blob.length();
				int size;
				// BLOB positions are 1-based, so the last byte sits at position == length
				for (long position = 1; position <= length; position += size) {
					long remain = length - position + 1;
					size = remain > 10240 ? 10240 : (int) remain;
					byte[] get = blob.getBytes(position, size);
					out.write(get);
				}
				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("extract.binary.stream.from.cs", String.valueOf(cs), String
							.valueOf(index), String.valueOf(value)));
				break;
			}

			// With the default flags (Blob off, byte stream on), result sets take this path; no
			// length is known from the stream, so -1L is passed.
			case CASE_RS_VOID_STREAM:
				in = cs.getBinaryStream(index);
				value.setFile("temp", in, -1L);

				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("extract.binary.stream.from.cs", String.valueOf(cs), String
							.valueOf(index), String.valueOf(value)));
				break;
			case CASE_RS_BLOB_STREAM: {
				Blob blob = cs.getBlob(index);
				in = blob.getBinaryStream();
				value.setFile("temp", in, blob.length());

				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("extract.binary.stream.from.cs", String.valueOf(cs), String
							.valueOf(index), String.valueOf(value)));
				break;
			}
			}
		} catch (Throwable thw) {
			ObjectFinalizer.close(value);
			throw toSQLException(thw);
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}

		return value;
	}

	public final void setStatement(PreparedStatement pstmt, int index, int type, Object value) throws SQLException {
		try {
			switch (status & SET_MASK) {
			case CASE_PS_STREAM: {
				InputStream stream = IOUtil.getStream(value, convertor.getBaseCharset());
				// The declared length is whatever available() reports at this moment for the
				// stream from IOUtil.getStream.
				pstmt.setBinaryStream(index, stream, stream.available());
				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("set.byte.stream", String.valueOf(pstmt), String.valueOf(index),
							String.valueOf(value)));
				break;
			}
			case CASE_PS_ARRAY: {
				byte[] stream = IOUtil.getByteArray(value, convertor.getBaseCharset());
				pstmt.setBytes(index, stream);
				if (JdbcAdapterConstant.isDebugEcho())
					CommonLogGW.info(ResourceContext.getBundledMessage("set.byte.array", String.valueOf(pstmt), String.valueOf(index),
							String.valueOf(value)));
				break;
			}
			default:
				throw new RuntimeException("unknown PreparedStatement status:" + Integer.toBinaryString(status));
			}
		} catch (Exception e) {
			// The failure is printed and logged before being rethrown, including the
			// unknown-status RuntimeException from the default branch.
			e.printStackTrace();
			CommonLogGW.error(ResourceContext.getBundledMessage("set.character.stream.error", String.valueOf(pstmt), String.valueOf(index),
					String.valueOf(value)), e);
			throw toSQLException(e);
		}
	}


	int status = 0;

	@ValidationMethod
	private final void validateCharacterStreamHandler() {
		// A false flag ORs in 0 (the VOID_ARRAY and PS_ARRAY constants), leaving its bit clear;
		// with the defaults status becomes 1 | 2 | 8 | 16 = 27.
		status |= usingBlobOverCS ? EXTRACT_CS_USE_BLOB : CASE_CS_VOID_ARRAY;
		status |= usingByteStreamOverCS ? EXTRACT_CS_USE_BYTE_STREAM : CASE_CS_VOID_ARRAY;
		status |= usingBlobOverRS ? EXTRACT_RS_USE_BLOB : CASE_RS_VOID_ARRAY;
		status |= usingByteStreamOverRS ? EXTRACT_RS_USE_BYTE_STREAM : CASE_RS_VOID_ARRAY;
		status |= usingByteStreamOverPS ? SET_PS_USE_BYTE_STREAM : CASE_PS_ARRAY;

		// Example: usingBlobOverCS false with usingByteStreamOverCS true leaves status & 3 equal
		// to 2, the void-stream case, which throws here.
		switch (status & EXTRACT_CS_MASK) {
		case CASE_CS_VOID_STREAM:
			throw new RuntimeException("illegal cs status: void - stream");
		}
	}

	@MemberField
	boolean usingBlobOverCS = true;
	@MemberField
	boolean usingByteStreamOverCS = true;

	@MemberField
	boolean usingBlobOverRS = false;
	@MemberField
	boolean usingByteStreamOverRS = true;

	@MemberField
	boolean usingByteStreamOverPS = true;
}
