/*
 * Holds one process-wide registry of DelegateQuery objects, keyed by name and also grouped by a
 * prefix. A delegate-id of the form "group:name" is split on ':'. For "sales:monthly" the query is
 * stored as "monthly" and added to group "sales". An id with no ':' is stored under the whole id
 * and joins no group. Each map is guarded by locking on that map itself.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class DelegateQueryContext {

	private static final DelegateQueryContext context = new DelegateQueryContext();
	public static DelegateQueryContext getContext(){
		return context;
	}
	private final HashMap<String,DelegateQuery> hash = new HashMap<String,DelegateQuery>();
	private final HashMap<String,ArrayList<DelegateQuery>> group = new HashMap<String,ArrayList<DelegateQuery>>();
	private DelegateQueryContext(){}
	
	public final void registQuerySet(DelegateQuery model){
		String[] elms = StringUtils.splitStringByChar(model.getStringAttribute("delegate-id"),':',true); 
		String querysetName = elms.length>1?elms[1]:elms[0];
		synchronized(hash){
			// Re-registering a name replaces the earlier query in the name map and logs it. The
			// group list still keeps both entries.
			DelegateQuery dummy = hash.put(querysetName,model);
			if(dummy!=null){
				CommonLogGW.info(ResourceContext.getBundledMessage("duplicate.key",model.getStringAttribute("delegate-id"),model.toString()));
			}
		}
		String groupId = elms.length>1?elms[0]:null;
		if(groupId!=null){ // 지원됨
			synchronized(group){
				ArrayList<DelegateQuery> list = group.get(groupId);
				if(list==null){
					list=new ArrayList<DelegateQuery>();
					group.put(groupId, list);
				}
				list.add(model);
			}
		}
	}
	/**
	 * Shared empty result for unknown groups. Otherwise callers get a fresh array copy, so
	 * changing it leaves the group list untouched.
	 */
	final DelegateQuery BLANK_QUERY[] = new DelegateQuery[0];
	public final DelegateQuery[] getQueryByGroup(String groupId)
	{
		synchronized(group){
			ArrayList<DelegateQuery> list = group.get(groupId);
			return list==null?BLANK_QUERY:list.toArray(new DelegateQuery[list.size()]);
		}
	}
	public final DelegateQuery lookupQuerySet(String querysetName){
		synchronized(hash){
			DelegateQuery model = hash.get(querysetName);
			if(model == null){
				// Reports the missing name through ExceptionGW.filterMessage. If that returns, the
				// lookup returns null.
				ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("query.set.not.found",querysetName));
			}
			return model;
		}
	}
	/**
	 * Looks up the query by name and hands the selector to it; updates follow the same path.
	 */
	public final ISheet executeQuery(String modelId,ISelector selector)
	{
		return this.lookupQuerySet(modelId).executeQuery(selector);
	}
	public final int executeUpdate(String modelId,ISelector selector)
	{
		return this.lookupQuerySet(modelId).executeUpdate(selector);
	}
}
