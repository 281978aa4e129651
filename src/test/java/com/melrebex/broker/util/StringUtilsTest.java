/*
 * Checks placeholder filling in StringUtils and the #KEY# replacement in UtilDelegator.
 */
package com.melrebex.broker.util;

import static org.junit.Assert.assertEquals;

import com.melrebex.magent.UtilDelegator;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void placeholdersAreFilledByIndexAndUnknownOnesKept() throws Exception {
		StringBuilder out = new StringBuilder();
		// {1} and {0} are filled from the array. {2} is past its end, {x} is not a number, and the
		// last brace is never closed, so all three are copied unchanged.
		StringUtils.transferString(out, "{1}-{0} {2} {x} {", new String[] { "a", "b" }, "{", "}");
		assertEquals("b-a {2} {x} {", out.toString());
		assertEquals("load b of a", StringUtils.getSequenceMappedMessage("load {1} of {0}", "a", "b"));
		// a bare message key gets its arguments appended
		assertEquals("xml.parse.error[a][b]", StringUtils.getSequenceMappedMessage("xml.parse.error", "a", "b"));
		// With no arguments, nothing is appended to a bare key.
		assertEquals("no.args", StringUtils.getSequenceMappedMessage("no.args"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void tableKeysAreReplacedAsTheTasksDo() {
		// #SOURCE_TABLE_NAME# occurs twice, and #UNSET# maps to null but is absent from the SQL;
		// this checks that every occurrence is replaced and that an unmatched null entry changes
		// nothing.
		String sql = "INSERT INTO #TARGET_TABLE_NAME# SELECT * FROM #SOURCE_TABLE_NAME# WHERE TIME_STAMP IN ('#TIME_STAMP#', '#AFTER_TIME_STAMP#') AND #SOURCE_TABLE_NAME#.X = 1";
		Map.Entry<String, String>[] entries = new Map.Entry[] { new SimpleEntry<String, String>("#SOURCE_TABLE_NAME#", "EM_TRAN"),
				new SimpleEntry<String, String>("#TARGET_TABLE_NAME#", "EM_LOG_202401"), new SimpleEntry<String, String>("#TIME_STAMP#", "202401"),
				new SimpleEntry<String, String>("#AFTER_TIME_STAMP#", "202402"), new SimpleEntry<String, String>("#UNSET#", null) };
		String expected = "INSERT INTO EM_LOG_202401 SELECT * FROM EM_TRAN WHERE TIME_STAMP IN ('202401', '202402') AND EM_TRAN.X = 1";
		assertEquals(expected, UtilDelegator.convertString(sql, entries));
		// The buffer starts with text yet afterwards holds only the converted SQL, so this
		// overload replaces the buffer's content rather than appending to it.
		StringBuffer buffer = new StringBuffer("left over");
		UtilDelegator.convertString(buffer, sql, entries);
		assertEquals(expected, buffer.toString());
	}
}
