/*
 * Builds DefaultTemplateInformation objects, reading stream or reader input fully into a string
 * first; the template name passed to make is not used.
 */
package com.melrebex.broker.template.impl;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.template.AbstractTemplateProcessor;
import com.melrebex.broker.template.TemplateInformation;
import com.melrebex.broker.template.TemplateProcessorFactory;

import java.io.InputStream;
import java.io.Reader;
import java.util.jar.Attributes;

/**
 * 
 * <pre>
 * 기본 적용 템플릿 프로세서
 * </pre>
 */
public final class DefaultTemplateProcessor extends AbstractTemplateProcessor {
	//기본 TemplateProcessor로 등록한다.
	public final static void load(Attributes attr) {
		// The constructor is private, so load is where an instance is created and installed as the
		// factory's default.
		DefaultTemplateProcessor processor = new DefaultTemplateProcessor();
		TemplateProcessorFactory.getFactory().setDefaultTemplateProcessor(processor);
	}

	private DefaultTemplateProcessor() { }
	
	@Override
	public final String getName() {
		// Read from the system property on each call, falling back to "inner.processor".
		return System.getProperty("system.default.template.processor.name", "inner.processor");
	}

	@Override
	public final TemplateInformation make(String name, InputStream in, String charset) {
		return this.make(IOUtil.readFullyString(in, charset), charset);
	}

	@Override
	public final TemplateInformation make(String name, Reader reader,
			String charset) {
		// The reader has already decoded its text; charset is kept only for later stream output.
		return this.make(IOUtil.readFullyString(reader), charset);
	}

	@Override
	public final TemplateInformation make(String name, String raw, String charset) {
		return new DefaultTemplateInformation(raw, charset);
	}
}
