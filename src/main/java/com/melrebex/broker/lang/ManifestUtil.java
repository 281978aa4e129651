/*
 * Runs start-up hooks named in a JAR manifest. Each per-entry section whose name reads as a dotted
 * class name is loaded through the given ClassFinder. Every public static void method of that
 * class that takes one Attributes is then called with that section's attributes. Each call's
 * success or failure goes to the listener; when none is given, a default that prints is used. A
 * section whose class cannot be loaded is printed and skipped, so later sections still run.
 */
package com.melrebex.broker.lang;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class ManifestUtil {

	/**
	 * load and invoke initialize class that have certified method name.
	 * 
	 * @param mf
	 *            the manifest that have application description.
	 * @param loader
	 *            the target application's class loader
	 * @param customListener
	 *            the invoke method result listener(this value can be a null)
	 */
	public static final void loadInitializeClasses(Manifest mf,
			ClassFinder loader, ManifestInitializeListener customListener) {

		// Passing null is allowed and selects the printing default.
		ManifestInitializeListener listener = (customListener == null) ? DEFAULT_LISTENER
				: customListener;

		Map<String, Attributes> entries = mf.getEntries();

		for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
			String name = entry.getKey();
			Attributes attr = entry.getValue();

			// Names holding characters such as '/' or '$' are skipped, so "com.foo.Init" is loaded
			// but "com/foo/Init.class" is not.
			if (isValidInitializeName(name) == false)
				continue;

			try {
				Class clazz = loader.loadClass(name);

				ClassLoader localLoader = clazz.getClassLoader();
				// Only methods declared by this class itself are checked; static hooks inherited
				// from a superclass are not run.
				Method[] methods = clazz.getDeclaredMethods();
				Method method;
				int modifier;
				Class<?> returnClass;
				Class[] argClasses;
				for (int i = 0, length = methods.length; i < length; i++) {
					method = methods[i];
					modifier = method.getModifiers();
					returnClass = method.getReturnType();
					argClasses = method.getParameterTypes();
					if (Modifier.isPublic(modifier)
							&& Modifier.isStatic(modifier)
							&& returnClass.equals(void.class)
							&& argClasses != null && argClasses.length == 1
							&& argClasses[0] == Attributes.class) {
						try {
							// The receiver is null because only static methods pass the filter
							// above.
							method.invoke(null, attr);
							// This runs inside the same try, so if the success callback throws,
							// the failure callback is also called for the same method.
							listener.invoke(mf, localLoader, name, attr, method);
						} catch (Throwable thw) {
							// When the hook itself throws, thw is the reflection
							// InvocationTargetException wrapping that exception.
							listener.invoke(mf, localLoader, name, attr,
									method, thw);
						}
					}
				}
			} catch (Throwable e) {
				// Load or lookup failures end only this entry; the loop goes on with the next
				// section.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accepts only ASCII letters, digits, '.' and '_'; null is rejected, while an empty string
	 * passes because the loop never runs.
	 */
	private static final boolean isValidInitializeName(String source) {
		if (source == null)
			return false;
		int length = source.length();
		char elm;
		for (int i = 0; i < length; i++) {
			elm = source.charAt(i);
			if (elm != '.' && elm != '_' && (elm < UPPER_A || elm > UPPER_Z)
					&& (elm < LOWER_A || elm > LOWER_Z)
					&& (elm < NUMBER_0 || elm > NUMBER_9))
				return false;
		}
		return true;
	}

	private static final char UPPER_A = 'A';
	private static final char UPPER_Z = 'Z';
	private static final char LOWER_A = 'a';
	private static final char LOWER_Z = 'z';
	private static final char NUMBER_0 = '0';
	private static final char NUMBER_9 = '9';

	private static final ManifestInitializeListener DEFAULT_LISTENER = new ManifestInitializeListener() {
	};

	/**
	 * No method is abstract, so a subclass overrides only the callbacks it needs.
	 */
	public static abstract class ManifestInitializeListener {
		public void invoke(Manifest mf, ClassLoader loader, String name,
				Attributes attr, Method method) {
			System.out.println(new StringBuilder("invoke:").append(name)
					.append(" from ").append(loader.toString()));
		}

		public void invoke(Manifest mf, ClassLoader loader, String name,
				Attributes attr, Method method, Throwable thw) {
			System.out.println(new StringBuilder("invoke:").append(name)
					.append(" from ").append(loader.toString()));
			thw.printStackTrace();
		}
	}
}
