/*
 * Turns a list of integer parts into one int by OR-ing them together. Parts are separated by
 * whitespace or commas. An all-digit part is parsed as decimal, and any other part is read as a
 * static field through ReflectUtil. The scratch buffer is borrowed from ResourceContext and
 * returned in finally.
 */
package com.melrebex.broker.util.convertor;

import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;

public final class IntegerCompositeValueFinder implements IValueFinder<Integer>{
	
	@Override
	public final Integer extract(String value) {
		
		if(value == null){
			return null;
		}
		
		StringBuffer buffer = null;
		int returnValue = 0;
		try{
			buffer = ResourceContext.getAppendable();
			buffer.setLength(0);
			
			// Stays true only while the current part is all digits; "-1" or "0x10" contains a
			// non-digit and is looked up as a field name.
			boolean refCase = true;
			for(int i=0; i< value.length(); i++){
				char elm = value.charAt(i);
				switch(elm){
				case '\r':
				case '\n':
				case '\t':
				case ' ':
				case ',':
					if(buffer.length() > 0){
						int int1 = this.extract(buffer.toString(), refCase);
						returnValue |= int1;
						buffer.setLength(0);
					}
					refCase = true;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					buffer.append(elm);
					break;
				default:
					refCase = false;
					buffer.append(elm);
				}
			}
			// Flushes the last part. "1, 4" yields 1 | 4 = 5, and a string with no parts yields 0.
			if(buffer.length() > 0){
				int int1 = this.extract(buffer.toString(), refCase);
				returnValue |= int1;
				buffer.setLength(0);
			}
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
		return returnValue;
	}

	private final int extract(String uri, boolean numcase){
		if(numcase){
			return Integer.parseInt(uri);
		}
		
		Object obj = ReflectUtil.getStaticFieldValue(uri, DigestClassLoader.getClassloader());
		if(obj instanceof Number){
			return ((Number)obj).intValue();
		}else if(obj instanceof Character){
			// Characters contribute only their low 8 bits.
			return ((Character)obj).charValue() & 0xff;
		}else if(obj instanceof RuntimeException){
			// A returned exception means the field lookup failed, so it is rethrown.
			throw (RuntimeException)obj;
		}else{
			throw new RuntimeException(new StringBuilder("invalid int value:").append(uri).toString());
		}
	}
}
