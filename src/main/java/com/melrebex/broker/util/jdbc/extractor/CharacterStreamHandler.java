/*
 * Reads character column data from callable statements and result sets into Strings, and binds
 * values to prepared statements as character or ASCII streams. The validation method folds five
 * configured flags into the bit set status. Each of the three entry points masks out only its own
 * bits to choose between reading through getClob or directly, and between a Reader and an ASCII
 * byte stream. Validation has to run before any call: while status is still 0, callable extraction
 * throws, and result set reading and binding fall to their ASCII branches.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.jdbc.JdbcAdapterConstant;

import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class CharacterStreamHandler extends AbstractStreamHandler {

	/**
	 * Bits 0 and 1 choose the callable statement read, bits 2 and 3 the result set read and bit 4
	 * the binding; the CASE constants name the masked values, which the switches spell as
	 * literals. With the default flags status is 1|2|8|16 = 27, giving CLOB with Reader for
	 * callable statements (27 & 3 = 3), a direct Reader for result sets (27 & 12 = 8) and a
	 * character stream for binding (27 & 16 = 16).
	 */
	private static final int EXTRACT_CS_USE_CLOB = 0x00000001;
	private static final int EXTRACT_CS_USE_CHAR_STREAM = 0x00000002;
	private static final int EXTRACT_RS_USE_CLOB = 0x00000004;
	private static final int EXTRACT_RS_USE_CHAR_STREAM = 0x00000008;
	private static final int EXTRACT_CS_MASK = 0x00000003;
	private static final int EXTRACT_RS_MASK = 0x0000000C;

	private static final int SET_PS_USE_CHAR_STREAM = 0x00000010;
	private static final int SET_MASK = 0x00000010;

	private static final int CASE_CS_CLOB_CHAR = EXTRACT_CS_USE_CLOB | EXTRACT_CS_USE_CHAR_STREAM;
	private static final int CASE_CS_VOID_CHAR = EXTRACT_CS_USE_CHAR_STREAM;
	private static final int CASE_CS_CLOB_ASCII = EXTRACT_CS_USE_CLOB;
	private static final int CASE_CS_VOID_ASCII = 0;

	private static final int CASE_RS_CLOB_CHAR = EXTRACT_RS_USE_CLOB | EXTRACT_RS_USE_CHAR_STREAM;
	private static final int CASE_RS_VOID_CHAR = EXTRACT_RS_USE_CHAR_STREAM;
	private static final int CASE_RS_CLOB_ASCII = EXTRACT_RS_USE_CLOB;
	private static final int CASE_RS_VOID_ASCII = 0;

	private static final int CASE_PS_CHAR = SET_PS_USE_CHAR_STREAM;
	private static final int CASE_PS_ASCII = 0;

	@Override
	public final Object extractCallableStatement(CallableStatement cs, int index, int type) throws SQLException {
		String value = null;
		switch(status & EXTRACT_CS_MASK) {
		case 0 : // CASE_CS_VOID_ASCII : 
			throw new RuntimeException("illegal status: void - ascii");
		case 1 : // CASE_CS_CLOB_ASCII :
		{
			// ASCII bytes from the CLOB are decoded with the convertor's base charset; the Reader
			// branches need no charset.
			InputStream in = cs.getClob(index).getAsciiStream();
			value = IOUtil.readFullyString(in, this.convertor.getBaseCharset());
			// The full value is logged only when debug echo is on.
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("extract.clob.ascii.stream.from.cs", String.valueOf(cs), String.valueOf(index), String.valueOf(value)));
			}
			break;
		}
		case 2 : // CASE_CS_VOID_CHAR :
		{
			Reader reader = cs.getCharacterStream(index);
			value = IOUtil.readFullyString(reader);
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("extract.charater.stream.from.cs", String.valueOf(cs), String.valueOf(index), String.valueOf(value)));
			}
			break;
		}
		case 3 : // CASE_CS_CLOB_CHAR :
		{
			Reader reader = cs.getClob(index).getCharacterStream();
			value = IOUtil.readFullyString(reader);
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("extract.clob.charater.stream.from.cs", String.valueOf(cs), String.valueOf(index), String.valueOf(value)));
			}
			break;
		}
		default:
			throw new RuntimeException("unknown callablestatument status:" + Integer.toBinaryString(status));
		}
		return value;
	}

	@Override
	public final Object extractResultSet(ResultSet rs, int index, int type) throws SQLException {
		String value = null;
		// Unlike the callable path, a masked value of 0 is accepted here and reads the column's
		// ASCII stream directly; the four cases cover every value of the two bits, so the default
		// is not reached.
		switch(status & EXTRACT_RS_MASK) {
		case 0 : // CASE_RS_VOID_ASCII : 
		{
			InputStream in = rs.getAsciiStream(index);
			value = IOUtil.readFullyString(in, this.convertor.getBaseCharset());
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("extract.clob.ascii.stream.from.rs", String.valueOf(rs), String.valueOf(index), String.valueOf(value)));
			}
			break;
		}
		case 4 : // CASE_RS_CLOB_ASCII :
		{
			InputStream in = rs.getClob(index).getAsciiStream();
			value = IOUtil.readFullyString(in, this.convertor.getBaseCharset());
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("extract.clob.ascii.stream.from.rs", String.valueOf(rs), String.valueOf(index), String.valueOf(value)));
			}
			break;
		}
		case 8 : // CASE_RS_VOID_CHAR :
		{
			Reader reader = rs.getCharacterStream(index);
			value = IOUtil.readFullyString(reader);
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("extract.charater.stream.from.rs", String.valueOf(rs), String.valueOf(index), String.valueOf(value)));
			}
			break;
		}
		case 12 : // CASE_RS_CLOB_CHAR :
		{
			Reader reader = rs.getClob(index).getCharacterStream();
			value = IOUtil.readFullyString(reader);
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("extract.clob.charater.stream.from.rs", String.valueOf(rs), String.valueOf(index), String.valueOf(value)));
			}
			break;
		}
		default:
			throw new RuntimeException("unknown callablestatument status:" + Integer.toBinaryString(status));
		}
		return value;
	}

	@Override
	public final void setStatement(PreparedStatement stmt, int index, int type, Object obj) throws SQLException {
		try {
			// Any exception raised inside, including the one for an unknown status, is printed,
			// logged with the statement, index and value, and rethrown as the result of the
			// inherited toSQLException.
			switch(status & SET_MASK) {
			case 0 : // CASE_PS_ASCII :
			{
				// The value becomes a byte stream in the base charset, and the stream's
				// available() count is passed as the length.
				InputStream in = IOUtil.getStream(obj, this.convertor.getBaseCharset());
				stmt.setAsciiStream(index, in, in.available());
				if(JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(ResourceContext.getBundledMessage("set.ascii.stream", String.valueOf(stmt), String.valueOf(index), String.valueOf(obj)));
				}
				break;
			}
			case 16 : // CASE_PS_CHAR :
			{
				// The inherited getReader pairs a Reader for the value with the size passed as the
				// stream length.
				ReaderInfo reader = getReader(obj);
				stmt.setCharacterStream(index, reader.getReader(), reader.getSize());
				if(JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(ResourceContext.getBundledMessage("set.character.stream", String.valueOf(stmt), String.valueOf(index), String.valueOf(obj)));
				}
				break;
			}
			default:
				throw new RuntimeException("unknown PreparedStatement status:" + Integer.toBinaryString(status));
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommonLogGW.error(ResourceContext.getBundledMessage("set.character.stream.error", String.valueOf(stmt), String.valueOf(index), String.valueOf(obj)), e);
			throw toSQLException(e);
		}
	}

	/**
	 * Key under which ColumnValueExtractor stores this handler; a second handler returning the
	 * same number in one extractor is reported as a duplicate.
	 */
	@Override
	public int getType() { return 9; }

	int status = 0;

	@ValidationMethod
	private final void validateCharacterStreamHandler() {
		// Example: usingClobOverCS false with usingCharactorStreamOverCS true leaves callable bits
		// at 2, a direct getCharacterStream read.
		status |= this.usingClobOverCS			? EXTRACT_CS_USE_CLOB : 0;
		status |= this.usingCharactorStreamOverCS	? EXTRACT_CS_USE_CHAR_STREAM : 0;
		status |= this.usingClobOverRS			? EXTRACT_RS_USE_CLOB : 0;
		status |= this.usingCharactorStreamOverRS	? EXTRACT_RS_USE_CHAR_STREAM : 0;
		status |= this.usingCharactorStreamOverPS ? SET_PS_USE_CHAR_STREAM : 0;

		// Refuses a configuration with both callable flags false, since extractCallableStatement
		// has no branch that reads that value.
		switch(status & EXTRACT_CS_MASK) {
		case 0 : // CASE_CS_VOID_ASCII : 
			throw new RuntimeException("illegal status: void - ascii");
		}
	}

	/**
	 * Clob flags select reading through getClob, CharactorStream flags select a Reader over an
	 * ASCII stream, for callable statements (CS), result sets (RS) and binding (PS).
	 */
	@MemberField
	boolean usingClobOverCS				= true;
	@MemberField
	boolean usingCharactorStreamOverCS	= true;
	@MemberField
	boolean usingClobOverRS				= false;
	@MemberField
	boolean usingCharactorStreamOverRS	= true;
	@MemberField
	boolean usingCharactorStreamOverPS	= true;
}
