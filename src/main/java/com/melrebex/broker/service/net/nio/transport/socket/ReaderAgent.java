/*
 * Reader agent for one processor's read selector. It names itself after the container and keeps
 * read interest in step with each session's traffic mask. This stops a session from being handed
 * to reading again while a read or write transaction is running.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public final class ReaderAgent extends SelectorAgent {
	private static final boolean INNER_DEBUG = false;

	public ReaderAgent(NonBlockedSocketProcessor processor, Selector selector) {
		super(processor, selector, NonBlockedSocketConstant.READ, SelectionKey.OP_READ);
	}
	
	@Override
	void updateName(){
		// For a container service named svc, the name becomes svc-reader.
		this.setName(new StringBuilder(String.valueOf(this.processor.container.getServiceName())).append("-reader").toString());
	}
	
	@Override
	protected void scan() {
		// Walks every registered key, not just the selected ones.
		final Set<SelectionKey> selectedKeys = selector.keys();
		NonBlockedSocketSession session = null;
		SelectionKey key = null;
		
    	for(Iterator<SelectionKey> it = selectedKeys.iterator(); it.hasNext();){
    		key = it.next();
    		session = (NonBlockedSocketSession) key.attachment();

    		// A canceled key sends its session to the GC agent. Sessions mid-read are unmarked,
    		// sessions in no transaction are marked, and sessions in some other transaction are
    		// left alone.
    		if(!key.isValid()){
    			CommonLogGW.info(ResourceContext.getBundledMessage("scan.detect.canceled.key", session.toString()));
				this.processor.gc.regist(session);
    		}
    		else if(session.getTrafficMask().isInReadTransaction())
    			unmarkRequest(key);
 			else if(!session.getTrafficMask().isInTransaction())
    			 markRequest(key, null);
			
		}
    }
	
	@Override
	protected final boolean checkSkipSelectionKey(SelectionKey key){
		NonBlockedSocketSession session = (NonBlockedSocketSession) key.attachment();
		
		if(session.getTrafficMask().isInReadTransaction()){
			CommonLogGW.debug(ResourceContext.getBundledMessage("attempt.read.during.read.transaction", session.toString()));
			
			unmarkRequest(key);
			return true;
		}
		else if(session.getTrafficMask().isInWriteTransaction()){
			CommonLogGW.debug(ResourceContext.getBundledMessage("attempt.read.during.write", session.toString()));
			
			unmarkRequest(key);
			return true;
		}
		
		return !key.isReadable();
	}
	
	@Override
	protected final void beforeInvokeSelectionKey(SelectionKey key){
		NonBlockedSocketSession session = (NonBlockedSocketSession) key.attachment();
		// Starting the read transaction before the key is handled makes checkSkipSelectionKey skip
		// this session until the transaction ends.
		session.getTrafficMask().startReadTransaction();
	}
}
