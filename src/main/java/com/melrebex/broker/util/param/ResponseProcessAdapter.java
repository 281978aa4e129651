/*
 * Lets a subclass consume a CommonResponse through hooks instead of switching on its type itself.
 * A sheet drives startResultIterate, then occurResultIterate once per row, then
 * finishResultIterate. A count goes to affect, and an error is rethrown. Each hook throws unless
 * it is overridden, so a subclass must override every hook reachable for the response types it
 * receives.
 */
package com.melrebex.broker.util.param;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.ISelector;

public abstract class ResponseProcessAdapter<T> {
	public final void process(T owner, CommonResponse response) {
		switch (response.getType()) {
		case CommonResponse.TYPE_SHEET:
			ISelector selector = null;
			try {
				selector = CommonDataSheetSelector.getInstance(response.getSheet());
	
				// The selector is opened before startResultIterate; endRead runs only after the
				// last row, and only when no hook threw.
				selector.open();
	
				startResultIterate(owner);
				while(selector.next()) {
					occurResultIterate(owner, selector);
				}
				selector.endRead();
				finishResultIterate(owner);
			}catch(Throwable thw) {
				// A failure in any hook or in the selector is passed to ExceptionGW, and the
				// finally block still closes the selector.
				ExceptionGW.filterThrowable("sheet.type.extract.error", thw);
			}finally {
				ObjectFinalizer.close(selector);
			}
			break;
		case CommonResponse.TYPE_COUNT:
			try {
				affect(owner, response.getAffectCount());
			}catch(Throwable thw) {
				ExceptionGW.filterThrowable("count.type.extract.error", thw);
			}
			break;
		case CommonResponse.TYPE_ERROR:
			throw response.getErrorMessage();
		// TYPE_OBJECT and TYPE_INITIAL responses both land here.
		default:
			ExceptionGW.filterMessage("unknown.response.type");
		}
	}

	protected void affect(T owner, int count) throws Exception{
		throw new RuntimeException("must implements this method");
	}
	
	protected void startResultIterate(T owner) throws Exception{
		throw new RuntimeException("must implements this method");
	}
	protected void occurResultIterate(T owner, ISelector selector) throws Exception{
		throw new RuntimeException("must implements this method");
	}
	
	protected void finishResultIterate(T owner) throws Exception{
		throw new RuntimeException("must implements this method");
	}

}
