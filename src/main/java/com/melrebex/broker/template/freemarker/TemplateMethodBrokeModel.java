/*
 * Dispatches the template function exposed as "method" to named sub-functions. The first argument
 * selects a TemplateMethodBrokeNode from map. That node then receives the environment and the full
 * argument list, including the name at index 0. Four nodes are built in: a unique key, the current
 * time in milliseconds, a serial time string and a formatted date; more can be added by name but
 * none can be replaced.
 */
package com.melrebex.broker.template.freemarker;

import com.melrebex.broker.template.freemarker.model.TemplateMethodModelMod;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.UniqueKey;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public final class TemplateMethodBrokeModel implements TemplateMethodModelMod{
	private static final TemplateMethodBrokeModel model = new TemplateMethodBrokeModel(); 
	
	public static final TemplateMethodBrokeModel getModel(){
		return model;
	}
	
	final ArrayMap<String, TemplateMethodBrokeNode> map = new ArrayMap<String, TemplateMethodBrokeNode>();
	{
		this.map.put("unique", new TemplateMethodBrokeNode() {
			public final TemplateModel exec(final Environment env, final List<String> arguments) throws Exception
			{
				return new SimpleScalar( UniqueKey.getUniqueKey() );
			}
		});
		this.map.put("iNow", new TemplateMethodBrokeNode() {
			public final TemplateModel exec(final Environment env, final List<String> arguments) throws Exception
			{
				return new SimpleNumber( System.currentTimeMillis() );
			}
		});
		this.map.put("sNow", new TemplateMethodBrokeNode() {
			public final TemplateModel exec(final Environment env, final List<String> arguments) throws Exception
			{
				return new SimpleScalar( DateUtil.getSerialTime() );
			}
		});
		this.map.put("time", new TemplateMethodBrokeNode() {
			public final TemplateModel exec(final Environment env, final List<String> arguments) throws Exception
			{
				// Index 0 holds the node name, so the format must be at index 1; for example
				// method("time", fmt) formats the current date with fmt.
				if( arguments.size() < 2 )
					throw new TemplateModelException( "argument is null or size zero" );
				
				final String format = arguments.get( 1 ).toString();
				
				return new SimpleScalar( DateUtil.getFormatDate( format ) );
			}
		});
	}

	private TemplateMethodBrokeModel(){
	}

	/**
	 * Any existing name, the built-in ones included, is rejected with a RuntimeException.
	 */
	public final synchronized void registBrokeNode(final String name, final TemplateMethodBrokeNode node){
		if(this.map.containsKey(name) == true)
			throw new RuntimeException( "already regist node name:" + name );
		
		this.map.put(name, node);
	}

	public final TemplateModel exec(final Environment env, final List<String> arguments) throws TemplateModelException {
		if( arguments == null || arguments.size() < 1 )
			throw new TemplateModelException( "argument is null or size zero" );

		final String key = arguments.get( 0 ).toString();

		final TemplateMethodBrokeNode node = this.map.get( key );

		if( node == null )
			throw new TemplateModelException( "cannot find sub node:" + key );

		// Every failure inside a node is rewrapped with the node name. For example, a "time" call
		// with one argument throws a TemplateModelException that reaches the caller as "process
		// sub node error:time", with the original as cause.
		try {
			return node.exec( env, arguments );
		} catch ( final Exception e ) {
			throw new TemplateModelException( "process sub node error:" + key , e );
		}
	}
}
