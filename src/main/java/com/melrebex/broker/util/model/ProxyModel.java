/*
 * Declares the model contract whose calls are routed through filters: the ProxyHandler annotation
 * names HandlerImpl, whose make turns a reflected Method into a MethodFilter by looking its name
 * up in the METHOD constant map. Attribute, map, list and listener methods get a filter that
 * fetches the proxy's DefaultInvocationHandler from ProxyModelContext and forwards the unpacked
 * arguments to it, while lifecycle and callback methods get null. Argument positions in each
 * filter follow the parameter order declared below, so changing a signature means changing its
 * filter too.
 */
package com.melrebex.broker.util.model;

import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.TypeConvertUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

@ProxyHandler(handler = ProxyModel.HandlerImpl.class)
public interface ProxyModel {
	
	/**
	 * Each name after METHOD_ must equal a method name exactly, case included, because make looks
	 * the bare Java method name up in METHOD and switches on the result; codes 1 to 8 have no case
	 * there, so those methods get no filter.
	 */
	public static final int METHOD_create = 1;
	public static final int METHOD_activate = 2;
	public static final int METHOD_deactivate = 3;
	public static final int METHOD_destroy = 4;
	public static final int METHOD_inspect = 5;
	public static final int METHOD_syncRelation = 6;
	public static final int METHOD_valueChanged = 7;
	public static final int METHOD_getDefaultAttribute = 8;
	
	public static final int METHOD_setAttribute = 9;
	public static final int METHOD_getAttribute = 10;
	public static final int METHOD_getStringAttribute = 11;
	public static final int METHOD_addEventListener = 12;
	public static final int METHOD_removeEventListener = 13;

	// map methods
	public static final int METHOD_getMapAttribute = 14;
	public static final int METHOD_putMapAttributeEntry = 15;
	public static final int METHOD_removeMapAttributeEntry = 16;
	
	// list methods
	public static final int METHOD_getListAttribute = 17;
	public static final int METHOD_addListAttribute = 18;
	public static final int METHOD_setListAttribute = 19;
	public static final int METHOD_removeListAttribute = 20;
	public static final int METHOD_changeListAttributeIndex = 21;
	
	/**
	 * Built from this interface and the METHOD_ prefix; make uses it to turn a method name into
	 * one of the codes above.
	 */
	public static final ClassConstantsMap METHOD = new ClassConstantsMap(ProxyModel.class, "METHOD_");
	
	////////////////////////////////////////////reserved methods/////////////////////////////////////////////

	public void create();
	
	public void activate();
	
	public void deactivate();
	
	public void destroy();
	
	////////////////////////////////////////////common methods/////////////////////////////////////////////
	
	public void inspect();
	
	public void syncRelation();
	
	public void valueChanged(String key, int event, Object targetValue, Object targetOption, Object addValue, Object addOption);
	
	public Object getDefaultAttribute(String key);
	
	public void setAttribute(String key, Object value);

	public Object getAttribute(String key);

	/**
	 * Shares the getAttribute filter with the one-argument form; the filter reads args[1] as the
	 * default only when two arguments arrive, and passes null otherwise.
	 */
	public Object getAttribute(String key, Object defaultValue);
	
	public String getStringAttribute(String key);
	
	public void addEventListener(ProxyModelEventListener listener);
	
	public void removeEventListener(ProxyModelEventListener listener);

	////////////////////////////////////////////map methods/////////////////////////////////////////////
	
	public Map<Object, Object> getMapAttribute(String attrKey, boolean allocate);

	public Object putMapAttributeEntry(String mapAttrKey, Object mapKey, Object mapValue);

	public Object removeMapAttributeEntry(String mapAttrKey, Object mapKey);

	////////////////////////////////////////////List methods/////////////////////////////////////////////
	
	public List getListAttribute(String attrKey, boolean allocate);

	public int addListAttribute(String listAttrKey, Object obj, int idx);

	public Object setListAttribute(String listAttrKey, Object obj, int idx);

	/**
	 * The int is boxed to Integer in the argument array, which sends the call down the index
	 * branch of the removeListAttribute filter.
	 */
	public Object removeListAttribute(String listAttrKey, int idx);

	public int changeListAttributeIndex(String listAttrKey, Object listIndex, int change);
	
	////////////////////////////////////////////////////////////////////////////////////////////

	abstract static class MethodFilterAdapter extends MethodFilter {

		/**
		 * Bridges the filter chain to the two-step form: entry is never called, the proxy's
		 * DefaultInvocationHandler is fetched from ProxyModelContext on every call, and the
		 * subclass's invoke gets it along with the raw arguments.
		 */
		public final Object invoke(MethodFilter.NextFilter entry, ProxyModel proxy, Object[] args) throws Throwable {
			DefaultInvocationHandler handler = ProxyModelContext.getInvocationHandler(proxy);
			return invoke(handler, proxy, args);
		}
		
		/**
		 * Package-private, so a subclass outside this package cannot implement it.
		 */
		abstract Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable;
	}
	
	final class HandlerImpl extends ProxyModelHandler {

