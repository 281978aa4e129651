/*
 * Looks classes up by name; ClassLoaderFinder does this by delegating to the ClassLoader it was
 * given.
 */
package com.melrebex.broker.lang;

/**
 * 클래스 로딩을 위한 finder
 */
public interface ClassFinder {
	public abstract Class<?> loadClass(final String name) throws ClassNotFoundException;

	/**
	 * build-in 형태의 loader
	 */
	public final static class ClassLoaderFinder implements ClassFinder{

		final ClassLoader loader;

		public ClassLoaderFinder(ClassLoader loader) {
			this.loader = loader;
		}

		public Class<?> loadClass(final String name) throws ClassNotFoundException {
			// ClassNotFoundException from the loader passes straight to the caller.
			return loader.loadClass(name);
		}
	}
}
