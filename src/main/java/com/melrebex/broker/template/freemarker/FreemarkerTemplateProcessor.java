/*
 * Builds FreeMarker templates from streams, strings or readers and wraps each one in a
 * FreemarkerTemplateInformation. A single instance exists, and its construction registers it with
 * TemplateProcessorFactory under "freemarker". All templates built without an explicit
 * Configuration share one that uses TemplateModelWrapper for data and exposes helper models as
 * shared variables, which can be added or removed later. Every make overload ends in make(name,
 * Reader, Configuration, encoding), which parses the template and closes the reader.
 */
package com.melrebex.broker.template.freemarker;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.template.AbstractTemplateProcessor;
import com.melrebex.broker.template.TemplateInformation;
import com.melrebex.broker.template.TemplateProcessorFactory;
import com.melrebex.broker.template.freemarker.model.AssignTemplateModel;
import com.melrebex.broker.template.freemarker.model.BeanTemplateModel;
import com.melrebex.broker.template.freemarker.model.ContainKeyModel;
import com.melrebex.broker.template.freemarker.model.ConvertTimeModel;
import com.melrebex.broker.template.freemarker.model.ParseIntegerModel;
import com.melrebex.broker.template.freemarker.model.SubStringModel;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

public final class FreemarkerTemplateProcessor extends AbstractTemplateProcessor
{
	public static final String ID = "freemarker";

	private static final FreemarkerTemplateProcessor processor = new FreemarkerTemplateProcessor();

	public static final FreemarkerTemplateProcessor getProcessor()
	{
		return processor;
	}

	/**
	 * Calling this forces class initialization, which creates and registers the singleton.
	 */
	public static final void load( final Attributes attr )
	{
		FreemarkerTemplateProcessor.getProcessor();
	}

	/**
	 * Field initializers run before the constructor body, so this configuration exists by the time
	 * the instance registers itself.
	 */
	private final Configuration configuration = this.getDefaultConfiguration();

	private FreemarkerTemplateProcessor() 
	{
		TemplateProcessorFactory.getFactory().registProcessor( this );
	}

	/**
	 * Returns a new Configuration on each call; only the one stored in configuration is used by
	 * the make overloads that take no Configuration.
	 */
	public final Configuration getDefaultConfiguration() {
		final Configuration conf = new Configuration();

		final TemplateModelWrapper wrapper = TemplateModelWrapper.getWrapper();

		conf.setObjectWrapper( wrapper );
		// Templates reach TemplateMethodBrokeModel as "method", whose first argument names the
		// sub-function to run.
		conf.setSharedVariable( "method", TemplateMethodBrokeModel.getModel() );
		conf.setSharedVariable( "containKey", new ContainKeyModel() );
		conf.setSharedVariable( "formatDate", new ConvertTimeModel() );
		conf.setSharedVariable( "substring", new SubStringModel() );
		conf.setSharedVariable( "assign", new AssignTemplateModel() );
		conf.setSharedVariable( "load", new BeanTemplateModel() );
		conf.setSharedVariable( "int", new ParseIntegerModel() );
		
		// In FreeMarker's classic compatible mode, missing or null values are rendered instead of
		// raising an error.
		conf.setClassicCompatible( true );

		return conf;
	}

	public final void setSharedVariable(final String name, final TemplateModel tm) {
		this.configuration.setSharedVariable(name, tm);
	}

	public final void setSharedVariable(String name, Object tm) throws TemplateModelException
	{
		this.configuration.setSharedVariable(name, tm);
	}

	/**
	 * Rebuilds the shared variables without the given name: all others are copied out, the set is
	 * cleared, and they are put back; name must be non-null because it is compared with equals.
	 */
	public final void removeSharedVariable(final String name){
		final Map<String, TemplateModel> kept = new HashMap<String, TemplateModel>();
		for (final Object key : this.configuration.getSharedVariableNames())
			if (!name.equals(key))
				kept.put((String) key, this.configuration.getSharedVariable((String) key));
		this.configuration.clearSharedVariables();
		for (final Map.Entry<String, TemplateModel> e : kept.entrySet())
			this.configuration.setSharedVariable(e.getKey(), e.getValue());
	}

	public String getName() {
		return ID;
	}

	public final TemplateInformation make(final String name,
			final InputStream in, final String charactorSet)
	{
		Reader reader = null;
		try {
			// Closing this reader in finally also closes the given InputStream, so the caller's
			// stream is consumed and closed here.
			reader = new InputStreamReader(in, charactorSet);
			final TemplateInformation information = this.make(name, reader, charactorSet);
			return information;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException( ResourceContext.getBundledMessage( "charactorset.error",
					charactorSet ), e);
		} finally {
			ObjectFinalizer.close(reader);
		}
	}

	public final TemplateInformation make(final String name, final String raw, final String encoding)
	{
		return this.make( name, raw, this.configuration, encoding );
	}
	
	public final TemplateInformation make( final String name , final String raw , final Configuration conf , final String encoding )
	{
		Reader reader = null;
		try {
			reader = new StringReader( raw );
			final TemplateInformation information = this.make( name, reader, conf == null ? this.configuration : conf, encoding );
			return information;
		} finally {
			ObjectFinalizer.close( reader );
		}
	}

	public final TemplateInformation make( final String name , final Reader reader , final String encoding )
	{
		return this.make(name, reader, this.configuration, encoding);
	}

	public final TemplateInformation make(final String name, final Reader reader, final Configuration conf, final String encoding)
	{
		Template template = null;
		try {
			// FreeMarker parses the whole template here; its ParseException is an IOException, so
			// syntax errors also end in the RuntimeException below.
			template = new Template( name, reader, conf == null ? this.configuration : conf, encoding );
		} catch (IOException e) {
			
			throw new RuntimeException(
					ResourceContext.getBundledMessage("occur.io.exception.during.create.template"), e);
		} finally {
			// The reader is closed whether parsing succeeds or fails, so callers cannot reuse it.
			ObjectFinalizer.close(reader);
		}

		final FreemarkerTemplateInformation information = new FreemarkerTemplateInformation(
				template);

		return information;
	}
}
