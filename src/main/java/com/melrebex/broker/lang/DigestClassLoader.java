/*
 * Combines class loaders registered at runtime into one shared loader that the static helpers use
 * for class and resource lookup. Registered loaders are tried in registration order and the first
 * success wins; only when all of them fail does lookup fall back to the loader that loaded this
 * class. Resolved classes and failures are both cached per name inside loadClass, under the same
 * instance lock that merge and reject take.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.convertor.ValueFinderContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.Attributes;

/**
 * merged classloader.
 * <pre>
 * merge runtime multiple classloader.
 * </pre>
 *
 */
public final class DigestClassLoader extends ClassLoader {

    private static final DigestClassLoader sharedClassLoader = new DigestClassLoader();

    public static ClassLoader getClassloader() {
        return sharedClassLoader;
    }

    public static final void registGlobalLoader(ClassLoader loader) {
        sharedClassLoader.merge(loader);
    }

    public static final void removeGlobalLoader(ClassLoader loader) {
        sharedClassLoader.reject(loader);
    }

    /**
     * Points the ValueFinderContext at the shared loader so value conversion resolves classes
     * through the merged loaders.
     */
    public static final void load(Attributes attr) {
        ValueFinderContext.getContext().setClassLoader(sharedClassLoader);
    }

    public static final Class loadSharedClass(String className) {
        return loadSharedClass(className, false, true);
    }

    public static final Class loadSharedClass(String className, boolean initialize) {
        return loadSharedClass(className, initialize, true);
    }

    public static final Class loadSharedClass(String className, boolean initialize, boolean robust) {
        // Primitive names such as "int" are answered from PRIMITIVE_MAP, since Class.forName
        // cannot resolve them.
        Class clazz = PrimitiveObjectTypes.PRIMITIVE_MAP.get(className);
        if (clazz != null)
            return clazz;
        try {
            return Class.forName(className, initialize, sharedClassLoader);
        } catch(Throwable e) {
            // With the default ExceptionGW this report throws a FilteredException, so null is
            // returned only when robust is false or an installed gateway does not throw.
            if(robust) {
                ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("class.load.error", className) ,e );
            }
        }
        return null;
    }

    public static final InputStream getResourceAsStream(Class clazz, String path) {
        // A given class resolves path relative to itself; without one, the shared loader is
        // searched.
        if(clazz != null)
            return clazz.getResourceAsStream(path);

        ClassLoader loader = sharedClassLoader;
        if(loader == null)
            loader = Constant.class.getClassLoader();

        return getResourceFromLoader(loader, path);
    }

    public static final InputStream getResourceFromLoader(ClassLoader loader, String path) {
        if(loader == null) {
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("loader.must.be.not.null", path));
            return null;
        }

        try {
            return loader.getResourceAsStream(path);
        } catch(Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("CommonLogGW.lookup.fail", path, loader.getClass().getName() ),thw);
            return null;
        }
    }



    /**
     * Loaders in lookup order, kept free of duplicates by merge.
     */
    final ArrayList<ClassLoader> loaders;
    final HashMap<String, Class> map = new HashMap<String, Class>();
    final HashMap<String, ClassNotFoundException> errors = new HashMap<String, ClassNotFoundException>();

    private DigestClassLoader() {
        // The parent is the loader of this class, which serves as the final fallback for classes
        // and resources.
        super(DigestClassLoader.class.getClassLoader());
        loaders = new ArrayList<ClassLoader>();
    }

    public final synchronized void merge(ClassLoader loader) {
        /* -uniq- */
        if(loaders.contains(loader))
            return;

        loaders.add(loader);
    }

    public final synchronized void reject(ClassLoader loader) {
        loaders.remove(loader);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        ArrayList<ClassLoader> list = loaders;

        for(int i=0,length=list.size();i<length;i++) {
            ClassLoader loader = list.get(i);

            // Exceptions from a loader are swallowed and a null stream skipped, so the next loader
            // is tried; when none has the resource, the parent is asked, or the system lookup if
            // there is no parent.
            try {
                InputStream in = loader.getResourceAsStream(name);
                if(in == null)
                    continue;
                return in;
            } catch(Throwable e) {}
        }

        return this.getParent() == null ? super.getResourceAsStream(name) : this.getParent().getResourceAsStream(name);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class clazz = map.get(name);

        if(clazz != null)
            return clazz;

        // A failure is remembered and rethrown for the same name without retrying, even after more
        // loaders are merged.
        if(errors.containsKey(name))
            throw errors.get(name);

        try {
            clazz = _load(name);
            map.put(name, clazz);
            return clazz;

        } catch (Throwable thw) {
            // Other throwables, such as linkage errors, are wrapped so callers always see a
            // ClassNotFoundException.
            ClassNotFoundException cnfe = thw instanceof ClassNotFoundException ? (ClassNotFoundException)thw : new ClassNotFoundException(String.valueOf(name).concat(" find error"), thw);
            errors.put(name, cnfe);
            throw cnfe;
        }
    }

    private final Class<?> _load(String name) throws ClassNotFoundException{

        ArrayList<ClassLoader> list = loaders;

        for(int i=0,length=list.size();i<length;i++) {
            ClassLoader loader = list.get(i);

            try {
                final Class clazz = loader.loadClass(name);
                return clazz;
            } catch(Throwable e) {
                continue;
            }
        }

        // super.loadClass delegates to the parent loader given in the constructor and then to this
        // loader's own findClass.
        return super.loadClass(name, true);
    }



}
