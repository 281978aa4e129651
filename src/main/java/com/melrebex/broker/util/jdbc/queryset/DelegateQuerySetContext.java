/*
 * Holds one process-wide pair of registries: one for query-set models and one for batch-set
 * models. Each is keyed by the name its handler derives from the model. Registering an existing
 * name replaces the old model and logs an info message. Execution looks up the model by name and
 * passes it, with the selector, to the matching handler's execute method. Query-set lookup and
 * registration lock the query map. Batch registration locks the batch map.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ISelector;

import java.util.HashMap;

public final class DelegateQuerySetContext {

	private static final DelegateQuerySetContext context = new DelegateQuerySetContext();
	
	public static DelegateQuerySetContext getContext(){
		return context;
	}
	
	private final HashMap<String,DelegateQuerySetModel> hashQuery = new HashMap<String,DelegateQuerySetModel>();
	private final HashMap<String,DelegateBatchSetModel> hashBatch = new HashMap<String,DelegateBatchSetModel>();
	
	private DelegateQuerySetContext(){
	}
	
	public final void registBatchSet(DelegateBatchSetModel model){
		String querysetName = DelegateBatchSetModelHandler.getQuerySetName(model);
		synchronized(hashBatch){
			DelegateBatchSetModel dummy = hashBatch.put(querysetName,model);
			if(dummy!=null){
				CommonLogGW.info(ResourceContext.getBundledMessage("duplicate.key",model.getId(),model.toString()));
			}
		}
	}
	
	/**
	 * Reads without locking and reports nothing for an unknown name. It just returns null, and
	 * executeBatchSet passes that null on to the handler.
	 */
	public final DelegateBatchSetModel lookupBatchSet(String name){
		return hashBatch.get(name);
	}
	
	public final Object executeBatchSet(String name, ISelector selector){
		DelegateBatchSetModel model = this.lookupBatchSet(name);
		return DelegateBatchSetModelHandler.executeDelegateQuerySetModel(model, selector);
	}
	
	public final void registQuerySet(DelegateQuerySetModel model){
		String querysetName = DelegateQuerySetModelHandler.getQuerySetName(model);
		synchronized(hashQuery){
			DelegateQuerySetModel dummy = hashQuery.put(querysetName,model);
			if(dummy!=null){
				CommonLogGW.info(ResourceContext.getBundledMessage("duplicate.key",model.getId(),model.toString()));
			}
		}
	}
	
	public final DelegateQuerySetModel lookupQuerySet(String querysetName){
		synchronized(hashQuery){
			DelegateQuerySetModel model = hashQuery.get(querysetName);
			if(model == null){
				// An unknown name is reported with code 131071. If the report returns, null is
				// returned.
				ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("query.set.not.found",querysetName));
			}
			return model;
		}
		
	}
	
	public final Object executeQuerySet(String querysetName,ISelector selector){
		DelegateQuerySetModel model = this.lookupQuerySet(querysetName);
		return DelegateQuerySetModelHandler.executeDelegateQuerySetModel(model, selector);
	}
}
