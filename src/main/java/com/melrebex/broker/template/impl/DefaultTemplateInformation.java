/*
 * Keeps a template's raw text and charset, and renders it by replacing ${...} placeholders with
 * values from the given map through CommonTemplateUtil. convert returns the result as a String.
 * The two process overloads push each output piece to a TemplateProcessListener, which writes it
 * to an OutputStream or to a Writer.
 */
package com.melrebex.broker.template.impl;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.template.CommonTemplateUtil;
import com.melrebex.broker.template.TemplateInformation;
import com.melrebex.broker.template.TemplateProcessListener;

import java.io.OutputStream;
import java.io.Writer;

/**
 * 
 * <pre>
 * ${...} 형식의 치환만 수행하는 기본 템플릿
 * 
 *  @see com.melrebex.broker.template.TemplateInformation
 * </pre>
 */

public final class DefaultTemplateInformation extends TemplateInformation {

	final String source, charset;
	
	DefaultTemplateInformation(String source, String charset) {
		this.source = source;
		this.charset = charset;
	}
	
	@Override
	public final String convert(Object map) {
		return CommonTemplateUtil.getConvertString(this.source, map, "${", "}", false);
	}
	

	@Override
	public final void process(Object map, OutputStream out) throws Exception {
		// Only this overload uses the stored charset; the Writer overload writes the text as it
		// is.
		TemplateProcessListener listener = new TemplateProcessListenerStream(out, this.charset);
		CommonTemplateUtil.transferString(listener, this.source, map, "${", "}", false);
	}
	
	@Override
	public void process(Object map, Writer out) throws Exception {
		TemplateProcessListener listener = new TemplateProcessListenerWriter(out);
		CommonTemplateUtil.transferString(listener, this.source, map, "${", "}", false);
	}
	
	@Override
	public void destroy() {}
	
	private static class TemplateProcessListenerStream implements TemplateProcessListener {
		
		final OutputStream out;
		final String charset;
		TemplateProcessListenerStream(OutputStream out, String charset) {
			this.out = out;
			this.charset = charset;
		}
		
		/**
		 * Nothing happens at start or finish, so flushing and closing the output stay with the
		 * caller.
		 */
		@Override
		public final void finishProcess() {}

		@Override
		public final void occurAppendElm(String elm) {
			try {
				// Each piece is encoded on its own by charset name; an unknown charset or a write
				// failure goes to ExceptionGW.filterThrowable instead of being thrown from here.
				this.out.write(elm.getBytes(this.charset));
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(131071, "append error", thw);
			}
		}

		@Override
		public final void startProcess() {}
	}
	
	private static class TemplateProcessListenerWriter implements TemplateProcessListener {
		
		final Writer out;
		
		TemplateProcessListenerWriter(Writer out) {
			this.out = out;
		}
		
		@Override
		public final void finishProcess() {}

		@Override
		public final void occurAppendElm(String elm) {
			try {
				this.out.write(elm);
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(131071, "append error", thw);
			}
		}

		@Override
		public final void startProcess() {}
	}
}
