/*
 * Releases whatever an arbitrary object holds. _finalize dispatches on type: it closes streams,
 * sockets and JDBC objects, calls Destroyable.destroy, deletes files, and recurses into object
 * arrays, maps and lists, emptying maps and lists afterwards. For any other class it runs methods
 * found by the registered FinalizeMethodFinders and caches the result per class. The built-in
 * finder picks a public instance close. _destroy prefers destroy and otherwise falls back to
 * _finalize. Every failure is swallowed or handed to ExceptionGW.ignore, so callers never see an
 * exception from a single release.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.util.SequenceMap;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * This class is utility for memory releasing.
 * 
 */
public final class ObjectFinalizer {

	private static final boolean INNER_DEBUG = false;

	/**
	 * Finders run in the order added; a finder added after a class has been looked up has no
	 * effect on that class, because its result is already cached in methodContainer.
	 */
	private static final List<FinalizeMethodFinder> finalizeMethodFinder = new ArrayList<FinalizeMethodFinder>();

	static {
		finalizeMethodFinder.add(new FinalizeMethodFinder() {
			public final void lookup(Class clazz,
					List<Method> finalizeMethodList) {
				try {
					// getMethod also finds a public close inherited from a superclass.
					Method method = clazz.getMethod("close",
							Constant.NULL_CLASS);
					int modifier = method.getModifiers();
					// A static close is excluded because the control invokes methods on an
					// instance.
					if (Modifier.isPublic(modifier)
							&& Modifier.isStatic(modifier) == false)
						finalizeMethodList.add(method);
				} catch (NoSuchMethodException ignore) {
				} catch (Throwable thw) {
				}
			}
		});

	}

	public static final void addFinalizeMethodFinder(FinalizeMethodFinder finder) {
		finalizeMethodFinder.add(finder);
	}

	/**
	 * Elements go through _finalize one by one; the array itself is left unchanged.
	 * Array.getLength throws IllegalArgumentException for a non-array.
	 */
	public static final void closeArray(Object array) {
		int length = Array.getLength(array);

		Object obj;
		for (int i = 0; i < length; i++) {
			obj = Array.get(array, i);
			_finalize(obj);
		}
	}

	/**
	 * close an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to close
	 */
	public static final void _finalize(final Object obj) {
		// Order of the checks decides the action: an object that is both Closeable and Destroyable
		// is only closed, and a PermanentInstance is left alone even if it is Closeable.
		if (obj == null || obj instanceof PermanentInstance)
			return;
		else if (obj instanceof Closeable) {
			close((Closeable) obj);
		} else if (obj instanceof Destroyable) {
			destroy((Destroyable) obj);
		} else if (obj.getClass().isArray()) {
			// Primitive arrays hold no objects to release, e.g. a byte[] is skipped.
			if (obj.getClass().getComponentType().isPrimitive())
				return;
			closeArray(obj);
		} else if (obj instanceof File) {
			// This deletes the file from disk, not just a handle.
			finalize((File) obj);
		} else if (obj instanceof Socket) {
			close((Socket) obj);
		} else if (obj instanceof java.sql.Connection) {
			close((java.sql.Connection) obj);
		} else if (obj instanceof java.sql.Statement) {
			close((java.sql.Statement) obj);
		} else if (obj instanceof java.sql.ResultSet) {
			close((java.sql.ResultSet) obj);
		} else if (obj instanceof Map) {
			finalizeMap((Map) obj);
		} else {
			// A List is emptied here and then still goes through the per-class lookup below;
			// java.util lists get the no-op control.
			if (obj instanceof List) {
				finalizeList((List) obj);
			}
			Class clazz = obj.getClass();
			DestroyControl method = getDestroyMethod(clazz);
			if (method != null) {
				try {
					// Ignored so that a failing close method on one object cannot stop the release
					// of its container's other elements.
					method.destroy(obj);
				} catch (Throwable ignore) {
				}
			}
		}
	}

	/**
	 * Per-class release strategy cached in methodContainer.
	 */
	interface DestroyControl {
		void destroy(Object instance);
	}

	/**
	 * destroy an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to close
	 */
	public static final void _destroy(final Object obj) {
		// A PermanentInstance that is Destroyable or an object array still gets processed here,
		// since only the _finalize fallback checks PermanentInstance.
		if (obj == null) {
			return;
		} else if (obj instanceof Destroyable) {
			destroy((Destroyable) obj);
		} else if (obj.getClass().isArray()) {
			if (obj.getClass().getComponentType().isPrimitive())
				return;
			destroyArray(obj);
		} else {
			_finalize(obj);
		}
	}

	/**
	 * Cache from class to its control, read and written only while holding its own lock; classes
	 * with no release methods map to NULL_CONTROL, so each class is searched at most once.
	 */
	private static final HashMap<Class, DestroyControl> methodContainer = new HashMap<Class, DestroyControl>();

	/**
	 * Holds the methods found by the finders and calls each in that order with Constant.NULL_ARGS;
	 * a method that throws does not stop the ones after it.
	 */
	static final class ListBaseDestroyControl implements DestroyControl {
		final Method[] methodArray;

		ListBaseDestroyControl(ArrayList<Method> list) {
			methodArray = list.toArray(new Method[list.size()]);
		}

		public final void destroy(Object instance) {
			Method[] methods = methodArray;
			for (int i = 0, length = methods.length; i < length; i++) {
				try {
					methods[i].invoke(instance, Constant.NULL_ARGS);
				} catch (Throwable ignore) {
				}
			}
		}

	}

