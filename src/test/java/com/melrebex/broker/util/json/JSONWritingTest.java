/*
 * Writes the same nested structure with JSONStringer and with JSONSerializer, parses each result
 * back with JSONHandler, and compares it with the map from nested(). The round trip covers
 * escaping of quote, backslash and newline, numbers, booleans, and an object inside an array.
 */
package com.melrebex.broker.util.json;

import static org.junit.Assert.assertEquals;

import com.melrebex.broker.parser.json.JSONHandler;
import com.melrebex.broker.parser.json.JSONModel;
import com.melrebex.broker.util.json.serialize.JSONSerializer;

import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class JSONWritingTest {

	private static Object read(String json) throws Exception {
		// Parses the text and returns the value the handler stores under JSON_OBJECT.
		return JSONHandler.parse(new StringReader(json), false).getAttribute(JSONModel.JSON_OBJECT);
	}

	private static Map<String, Object> nested() {
		Map<String, Object> child = new LinkedHashMap<String, Object>();
		// Whole numbers are given as Long because the stringer writes int 42 and 1, and the parsed
		// map must still equal this one.
		child.put("id", 42L);
		child.put("ok", Boolean.TRUE);
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		root.put("name", "a\"b\\c\n");
		root.put("ratio", 0.5);
		root.put("list", Arrays.asList(1L, "x", child));
		root.put("child", child);
		return root;
	}

	@Test
	public void stringerWritesNestedObject() throws Exception {
		String json = new JSONStringer().object()
				.key("name").value("a\"b\\c\n")
				.key("ratio").value(0.5)
				.key("list").array().value(1).value("x").object().key("id").value(42).key("ok").value(true).endObject().endArray()
				.key("child").object().key("id").value(42).key("ok").value(true).endObject()
				.endObject().toString();
		assertEquals(nested(), read(json));
	}

	@Test
	public void serializerWritesNestedObject() throws Exception {
		StringBuilder out = new StringBuilder();
		JSONSerializer.getSerializer().encode(nested(), out);
		assertEquals(nested(), read(out.toString()));
	}
}
