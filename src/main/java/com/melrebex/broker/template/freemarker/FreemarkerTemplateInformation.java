/*
 * Runs one parsed FreeMarker template against a data mapping, writing to a Writer, an OutputStream
 * or a returned String. Each output form funnels into process(Object, Writer). That method builds
 * a FreeMarker environment, stores the raw mapping as a custom attribute for helper code, and
 * turns FreeMarker and I/O failures into RuntimeExceptions with bundled messages.
 */
package com.melrebex.broker.template.freemarker;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.template.TemplateInformation;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.Descripter;

import freemarker.core.Environment;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

public final class FreemarkerTemplateInformation extends TemplateInformation
{
	static {
		final String key = "echo.freemarker.template.process";
		// Registers the flag that process reads, with a default of false.
		CommonConfigure.regist(key, "false", "echo.freemarker.template.process.desc" );
	}

	final Template template;

	FreemarkerTemplateInformation(final Template t)
	{
		this.template = t;
	}

	public final String convert(final Object mapping)
	{
		StringWriter out = null;

		try {
			out = new StringWriter();
			this.process(mapping, out);
			return out.toString();
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	public final void process(final Object mapping, final OutputStream out)
			throws Exception
	{
		Writer writer = null;
		try {
			// The explicit flush below pushes output to the caller's stream; the wrapper's close
			// does nothing, so the finally block leaves that stream open.
			writer = new StreamWriterWrapper(out);
			this.process(mapping, writer);
			writer.flush();
		} finally {
			ObjectFinalizer.close(writer);
		}
	}

	public void destroy() 
	{
	}

	public final void process(final Object mapping, final Writer writer)
	{
		// Read on every call rather than once for the class.
		final boolean ECHO = CommonConfigure.getBoolean( "echo.freemarker.template.process" );

		try {
			if (ECHO) {
				System.out.println( new StringBuilder( "template:" ).append( this.template.toString() ).toString() );
				System.out.println( new StringBuilder( "mapping:" ).append( Descripter.makeDescription(mapping) ).toString());
			}

			final Environment env = this.template.createProcessingEnvironment(mapping, writer);
			// Lets TemplateUtilities.getRootMapping recover the unwrapped mapping object while the
			// template runs.
			env.setCustomAttribute(TemplateUtilities.ROOT_MAPPING, mapping);
			env.process();
		} catch (TemplateException e) {
			throw new RuntimeException( ResourceContext.getBundledMessage("template.process.template.error",
					this.template.toString()), e);
		} catch (IOException e) {
			throw new RuntimeException( ResourceContext.getBundledMessage( "template.process.io.error",
					this.template.toString() ), e );
		}
	}

	/**
	 * Adapts a byte stream to the Writer API; each chunk is encoded with String.getBytes(), which
	 * uses the platform default charset regardless of the template encoding.
	 */
	static class StreamWriterWrapper extends Writer {
		final OutputStream out;

		StreamWriterWrapper(final OutputStream _out) {
			this.out = _out;
		}

		public void close() throws IOException {
		}

		public void flush() throws IOException {
			this.out.flush();
		}

		public void write(final char[] cbuf, final int off, final int len)
				throws IOException {
			final String src = new String(cbuf, off, len);
			this.out.write(src.getBytes());
		}

		public void write(final String str) throws IOException {
			if (str == null)
				return;

			this.out.write(str.getBytes());
		}
	}
}
