/*
 * Registers the default template processor and creates a template through the factory. It then
 * checks that convert and process both fill a known ${} variable and replace an unknown one with
 * nothing.
 */
package com.melrebex.broker.template.impl;

import static org.junit.Assert.assertEquals;

import com.melrebex.broker.template.TemplateInformation;
import com.melrebex.broker.template.TemplateProcessorFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DefaultTemplateProcessorTest {

	@Test
	public void defaultProcessorReplacesVariables() throws Exception {
		// The factory call below passes null as its first argument and relies on this processor
		// having been loaded first.
		DefaultTemplateProcessor.load(null);
		TemplateInformation template = TemplateProcessorFactory.getFactory().create(null, "default-test", "Hi ${name}, ${none}!", "UTF-8");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "김");
		assertEquals("Hi 김, !", template.convert(map));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// process writes the same text to a stream, which is decoded here as UTF-8, the encoding
		// given to the template.
		template.process(map, out);
		assertEquals("Hi 김, !", out.toString("UTF-8"));
	}
}
