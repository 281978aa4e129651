/*
 * Runs the write-side selector loop. Before each select, scan turns OP_WRITE off for sessions in a
 * write transaction, turns it on only for idle sessions with queued writes, and passes sessions of
 * cancelled keys to the processor's gc. A selected key is skipped while its session is in a read
 * or write transaction or the key is not writable. Otherwise the inherited loop dispatches it
 * after beforeInvokeSelectionKey starts the write transaction.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public final class WriterAgent extends SelectorAgent {

	public WriterAgent(NonBlockedSocketProcessor processor, Selector selector) {
		super(processor, selector, NonBlockedSocketConstant.WRITE, SelectionKey.OP_WRITE);
	}
	
	@Override
	void updateName(){
		this.setName(new StringBuilder(String.valueOf(this.processor.container.getServiceName())).append("-writer").toString());
	}
	
	@Override
	protected void scan() {
		// Walks every registered key, not just selected ones; each attachment is cast to
		// NonBlockedSocketSession, so every channel on this selector must carry one.
		final Set<SelectionKey> selectedKeys = selector.keys();
		NonBlockedSocketSession session = null;
		SelectionKey key = null;
		
    	for(Iterator<SelectionKey> it = selectedKeys.iterator(); it.hasNext();){
    		key = it.next();
    		session = (NonBlockedSocketSession) key.attachment();

    		// A cancelled key only sends its session to gc; its interest is left alone.
    		if(!key.isValid()){
    			CommonLogGW.info(ResourceContext.getBundledMessage("scan.detect.canceled.key", session.toString()));
				this.processor.gc.regist(session);
    		}
    		else if(session.getTrafficMask().isInWriteTransaction())
    			unmarkRequest(key);
    		// a writable key is selected at once: marked only while something waits to be sent
 			else if(!session.getTrafficMask().isInTransaction() && session.hasWriteItem())
    			 markRequest(key, null);
			
		}
    }
	
	@Override
	protected final boolean checkSkipSelectionKey(SelectionKey key){
		NonBlockedSocketSession session = (NonBlockedSocketSession) key.attachment();
		
		// Checks the write transaction first, then the read; either one turns interest off, so the
		// key is not selected again until scan or regist marks it.
		if(session.getTrafficMask().isInWriteTransaction()){
			CommonLogGW.debug(ResourceContext.getBundledMessage("attempt.write.during.write.transaction", session.toString()));
			
			unmarkRequest(key);
			return true;
		}
		else if(session.getTrafficMask().isInReadTransaction()){
			CommonLogGW.debug(ResourceContext.getBundledMessage("attempt.write.during.read", session.toString()));
			
			unmarkRequest(key);
			return true;
		}
		
		// A key in neither transaction that is not writable is skipped with its interest
		// unchanged.
		return !key.isWritable();
	}
	
	@Override
	protected final void beforeInvokeSelectionKey(SelectionKey key){
		NonBlockedSocketSession session = (NonBlockedSocketSession) key.attachment();
		// Started in the selector thread before dispatch, so the next scan sees the transaction
		// and keeps OP_WRITE off while the processor writes.
		session.getTrafficMask().startWriteTransaction();
	}
}
