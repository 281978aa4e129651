/*
 * Resolves strings of the form @@className:=args by loading the named IValueFinder class through
 * the shared ValueFinderContext and passing it args. load registers one instance and installs the
 * DigestClassLoader. Registration calls setContext, which must happen before extractValue, because
 * class loading goes through context. Finders come from a HashedObjectContainer whose make builds
 * them on demand. Any loading problem yields a NullValueFinder that logs and returns null.
 * Priority 0 places this context ahead of BaseOnTypeFinder.
 */
package com.melrebex.broker.util.convertor;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.HashedObjectContainer;

import java.util.jar.Attributes;

public final class CommonValueFinderContext implements IValueFinderContext {

	private static final String packageName = Constant.getPackageName(CommonValueFinderContext.class);
	
	/**
	 * registers a new instance with the shared ValueFinderContext and sets its class loader.
	 */
	public static final void load(Attributes attr){
		ValueFinderContext.getContext().addValueFinderContext(new CommonValueFinderContext());
		ValueFinderContext.getContext().setClassLoader(DigestClassLoader.getClassloader());
	}
	
	private final HashedObjectContainer<String, IValueFinder> container = new HashedObjectContainer<String, IValueFinder>()
	{
		@Override
		protected IValueFinder make(String key) {
			// A leading dot names a class relative to this package; for ".IntegerConvert",
			// packageName is prepended.
			String name = key;
			if(key.startsWith(".")){
				name = packageName.concat(key);
			}
			Object instance = null; 
			try {
				instance = context.loadClass(name).newInstance();
				// Whether filterMessage throws or the cast below fails, the catch turns a
				// non-IValueFinder class into a NullValueFinder.
				if(!(instance instanceof IValueFinder)){
					ExceptionGW.filterMessage("invalid.finder.class:" + name);
				}
				return (IValueFinder) instance;
			} catch (Throwable e) {
				return new NullValueFinder(e);
			}
		}
	};
	
	ValueFinderContext context = null;
	private CommonValueFinderContext(){}
	
	@Override
	public final void setContext(ValueFinderContext context) {
		this.context = context;
	}

	@Override
	public final int getPriority() {
		return 0;
	}

	@Override
	public final Object extractValue(String value, Class targetClass) {
		int idx = -1;
		// "@@.IntegerConvert:=42" gives className ".IntegerConvert" and args "42". A string
		// without both markers returns null, so the next context is tried.
		if(value.startsWith("@@") && (idx = value.indexOf(":=")) >= 0){
			String className = value.substring(2,idx);
			String args      = value.substring(idx + 2);
			
			IValueFinder finder = container.getInstance(className);
			if(finder == null){
				return null;
			}
			Object returnValue = finder.extract(args);
			// Primitive targets skip the isInstance check because finders return boxed values; any
			// other type mismatch raises an error.
			if(returnValue == null || targetClass == null || targetClass.isPrimitive() || targetClass.isInstance(returnValue)){
				return returnValue;
			}else{
				throw new RuntimeException(
						ResourceContext.getBundledMessage("unexpected.reference.object", targetClass.getName(), returnValue.getClass().getName()));
			}
			
		}
		return null;
	}
	
	/**
	 * stand-in finder for a class that could not be loaded; logs a warning and returns null.
	 */
	static final class NullValueFinder implements IValueFinder
	{
		
		/**
		 * Kept so that each call logs the original load failure.
		 */
		final Throwable stack;
		
		NullValueFinder(Throwable thw){
			this.stack = thw;
		}
		
		@Override
		public Object extract(String value) {
			CommonLogGW.warn(ResourceContext.getBundledMessage("invoke.null.finder", value), stack);
			return null;
		}
	}

	
}
