/*
 * Base for resource accessors that tracks an open flag under the node's lock. open and close each
 * throw when called in the wrong state, and close releases the subclass's resources before
 * clearing the flag.
 */
package com.melrebex.broker.util.repository;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ResourceNode
implements IResourceNode{
	
	boolean open = false;

	public final synchronized void open(){
		if(open){
			throw new RuntimeException(ResourceContext.getBundledMessage("already.open.resource"));
		}
		open = true;
	}
	
	public final synchronized void close(){
		if(open == false){
			throw new RuntimeException(ResourceContext.getBundledMessage("not.opened.resource.cannot.close"));
		}
		releaseResource();
		open = false;
	}
	
	/**
	 * A node collected while still open is reported as a warning, and releaseResource runs here
	 * whether or not the node was ever opened.
	 */
	@Override
	protected void finalize(){
		if(open){
			CommonLogGW.warn(ResourceContext.getBundledMessage("unclosed.resource.found" , this.toString()));
		}
		releaseResource();
	}
	
	protected abstract void releaseResource();

	public abstract void remove();

	public abstract OutputStream getOutputStream(boolean append) throws IOException;

	public abstract InputStream getInputStream() throws IOException;

	public abstract void updateFromStream(InputStream in) throws IOException;

	public abstract void appendFromStream(InputStream in) throws IOException;
	
}
