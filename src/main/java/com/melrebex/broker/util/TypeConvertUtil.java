package com.melrebex.broker.util;

import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.PrimitiveObjectTypes;
import com.melrebex.broker.lang.ResourceContext;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Type coercion of values (casting, parsing of strings, number widening and
 * narrowing, primitive and wrapper types).<br>
 * (Thread-Safe all API.)
 */
public final class TypeConvertUtil {

	/**
	 * Number of primitive types at the head of
	 * PrimitiveObjectTypes.ARRAY_PRIMITIVE_TYPES; their wrapper types follow
	 * in the same order.
	 */
	private static final int PRIMITIVE_COUNT = 8;

	public static final <T> T convert(Object value, Class<T> type) {
		return convert(value, type, true);
	}

	/**
	 * Casts or converts the value to the type (a primitive type gives its
	 * wrapper object).
	 * 
	 * @param nullable
	 *            if false a null value is an error
	 * @throws RuntimeException
	 *             if the value cannot be converted
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T convert(Object value, Class<T> type, boolean nullable) {
		if (value == null && !nullable)
			throw new NullPointerException(ResourceContext.getBundledMessage(
					"convert.value.is.null", type.getName()));

		Object result = getParamValueBaseOnType(type, value);
		// Identity check: a RuntimeException passed in as the value, for a type it already fits,
		// is returned rather than thrown.
		if (result != value && result instanceof RuntimeException)
			throw (RuntimeException) result;
		return (T) result;
	}

	/**
	 * Converts the value to the type: the value itself if it is of the type,
	 * its text for String, a number of the type for a Number, else
	 * type.valueOf(text) (wrappers, enums), else the value itself.
	 * 
	 * @return the converted value, or a RuntimeException describing why it
	 *         cannot be converted
	 */
	public static final Object getParamValueBaseOnType(Class type, Object value) {
		// int.class.isInstance is false for every value, so a primitive type is swapped for its
		// wrapper before the check and the conversions.
		Class target = type.isPrimitive() ? getObjectClassType(type.getName()) : type;
		if (value == null || target.isInstance(value))
			return value;

		try {
			if (target == String.class)
				return value.toString();
			// Takes the first character; empty text makes charAt throw, which comes back below as
			// the conversion error.
			if (target == Character.class)
				return Character.valueOf(value.toString().charAt(0));
			// Only these six targets are narrowed or widened here. Any other target, such as
			// Boolean or BigDecimal, falls through to valueOf with the number's text, so 1
			// converted to Boolean gives false.
			if (value instanceof Number) {
				if (target == Integer.class) return NumberUtil.convertInt(value);
				if (target == Long.class) return NumberUtil.convertLong(value);
				if (target == Short.class) return NumberUtil.convertShort(value);
				if (target == Byte.class) return NumberUtil.convertByte(value);
				if (target == Float.class) return NumberUtil.convertFloat(value);
				if (target == Double.class) return NumberUtil.convertDouble(value);
			}
			// Looks up a static valueOf(String), which wrapper and enum types have. The text is
			// trimmed first, so " 12 " converted to Integer gives 12.
			return target.getMethod("valueOf", String.class).invoke(null, value.toString().trim());
		} catch (NoSuchMethodException e) {
			// no text form for the type (e.g. the erased value type of a map field): kept as it is
			return value;
		} catch (Throwable thw) {
			// The reflective call wraps the parse failure, so its cause, such as a
			// NumberFormatException, is kept instead of the wrapper.
			return new IllegalArgumentException(ResourceContext.getBundledMessage(
					"convert.type.error", target.getName(), String.valueOf(value)),
					(thw instanceof InvocationTargetException) ? thw.getCause() : thw);
		}
	}

	/**
	 * @return primitive class of the name ("int" -> int.class), else null
	 */
	public static final Class getPrimitiveClass(String name) {
		return PrimitiveObjectTypes.PRIMITIVE_MAP.get(name);
	}

	/**
	 * @return class of the name: a primitive type name or a class name
	 */
	public static final Class getPrimitiveClassType(String name) {
		return DigestClassLoader.loadSharedClass(name);
	}

	/**
	 * @return wrapper class of the primitive type name ("int" ->
	 *         Integer.class)
	 */
	public static final Class getObjectClassType(String name) {
		Class type = getPrimitiveClass(name);
		int idx = ArrayUtilities.findArrayIndex(PrimitiveObjectTypes.ARRAY_PRIMITIVE_TYPES, type);
		// Relies on the array layout: a primitive at index i has its wrapper at i + 8. A class
		// found outside the first eight slots is returned as looked up.
		return (idx >= 0 && idx < PRIMITIVE_COUNT)
				? PrimitiveObjectTypes.ARRAY_PRIMITIVE_TYPES[idx + PRIMITIVE_COUNT] : type;
	}

	/**
	 * @return the boolean value of a Boolean, else of its trimmed text
	 */
	public static final boolean getBoolean(Object obj) {
		return (obj instanceof Boolean) ? ((Boolean) obj).booleanValue()
				: Boolean.parseBoolean(StringUtils.trim(obj));
	}

	public static final int getInteger(Object obj) {
		return NumberUtil.convertInt(obj);
	}

	/**
	 * Null-safe equality.
	 */
	public static final boolean compareObject(Object obj1, Object obj2) {
		return (obj1 == null) ? (obj2 == null) : obj1.equals(obj2);
	}

	/**
	 * @return index of the very object (identity) in the list, -1 if absent
	 */
	public static final int getObjectIndex(List list, Object obj) {
		for (int i = 0, length = list.size(); i < length; i++) {
			// Compares with ==, so an equal but distinct object is not found.
			if (list.get(i) == obj)
				return i;
		}
		return -1;
	}

	/**
	 * @return the array as an Object array (primitive elements boxed)
	 */
	public static final Object[] extractArray(Object array) {
		if (array instanceof Object[])
			return (Object[]) array;

		Object[] values = new Object[Array.getLength(array)];
		for (int i = 0; i < values.length; i++)
			values[i] = Array.get(array, i);
		return values;
	}
}
