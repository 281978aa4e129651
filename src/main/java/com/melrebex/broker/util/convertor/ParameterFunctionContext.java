/*
 * Eagerly created singleton registry that maps names to ParameterFunction callbacks, preloaded
 * with "unique" and "current_YYYYMMDD". evaluate splits a name.argument string, looks up the
 * function by name and passes it the rest.
 */
package com.melrebex.broker.util.convertor;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.UniqueKey;

public final class ParameterFunctionContext {

	private static final ParameterFunctionContext context = new ParameterFunctionContext();
	public static final ParameterFunctionContext getContext(){
		return context;
	}
	
	/**
	 * The two built-in functions ignore their syntax argument.
	 */
	private final ArrayMap<String, ParameterFunction> function= ArrayMap.getInstance();

	private ParameterFunctionContext(){
		this.function.put("unique", new ParameterFunction(){
			@Override
			public final Object evaluate(String syntax) {
				return UniqueKey.getUniqueKey();
			}
		});
		this.function.put("current_YYYYMMDD", new ParameterFunction(){
			@Override
			public final Object evaluate(String syntax) {
				return DateUtil.getFormatDate(DateUtil.YYYYMMDD);
			}
		});
	}
	
	public final void registFunction(String key, ParameterFunction fn){
		function.put(key, fn);
	}
	
	private final ParameterFunction lookup(String key){
		ParameterFunction fn = function.get(key);
		if(fn == null){
			// A missing name is reported through ExceptionGW with the cannot.find.function
			// message.
			ExceptionGW.filterMessage(0x1ffff, ResourceContext.getBundledMessage("cannot.find.function", key));
		}
		return fn;
	}
	
	/**
	 * for user function like 'hello.world'<br>
	 *1.call lookup('hello') , get ParameterFunction<br>
	 *2.call evaluate('world') on that ParameterFunction.<br>
	 */
	public final Object evaluate(String syntax){
		// Only the first dot splits: "a.b.c" looks up "a" and passes "b.c". With no dot, the
		// function receives null.
		int index = syntax.indexOf(".");
		if(index < 0){
			return lookup(syntax).evaluate(null);
		}else{
			return lookup(syntax.substring(0, index)).evaluate(syntax.substring(index + 1));
		}
	}
	
}