	/**
	 * Shared no-op control, used for java.* and javax.* classes and as the cached result when no
	 * method is found.
	 */
	private static final DestroyControl NULL_CONTROL = new DestroyControl() {
		public void destroy(Object instance) {
		}
	};

	private static final DestroyControl getDestroyMethod(Class clazz) {
		/*
		 * bootstrap loader는 close() 메소드를 검색하지 않도록 한다. 즉 참조하지 않도록 한다.
		 */
		if (clazz.getName().startsWith("java.")
				|| clazz.getName().startsWith("javax."))
			return NULL_CONTROL;

		DestroyControl control = null;
		// Finders run while the lock is held, so two threads asking for the same class cannot both
		// search it.
		synchronized (methodContainer) {
			control = methodContainer.get(clazz);
			if (control != null) {
				return control;
			}
			List<FinalizeMethodFinder> finderList = finalizeMethodFinder;
			int length = finderList.size();
			ArrayList<Method> methodList = new ArrayList<Method>();
			FinalizeMethodFinder finder;
			for (int i = 0; i < length; i++) {
				finder = finderList.get(i);
				finder.lookup(clazz, methodList);
			}

			// For example, a class with a public close() gets one control holding that method; a
			// class without one gets NULL_CONTROL.
			if (methodList.size() > 0) {
				control = new ListBaseDestroyControl(methodList);
				methodContainer.put(clazz, control);
				return control;
			} else {
				methodContainer.put(clazz, NULL_CONTROL);
				return NULL_CONTROL;
			}
		}
	}

	public static final void finalize(File file) {
		if (file == null)
			return;

		// The boolean result is ignored, so a failed delete, such as a non-empty directory, passes
		// silently.
		file.delete();
	}

	public static final void finalizeMap(Map<?, ?> map) {
		if (map == null)
			return;
		// A SequenceMap is walked by index using getKeyByIndex and getValueByIndex instead of its
		// entry set.
		if (map instanceof SequenceMap) {
			SequenceMap<Object, Object> seq = (SequenceMap<Object, Object>) map;
			int length = seq.size();
			Object key;
			Object value;
			for (int i = 0; i < length; i++) {
				key = seq.getKeyByIndex(i);
				value = seq.getValueByIndex(i);

				_finalize(key);
				_finalize(value);
			}
		} else {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				Object key = entry.getKey();
				Object value = entry.getValue();
				_finalize(key);
				_finalize(value);
			}
		}
		// Both keys and values have been finalized before the map is emptied.
		map.clear();
	}

	public static final void finalizeList(List<?> list) {
		if (list == null)
			return;

		for (Object elm : list) {
			_finalize(elm);
		}
		list.clear();
	}

	public static final void destroyList(List<?> list) {
		if (list == null)
			return;

		// Same as finalizeList, but each element goes through _destroy, so Destroyable elements
		// are destroyed rather than closed.
		for (Object elm : list) {
			_destroy(elm);
		}
		list.clear();
	}

	public static final void destroyArray(Object array) {
		int length = Array.getLength(array);

		Object obj;
		for (int i = 0; i < length; i++) {
			obj = Array.get(array, i);
			_destroy(obj);
		}
	}

	/**
	 * destroy an arbitrary object array.
	 * 
	 * @param obj
	 *            a instance that want to destroy
	 */
	public static final void destroy(Destroyable[] obj) {
		if (obj == null)
			return;
		for (int i = 0, length = obj.length; i < length; i++) {
			// Null elements are skipped by the single-object overload.
			destroy(obj[i]);
		}
	}

	/**
	 * destroy an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to destroy
	 */
	public static final void destroy(Destroyable obj) {
		if (obj == null)
			return;
		try {
			obj.destroy();
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "destroyable.instance.destroy.error");
		}
	}

	/**
	 * close an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to close
	 */
	public static final void close(Closeable obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "closeable.instance.close.error");
		}
	}

	/**
	 * close an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to close
	 */
	public static final void close(ZipFile obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "zipfile.instance.close.error");
		}
	}

	public static final void close(java.lang.Process obj) {
		if (obj == null)
			return;
		try {
			// Process.destroy terminates the child process.
			obj.destroy();
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "closeable.instance.close.error");
		}
	}

	/**
	 * close an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to close
	 */
	public static final void close(ServerSocket obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Throwable e) {
			ExceptionGW.ignore(e, "socket.instance.close.error");
		}
	}

	public static final void close(Socket socket) {
		if (socket == null)
			return;

		// An already closed socket is left as is, so no shutdown calls are tried on it.
		if (socket.isClosed())
			return;

		// Input shutdown, output shutdown and close each have their own try, so a failure in one
		// step does not skip the later ones.
		try {
			socket.shutdownInput();
		} catch (Throwable e) {
			ExceptionGW.ignore(e, "socket.instance.close.error");
		}
		try {
			socket.shutdownOutput();
		} catch (Throwable e) {
			ExceptionGW.ignore(e, "socket.instance.close.error");
		}
		try {
			socket.close();
		} catch (Throwable e) {
			ExceptionGW.ignore(e, "socket.instance.close.error");
		}
	}

	/**
	 * close an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to close
	 */
	public static final void close(Connection obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Exception e) {
			ExceptionGW.ignore(e, "connection.instance.close.error");
		}
	}

	/**
	 * close an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to close
	 */
	public static final void close(Statement obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Exception e) {
			ExceptionGW.ignore(e, "statement.instance.close.error");
		}
	}

	/**
	 * close an arbitrary object.
	 * 
	 * @param obj
	 *            a instance that want to close
	 */
	public static final void close(ResultSet obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Exception e) {
			ExceptionGW.ignore(e, "resultset.instance.close.error");
		}
	}

}