		/**
		 * Returns the shared filter field for a routed method, so every Method with the same name,
		 * including both getAttribute overloads, gets the same filter object; any other code falls
		 * through the switch to null, which leaves the method unfiltered.
		 */
		public final MethodFilter make(Method method) {
			
			String methodName = method.getName();
			
			int methodType = (int) METHOD.getConstantValue(methodName);
			switch (methodType) {
			case METHOD_setAttribute: 
				
				return setAttribute;

			case METHOD_getAttribute:

				return getAttribute;

			case METHOD_getStringAttribute:

				return getStringAttribute;

			case METHOD_addEventListener:

				return addEventListener;

			case METHOD_removeEventListener:

				return removeEventListener;

			case METHOD_getMapAttribute:

				return getMapAttribute;

			case METHOD_putMapAttributeEntry:

				return putMapAttributeEntry;

			case METHOD_removeMapAttributeEntry:

				return removeMapAttributeEntry;

			case METHOD_getListAttribute:

				return getListAttribute;
					
			case METHOD_addListAttribute:

				return addListAttribute;
				
			case METHOD_setListAttribute:

				return setListAttribute;

			case METHOD_removeListAttribute:

				return removeListAttribute;
			
			case METHOD_changeListAttributeIndex:

				return changeListAttributeIndex;				
			}

			//other than above return null
			return null;
		}

		/**
		 * Listener calls are void, so this filter and removeEventListener return null after
		 * passing args[0], cast to the listener type, to the handler.
		 */
		final MethodFilter addEventListener =new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				handler.addEventListener((ProxyModelEventListener) args[0]);
				return null;
			}
		};
		final MethodFilter removeEventListener = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				handler.removeEventListener((ProxyModelEventListener) args[0]);
				return null;
			}
		};
		final MethodFilter setAttribute = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				// String.valueOf turns a null key into the four-letter text "null", so the handler
				// receives that text rather than null; every filter below converts its key the
				// same way.
				String key = String.valueOf(args[0]);
				Object value = args[1];
				return handler.setAttribute(proxy, key, value);
			}
		};
		final MethodFilter getAttribute =  new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String key = String.valueOf(args[0]);
				Object defaultValue = args.length > 1 ? args[1] : null;
				return handler.getAttribute(proxy, key, defaultValue);
			}
		};
		final MethodFilter getStringAttribute = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String key = String.valueOf(args[0]);
				return handler.getStringAttribute(proxy, key);
			}
		};
		final MethodFilter getMapAttribute = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String attrKey = String.valueOf(args[0]);
				// The boolean arrives boxed in the argument array, and TypeConvertUtil.getBoolean
				// turns it back into a primitive for the handler's allocate parameter.
				boolean allocate = TypeConvertUtil.getBoolean(args[1]);
				return handler.getMapAttribute(proxy, attrKey, allocate);
			}
		};
		final MethodFilter putMapAttributeEntry = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String attrKey = String.valueOf(args[0]);
				Object mapKey = args[1];
				Object mapValue = args[2];
				return handler.putMapAttributeEntry(proxy, attrKey, mapKey, mapValue);
			}
		};
		final MethodFilter removeMapAttributeEntry = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String attrKey = String.valueOf(args[0]);
				Object mapKey = args[1];
				return handler.removeMapAttributeEntry(proxy, attrKey, mapKey);
			}
		};
		final MethodFilter getListAttribute = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String attrKey = String.valueOf(args[0]);
				boolean allocate = TypeConvertUtil.getBoolean(args[1]);
				return handler.getListAttribute(proxy, attrKey, allocate);
			}
		};
		final MethodFilter addListAttribute = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String attrKey = String.valueOf(args[0]);
				Object obj = args[1];
				// The int index arrives boxed and is converted back with
				// TypeConvertUtil.getInteger before the handler call.
				int idx = TypeConvertUtil.getInteger(args[2]);
				return handler.addListAttribute(proxy, attrKey, obj, idx);
			}
		};
		final MethodFilter setListAttribute = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String attrKey = String.valueOf(args[0]);
				Object obj = args[1];
				int idx = TypeConvertUtil.getInteger(args[2]);
				return handler.setListAttribute(proxy, attrKey, obj, idx);
			}
		};
		final MethodFilter removeListAttribute = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String attrKey = String.valueOf(args[0]);
				Object index = args[1];
				// Only an exact Integer takes the positional branch: through the declared int
				// parameter the index arrives boxed as Integer, while any other class, for example
				// a Long 2L, is passed whole to the handler's Object overload.
				if (index.getClass() == Integer.class) {
					int idx = TypeConvertUtil.getInteger(index);
					return handler.removeListAttribute(proxy, attrKey, idx);
				} else {
					return handler.removeListAttribute(proxy, attrKey, index);
				}
			}
		};
		final MethodFilter changeListAttributeIndex = new MethodFilterAdapter() {
			final Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
				String attrKey = String.valueOf(args[0]);
				// listIndex is forwarded untouched as an Object, while change is unboxed with
				// getInteger before the handler call.
				Object listIndex = args[1];
				int change = TypeConvertUtil.getInteger(args[2]);
				return handler.changeListAttributeIndex(proxy, attrKey, listIndex, change);
			}
		};		
	}
}
