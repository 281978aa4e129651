package com.melrebex.broker.lang;

import com.melrebex.broker.logging.CommonLogGW;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * ClassLoader 처리를 위한 wrapper 개념의 구현
 * war / srclib 타입에 대한 multi-classloader 의 통합 처리를 위함
 * static instance 를 통해 간단하게 사용하도록 한다.
 */

public final class CombinedClassLoader extends ClassLoader{

	/**
	 * Its parent is the loader that loaded this class. That parent is used when no registered
	 * loader succeeds.
	 */
	private static final CombinedClassLoader sharedClassLoader = new CombinedClassLoader();

	final ArrayList<ClassLoader> loaders;

	/**
	 * 공유 class loader 를 반환한다.
	 * @return
	 */
	public static ClassLoader getSharedclassloader(){
		return sharedClassLoader;
	}

	/**
	 * static class loader 에 대한 등록 처리
	 *
	 * @param loader
	 */
	public static final void registGlobalLoader(ClassLoader loader){
		// Loaders are searched in registration order. Registering the same loader twice has no
		// effect.
		sharedClassLoader.merge(loader);
	}

	/**
	 * static class loader 에 대한 해제 처리
	 *
	 * @param loader
	 */
	public static final void removeGlobalLoader(ClassLoader loader){
		sharedClassLoader.reject(loader);
	}

	/**
	 * loading class from mergedLoader
	 *
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 */
	public static final Class loadSharedClass(String className) throws ClassNotFoundException{
		return loadSharedClass(className, false);
	}

	public static final Class loadSharedClass(String className, boolean initialize) throws ClassNotFoundException{
		// The default initialize flag is false, so static initializers run only when the class is
		// first used.
		return Class.forName(className, initialize, sharedClassLoader);
	}

	/**
	 * get the stream for class
	 *
	 * @param clazz
	 * @param path
	 * @return
	 */
	public static final InputStream getResourceAsStream(Class clazz, String path) {
		// With no class given, the lookup goes through the shared loader's registered loaders
		// first, then its parent.
		if(clazz != null){
			return clazz.getResourceAsStream(path);
		}else{
			ClassLoader loader = sharedClassLoader;
			return getResourceFromLoader((loader == null ? Constant.class.getClassLoader() : loader), path);
		}
	}

	/**
	 * private getStream
	 *
	 * @param loader
	 * @param path
	 * @return
	 */
	public static final InputStream getResourceFromLoader(ClassLoader loader, String path){
		if(loader == null){
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("loader.must.be.not.null", path));
			return null;
		}
		try{
			// Any failure of the loader is logged and reported, and null is returned if the report
			// returns.
			return loader.getResourceAsStream(path);
		}catch(Throwable thw){
			CommonLogGW.warn(ResourceContext.getBundledMessage("classloader.load.class.fail", new String[]{loader.getClass().getName(), loader.toString(), path}));
			ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("CommonLogGW.lookup.fail", new String[]{path, loader.getClass().getName()}), thw);
			return null;
		}
	}

	/**
	 * 위임 모델에 대한 정의
	 * 부모-자식 고려안함.
	 */
	final HashMap<String, Class> map = new HashMap<String, Class>();

	/**
	 * load 실패한 class 에 대한 에러 보관
	 */
	final HashMap<String, ClassNotFoundException> errors = new HashMap<String, ClassNotFoundException>();

	public CombinedClassLoader() {
		this(CombinedClassLoader.class.getClassLoader());
	}

	/**
	 *
	 * @param parent
	 */
	public CombinedClassLoader(ClassLoader parent){
		super(parent);
		/**
		 * 차후 merge 처리를 통해 loader 를 등록한다.
		 */
		loaders = new ArrayList<ClassLoader>();
	}

	/**
	 * load / shared loader 에 대한 등록을 수행한다.
	 *
	 * @param loader
	 */
	public final synchronized void merge(ClassLoader loader){
		// List.contains compares with equals, so a duplicate is skipped and the order of first
		// registration is kept.
		if(loaders.contains(loader)){
			return;
		}
		loaders.add(loader);
	}

	/**
	 * loader 탈퇴 처리
	 *
	 * @param loader
	 */
	public final synchronized void reject(ClassLoader loader){
		loaders.remove(loader);
	}


	/**
	 * load 순위에 따라 등록된 loader 중에 처리가 가능한 loader 를 찾는다.
	 *
	 * @return
	 */
	public InputStream getResourceAsStream(String name){
		ArrayList<ClassLoader> list = loaders;
		ClassLoader loader;
		InputStream in;
		// A loader that throws or returns null is skipped, and the first stream found wins. The
		// parent, or the bootstrap lookup when there is no parent, is the last resort.
		for(int i = 0, len = list.size(); i < len; i++){
			loader = list.get(i);
			try{
				in = loader.getResourceAsStream(name);
				if(in == null){
					continue;
				}
				return in;
			}catch(Throwable thw){
				continue;
			}
		}
		/**
		 * 재 처리 기반 설정
		 */
		return (getParent() == null ? super.getResourceAsStream(name) : getParent().getResourceAsStream(name));
	}

	/**
	 * 등록된 loader 를 통한 class loading 처리
	 *
	 * @param name
	 * @return
	 */
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException{
		//기존의 로딩이 완료된 경우 바로 제공
		Class clazz = map.get(name);
		// Results are cached per name for the life of this loader. A success is returned from map;
		// a failure is rethrown as the same exception, even if a loader able to load it is merged
		// later.
		if(clazz != null){
			return clazz;
		}
		//이전에 load 실패한 에러임. 신속하게 동일 에러를 뿌림
		if(errors.containsKey(name)){
			throw errors.get(name);
		}
		/**
		 * 초기 로딩 처리
		 */
		try{
			clazz = _load(name);
			//loading success. save the result;
			map.put(name, clazz);
			return clazz;
		}catch(Throwable thw){
			// Anything other than ClassNotFoundException, such as a linkage error, is wrapped.
			// Callers then see one exception type, and errors holds only that type.
			ClassNotFoundException cnfe = (thw instanceof ClassNotFoundException ? (ClassNotFoundException)thw : new ClassNotFoundException(name + " find error", thw));
			/**
			 * loading 실패에 대해서만 error 보관. (재등록시 기리진.. 없어처리할거면 이거 해제->이렇게 안함. 항상 둘중 하나에 있어야 함)
			 */
			errors.put(name, cnfe);
			throw cnfe;
		}
	}

	/**
	 * load 순위에 따라 등록된 loader 중에 처리가 가능한 loader 를 찾는다.
	 *
	 * @return
	 */
	private final Class<?> _load(String name) throws ClassNotFoundException{
		ArrayList<ClassLoader> list = loaders;
		ClassLoader loader;
		for(int i = 0, len = list.size(); i < len; i++){
			loader = list.get(i);
			try{
				// Registered loaders are tried before the parent, reversing the usual parent-first
				// order. The first loader to succeed wins.
				return loader.loadClass(name);
			}catch(Throwable thw){
				continue;
			}
		}
		/**
		 * 재 처리 기반 설정
		 */
		return super.loadClass(name, true);
	}
}
