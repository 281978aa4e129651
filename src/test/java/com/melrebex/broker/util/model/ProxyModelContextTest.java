/*
 * Tests proxies that ProxyModelContext builds from an interface whose ProxyAttribute constants
 * declare attribute names and types. The first test checks typed set and get, list appends and
 * default values. It also checks that a wrong type or an undeclared name is rejected. The second
 * checks how separate instances behave as hash keys.
 */
package com.melrebex.broker.util.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ProxyModelContextTest {

	public interface Person extends ProxyModel {
		@ProxyAttribute
		String NAME = "name";
		@ProxyAttribute(type = ProxyAttributeType.TYPE_NUMBER)
		String AGE = "age";
		@ProxyAttribute(type = ProxyAttributeType.TYPE_LIST)
		String TAGS = "tags";
	}

	@Test
	public void proxyKeepsTypedAttributes() {
		Person person = ProxyModelContext.getContext().createInstance(Person.class);
		assertNull(person.getAttribute(Person.NAME));
		person.setAttribute(Person.NAME, "Kim");
		person.setAttribute(Person.AGE, 42);
		person.setAttribute(Person.TAGS, new ArrayList<Object>());
		// An index of -1 appends, and the return is the position taken: 0 for "a", then 1 for "b".
		assertEquals(0, person.addListAttribute(Person.TAGS, "a", -1));
		assertEquals(1, person.addListAttribute(Person.TAGS, "b", -1));
		assertEquals("Kim", person.getStringAttribute(Person.NAME));
		assertEquals(42, person.getAttribute(Person.AGE));
		assertEquals(Arrays.asList("a", "b"), person.getListAttribute(Person.TAGS, true));
		// For a name with no value, the two-argument getAttribute returns the given default.
		assertEquals("x", person.getAttribute("name-missing", "x"));
		try {
			// AGE is declared as a number, so a String value raises
			// InvalidProxyAttributeException.
			person.setAttribute(Person.AGE, "old");
			fail();
		} catch (InvalidProxyAttributeException expected) {
		}
		try {
			// "weight" is not declared on Person, so setting it is rejected.
			person.setAttribute("weight", 80);
			fail();
		} catch (InvalidProxyAttributeException expected) {
		}
		// A fresh instance does not see "Kim", so values belong to each proxy, not to the context.
		assertNull(ProxyModelContext.getContext().createInstance(Person.class).getAttribute(Person.NAME));
	}

	@Test
	public void proxyModelsServeAsHashKeys() {
		Person kim = ProxyModelContext.getContext().createInstance(Person.class);
		Person lee = ProxyModelContext.getContext().createInstance(Person.class);
		Set<Person> set = new HashSet<Person>(Arrays.asList(kim, lee, kim));
		// kim listed twice collapses to one entry, while lee stays separate even though both have
		// the same empty attributes.
		assertEquals(2, set.size());
		assertTrue(set.contains(kim));
	}
}
