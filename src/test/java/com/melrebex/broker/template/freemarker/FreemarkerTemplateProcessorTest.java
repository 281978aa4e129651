/*
 * Checks that the containKey and assign directives read and write the map passed to convert. On
 * the first call greeting is missing, so assign stores hi into the map and the trailing containKey
 * adds the exclamation mark. On the second call the caller's value yo is already present and is
 * kept.
 */
package com.melrebex.broker.template.freemarker;

import static org.junit.Assert.assertEquals;

import com.melrebex.broker.template.TemplateInformation;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FreemarkerTemplateProcessorTest {

	@Test
	public void sharedDirectivesWriteAndReadTheRootMap() {
		TemplateInformation template = FreemarkerTemplateProcessor.getProcessor().make("root-test",
				"<#if !containKey(\"greeting\")><@assign greeting=\"hi\"/></#if>${greeting} ${name}<#if containKey(\"greeting\")>!</#if>", "UTF-8");
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("name", "김");
		assertEquals("hi 김!", template.convert(root));
		// The value written by assign stays in the caller's map after convert returns.
		assertEquals("hi", root.get("greeting"));
		root.put("greeting", "yo");
		assertEquals("yo 김!", template.convert(root));
	}
}
