/*
 * Drives JSONHandler.parse on small inputs and checks the Java values it builds. Escapes decode to
 * their characters, integers come back as Long, and numbers with a fraction or exponent come back
 * as Double. true, false and null map to Boolean and null, arrays map to lists and objects to
 * maps. A callback wrapper name is kept apart from the object, and malformed input must raise
 * JSONParseException.
 */
package com.melrebex.broker.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melrebex.broker.parser.json.JSONHandler;
import com.melrebex.broker.parser.json.JSONModel;
import com.melrebex.broker.parser.json.JSONParseException;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class JSONHandlerTest {

	/**
	 * Returns the top-level object map that the parse stores under JSON_OBJECT; callers cast
	 * nested values themselves.
	 */
	private static Map<?, ?> parse(String json) throws Exception {
		JSONModel model = JSONHandler.parse(new StringReader(json), false);
		return (Map<?, ?>) model.getAttribute(JSONModel.JSON_OBJECT);
	}

	@Test
	public void nestedObjectArrayEscapesAndNumbers() throws Exception {
		Map<?, ?> root = parse("{ \"name\" : \"a\\\"b\\\\c\\n\\u0041\\t\",\n"
				+ "  \"list\" : [1, -2.5e3, \"x\", {\"k\" : true}, null],\n"
				+ "  \"child\" : {\"id\" : 42, \"ratio\" : 0.5, \"off\" : false}\n}");
		assertEquals("a\"b\\c\nA\t", root.get("name"));
		List<?> list = (List<?>) root.get("list");
		// -2.5e3 is expected as the Double -2500.0 while 1 stays the Long 1L, so a fraction or
		// exponent selects the floating type.
		assertEquals(Arrays.asList(1L, -2500.0, "x"), list.subList(0, 3));
		assertEquals(Boolean.TRUE, ((Map<?, ?>) list.get(3)).get("k"));
		// JSON null becomes a real null element and still counts toward the list size of 5.
		assertNull(list.get(4));
		assertEquals(5, list.size());
		Map<?, ?> child = (Map<?, ?>) root.get("child");
		assertEquals(42L, child.get("id"));
		assertEquals(0.5, child.get("ratio"));
		assertEquals(Boolean.FALSE, child.get("off"));
	}

	@Test
	public void callbackWrappedObject() throws Exception {
		// Input of the form name(object) stores name under CALLBACK_NAME; nested and empty arrays
		// become nested and empty lists.
		JSONModel model = JSONHandler.parse(new StringReader("cb({\"a\" : [[1], []]})"), false);
		assertEquals("cb", model.getAttribute(JSONModel.CALLBACK_NAME));
		List<?> a = (List<?>) ((Map<?, ?>) model.getAttribute(JSONModel.JSON_OBJECT)).get("a");
		assertEquals(Arrays.asList(Arrays.asList(1L), Arrays.asList()), a);
	}

	@Test
	public void unicodeEscapeWorksAfterABrokenOne() throws Exception {
		try {
			parse("{\"a\" : \"\\u00\"}");
			fail();
		} catch (JSONParseException broken) {
		}
		assertEquals("A", parse("{\"a\" : \"\\u0041\"}").get("a"));
	}

	@Test(expected = JSONParseException.class)
	public void missingPairSeparatorIsRejected() throws Exception {
		parse("{\"a\" 1}");
	}

	@Test(expected = JSONParseException.class)
	public void unexpectedCharacterIsRejected() throws Exception {
		parse("{\"a\" : @}");
	}
}
