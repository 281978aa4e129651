/*
 * Reads and writes a named field of an object by reflection through a DelegateEntry looked up by a
 * string key. getObject and setObject both build the key from the object's runtime class name, the
 * field name and the requested type name, then ask patternContainer for the entry, whose make
 * override builds a new DelegateEntry from that key. The entry splits the key back into class,
 * field and type names. get reads the field and converts its value to the requested type, and set
 * writes the value directly. When silent is false, a missing entry or a failed read is passed to
 * ExceptionGW.
 */
package com.melrebex.broker.common.digest;

import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.HashedObjectContainer;
import com.melrebex.broker.util.TypeConvertUtil;

@Deprecated
public final class BeanDelegator {
	
	public static final <T> T getObject(Object obj, String type, Class<T> retType, boolean silent) {
		String index = obj.getClass().getName().concat(".").concat(type).concat("@").concat(retType.getName());
		DelegateEntry entry = patternContainer.getInstance(index);
		if(entry == null) {
			if(silent == false) {
				// Whether or not the message is filtered, a missing entry ends in a null return.
				ExceptionGW.filterMessage(-1, "bean.pattern.not.found", new String[] {index});
			}
			
			return null;
		}
		
		return entry.get(obj, retType, silent);
	}
	
	public static final <T> void setObject(Object obj, String type, Class<T> retType, T value, boolean silent) {
		// The key is built exactly as in getObject, so a getter and a setter for the same class,
		// field and type share one entry.
		String index = obj.getClass().getName().concat(".").concat(type).concat("@").concat(retType.getName());
		DelegateEntry entry = patternContainer.getInstance(index);
		if(entry == null) {
			if(silent == false) {
				ExceptionGW.filterMessage(-1, "bean.pattern.not.found", new String[] {index});
			}
			
			return;
		}
		
		entry.set(obj, retType, value, silent);
	}
	
	private static final HashedObjectContainer<String, DelegateEntry> patternContainer = 
			new HashedObjectContainer<String, DelegateEntry>() {
		
		// The key's format is checked only here; the DelegateEntry constructor throws
		// RuntimeException if the key has no '@', or no '.' before the '@'.
		protected final synchronized DelegateEntry make(String index) {
			DelegateEntry entry = new DelegateEntry(index);
			return entry;
		}
	};
	
	public static final class DelegateEntry {
		
		final String key;
		String className;
		String fieldName;
		String typeName;
		Class typeClass;
		
		DelegateEntry(String index) {
			this.key = index;
			
			int d2 = key.indexOf('@');
			if(d2 < 0) {
				throw new RuntimeException(ResourceContext.getBundledMessage("no.type.index", index));
			}
			
			String viewBody = key.substring(0, d2);
			int d1 = viewBody.lastIndexOf('.');
			if(d1 < 0) {
				throw new RuntimeException(ResourceContext.getBundledMessage("no.field.index", index));
			}
			
			this.typeName = key.substring(d2 + 1);
			this.className = viewBody.substring(0, d1);
			this.fieldName = viewBody.substring(d1 + 1);
			
			// Primitive type names are resolved first; any name that is not a primitive is loaded
			// through DigestClassLoader's shared loader.
			this.typeClass = TypeConvertUtil.getPrimitiveClass(typeName);
			
			if(typeClass == null) {
				typeClass = DigestClassLoader.loadSharedClass(typeName);
			}
		}
		
		final <T> T get(Object obj, Class<T> tCls, boolean silent) {
			try {
				// The field is found by name alone; className is used only to build the error
				// message below.
				Object fValue = Reflector.getInstanceAttribute(obj, fieldName);
				return TypeConvertUtil.convert(fValue, tCls, true);
			}catch(Throwable thw) {
				// In silent mode any Throwable, including a failed conversion, becomes a null
				// return; otherwise it goes to filterThrowable, and null is returned if that call
				// comes back.
				if(silent) {
					return null;
				}else {
					ExceptionGW.filterThrowable(-1, 
							ResourceContext.getBundledMessage("get.object.invoke.error", className, fieldName), thw);
					
					return null;
				}
			}
		}
		
		final <T> void set(Object obj, Class<T> tCls, T value, boolean silent) {
			Reflector.setInstanceAttribute(obj, fieldName, value);
		}
	}
}
