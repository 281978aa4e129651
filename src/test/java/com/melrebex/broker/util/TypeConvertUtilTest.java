package com.melrebex.broker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class TypeConvertUtilTest {

	@Test
	public void textIsConvertedOrKeptOrRefused() {
		// Text is trimmed before parsing, and a number of one type converts to another, or to its
		// text.
		assertEquals(Integer.valueOf(12), TypeConvertUtil.getParamValueBaseOnType(int.class, " 12 "));
		assertEquals(Long.valueOf(7L), TypeConvertUtil.getParamValueBaseOnType(Long.class, "7"));
		assertEquals(Boolean.TRUE, TypeConvertUtil.getParamValueBaseOnType(boolean.class, "true"));
		assertEquals(Integer.valueOf(5), TypeConvertUtil.getParamValueBaseOnType(Integer.class, Long.valueOf(5L)));
		assertEquals("5", TypeConvertUtil.getParamValueBaseOnType(String.class, Integer.valueOf(5)));

		// the value of a map field without clazz (SQLSet's sql map): the type has no text form, the SQL is kept
		String sql = "SELECT 1";
		assertSame(sql, TypeConvertUtil.getParamValueBaseOnType(HashMap.class, sql));

		// the digester's callers test the result, so the error is returned, not thrown
		Object refused = TypeConvertUtil.getParamValueBaseOnType(int.class, "twelve");
		// The returned RuntimeException carries the NumberFormatException as its cause.
		assertTrue(refused instanceof RuntimeException);
		assertTrue(((Throwable) refused).getCause() instanceof NumberFormatException);
	}
}
