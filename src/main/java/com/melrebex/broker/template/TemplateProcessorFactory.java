/*
 * Keeps one registry of named template processors and routes template creation and conversion to
 * one of them. A processor is chosen by an explicit id, or, in the overloads without one, by the
 * id stored in the current thread's attribute under TEMPLATE_PROCESSOR_NAME. A null id in either
 * case selects the default processor. The convert overloads build a TemplateInformation through
 * create and then call its convert with the data mapping. An unknown non-null id never falls back
 * to the default.
 */
package com.melrebex.broker.template;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.ArrayMap;

import java.io.InputStream;
import java.io.Reader;

public final class TemplateProcessorFactory
{
	/**
	 * Read once when the class initializes; when true, lookup prints which processor it chose.
	 */
	private static final boolean ECHO = System.getProperty( "echo.template.processing", "false" ).equalsIgnoreCase( "true" );

	/**
	 * Key under which lookup() reads the current thread's processor id; it is this class name with
	 * ".template.processor" appended.
	 */
	public static final String TEMPLATE_PROCESSOR_NAME = TemplateProcessorFactory.class.getName().concat( ".template.processor" );

	public static final String INNER_PROCESSOR_NAME = "~inner.processor~";

	static{
		ThreadAttribute.regist( TEMPLATE_PROCESSOR_NAME, "thread.attribute.index.template.processor.factory.processor.name" );
	}
	
	private static final TemplateProcessorFactory factory = new TemplateProcessorFactory();
	
	public static TemplateProcessorFactory getFactory()
	{
		return factory;
	}
	
	/**
	 * Keyed by processor name; only the first processor registered under a name is kept.
	 */
	private final ArrayMap<String, TemplateProcessor> processorMap = new ArrayMap<String, TemplateProcessor>();
	
	private TemplateProcessorFactory()
	{
	}
	
	private TemplateProcessor defaultTemplateProcessor = null;
	
	public final TemplateProcessor getDefaultTemplateProcessor()
	{
		return defaultTemplateProcessor;
	}
	
	/**
	 * The default is assigned even when registProcessor skips the processor because another one
	 * already holds its name, so the default and the map entry for that name can be different
	 * objects.
	 */
	public final void setDefaultTemplateProcessor( final TemplateProcessor processor )
	{
		defaultTemplateProcessor = processor;
		registProcessor( processor );
	}
	
	/**
	 * A duplicate name is ignored silently rather than replacing the stored processor.
	 */
	public final void registProcessor( final TemplateProcessor processor )
	{
		if( this.processorMap.containsKey( processor.getName() ) )
			return;
		
		this.processorMap.put( processor.getName(), processor );
	}
	
	public final String convert( final String templateId , final InputStream in , final String encoding , final Object map )
	throws Exception
	{
		return convert( null , templateId , in , encoding , map );
	}

	public final String convert( final String processorId , final String templateId , final InputStream in , final String encoding , final Object map )
	throws Exception
	{
		final TemplateInformation information = this.create( processorId , templateId , in , encoding );
		
		return information.convert( map );
	}
	
	public final TemplateInformation create( final String processorId , final String templateId , final InputStream in , final String encoding )
	throws Exception
	{
		return this.lookup( processorId ).create( templateId , in , encoding );
	}
	
	public final TemplateInformation create( final String processorId , final String templateId , final String raw , final String encoding )
	throws Exception
	{
		return this.lookup( processorId ).create( templateId , raw , encoding );
	}
	
	public final TemplateInformation create( final String processorId , final String templateId , final Reader reader , final String encoding )
	throws Exception
	{
		return this.lookup( processorId ).create( templateId , reader , encoding );
	}
	
	public final String convert( final String raw , final String encoding , final Object map )
	{
		return convert( null , raw , encoding , map );
	}
	
	/**
	 * Unlike the overloads that take a processor id, this path picks the processor from the
	 * current thread's attribute through lookup().
	 */
	public String convert( final String templateId , final String raw , final String encoding , final Object map )
	{
		final TemplateInformation information = this.create( templateId, raw, encoding );
		
		return information.convert( map );
	}
	
	public final TemplateInformation create( final String templateId , final String raw , final String encoding )
	{
		return this.lookup().create( templateId, raw, encoding );
	}
	
	public final TemplateProcessor lookup()
	{
		final Object id = ThreadAttribute.getAttribute( TEMPLATE_PROCESSOR_NAME );
		// Any attribute value is turned into its string form before the lookup; a missing
		// attribute gives null and so the default processor.
		return lookup( id == null ? null : id.toString() );
	}
	
	public final TemplateProcessor lookup( final String id )
	{
		final TemplateProcessor processor = this.search( id );
		
		if( ECHO && processor != null )
			System.out.println( new StringBuilder( "choose template processor:" ).append( processor.getName() ).append( "/" ).append( processor.getClass().getName() ).toString() );
		
		// The id is passed to ExceptionGW as text, so a null id appears as "null".
		if( processor == null )
			ExceptionGW.filterMessage( "cannot.find.processor" , new String[] { String.valueOf( id ) } );
		
		return processor;
	}
	
	public final TemplateProcessor search( final String id )
	{
		// Example: search(null) returns the default, search("freemarker") returns whatever was
		// registered under that name, and an unregistered name returns null.
		return id == null ? this.defaultTemplateProcessor : this.processorMap.get( id );
	}
	
	public final TemplateInformation lookupTemplate( final String processorId , final String templateId )
	{
		return this.lookup( processorId ).lookup( templateId );
	}
}
