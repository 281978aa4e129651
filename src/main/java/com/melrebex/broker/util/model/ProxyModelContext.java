/*
 * Keeps one shared registry, reached through getContext, that turns model interfaces into dynamic
 * proxies and caches the reflection data those proxies need. createInstance checks the interface,
 * takes its ModelEntry from the inherited container's getInstance, for which make builds entries,
 * then creates a java.lang.reflect.Proxy backed by a DefaultInvocationHandler and calls create on
 * it. Three more keyed containers serve, per class or field, the handler named by the ProxyHandler
 * annotation, the filtered list of ProxyAttribute fields and each field's AttributeEntry. Each
 * builds its value in its own make when getInstance asks for a key.
 */
package com.melrebex.broker.util.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.HashedObjectContainer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public final class ProxyModelContext extends HashedObjectContainer<Class, ModelEntry> implements PackageConstant {

    private static final ProxyModelContext context = new ProxyModelContext();

    public static final ProxyModelContext getContext() {
        return context;
    }

    /**
     * Proxy.getInvocationHandler itself throws IllegalArgumentException when the argument is not a
     * proxy instance. A proxy whose handler is of another class gets a RuntimeException with the
     * bundled invalid.handler.type message naming that class.
     */
    static final DefaultInvocationHandler getInvocationHandler(final Object proxy) {
        final InvocationHandler o = Proxy.getInvocationHandler(proxy);
        if (o instanceof DefaultInvocationHandler) {
            return (DefaultInvocationHandler) o;
        }
        throw new RuntimeException(ResourceContext.getBundledMessage("invalid.handler.type", o.getClass().getName()));
    }

    private ProxyModelContext() {
        super();
    }

    public final <T extends ProxyModel> T createInstance(final Class<T> model) {
        // A non-null reason from getInvalidReason is thrown as it is, so for a rejected class no
        // entry is looked up and no proxy is made.
        final RuntimeException rte = getInvalidReason(model);
        if (rte != null) {
            throw rte;
        }

        final ModelEntry entry = getInstance(model);
        return createInstance(model, entry);
    }

    @SuppressWarnings("unchecked")
    public final <T extends ProxyModel> T createInstance(final Class<T> model, final ModelEntry entry) {
        // The proxy implements only the entry's interface and is defined in the class loader of
        // ProxyModelHandler. create runs through the new handler before the proxy is returned.
        final T value = (T) Proxy.newProxyInstance(ProxyModelHandler.class.getClassLoader(), new Class<?>[] {entry.getInterface()},
                new DefaultInvocationHandler(entry));
        value.create();
        return value;
    }

    @Override
    protected final ModelEntry make(final Class model) throws Throwable {
        // Only interfaces are accepted, because Proxy can implement nothing else; a concrete class
        // yields InvalidProxyClassException.
        if (model.isInterface()) {
            return new ModelEntry(model);
        }
        throw new InvalidProxyClassException(ResourceContext.getBundledMessage("invalid.proxy.interface", model.getName()));
    }

    /**
     * 
     * 指定クラスに登録されたProxyModelHandlerを取得する<br>
     * メソッドを宣言するinterfaceにはProxyHandlerのアノテーションを記述する必要が有る
     *
     * @param target
     * @return
     */

    public final ProxyModelHandler lookupProxyModelHandler(final Class target) {
        return handlerContainer.getInstance(target);
    }

    private final HashedObjectContainer<Class, ProxyModelHandler> handlerContainer = new HashedObjectContainer<Class, ProxyModelHandler>() {

        @Override
        protected ProxyModelHandler make(final Class k) throws Throwable {
            final ProxyHandler ann = ReflectUtil.extractTypeAnnotation(k, ProxyHandler.class, null);
            // Without the annotation, an interface that declares methods of its own is rejected
            // with InvalidProxyClassException, while one that declares none maps to null.
            if (ann == null) {
                final Method[] ms = k.getDeclaredMethods();
                if (ms != null && ms.length > 0) {
                    throw new InvalidProxyClassException(ResourceContext.getBundledMessage("method.declare.interface.must.have.handler.annotation",
                            k.getName()));
                }
                return null;
            }

            final Class<? extends ProxyModelHandler> h = ann.handler();
            // The handler class is instantiated reflectively through its no-argument constructor
            // and is told which interface it serves before it is returned.
            final ProxyModelHandler r = h.newInstance();
            r.setType(k);
            return r;
        }
    };

    /**
     * 
     * 指定のinterfaceが持つfieldリストを返却する. public static finalなString以外のfieldは許可されない
     *
     * @param model
     * @return
     */
    public final Field[] lookupProxyFieldList(final Class model) {
        return attrFieldsContainer.getInstance(model);
    }

    private final HashedObjectContainer<Class, Field[]> attrFieldsContainer = new HashedObjectContainer<Class, Field[]>() {

        @Override
        protected Field[] make(final Class model) {
            final ArrayList<Field> tmp = new ArrayList<Field>();
            ReflectUtil.extractAnnotationMemberFields(model, ProxyAttribute.class, tmp);
            final Field[] fs = tmp.toArray(new Field[tmp.size()]);
            tmp.clear();

            // Only public static final String fields are kept. Any other annotated field is logged
            // as fatal and dropped, so a public static int field marked ProxyAttribute is simply
            // absent from the result instead of failing the lookup.
            for (final Field f : fs) {
                final int mask = f.getModifiers();
                if (!String.class.equals(f.getType()) || !Modifier.isPublic(mask) || !Modifier.isStatic(mask) || !Modifier.isFinal(mask)) {
                    CommonLogGW.fatal(ResourceContext.getBundledMessage("invalid.model.interface", f.toString()));
                    continue;
                }
                tmp.add(f);
            }
            return tmp.toArray(new Field[tmp.size()]);
        }
    };

    /**
     * 
     * 指定のfieldに対するAttributeEntryを返却する
     *
     * @param f
     * @return
     */
    public final AttributeEntry lookupProxyAttributeEntry(final Field f) {
        return attrEntryContainer.getInstance(f);
    }

    private final HashedObjectContainer<Field, AttributeEntry> attrEntryContainer = new HashedObjectContainer<Field, AttributeEntry>() {

        @Override
        protected AttributeEntry make(final Field f) {
            // A failing AttributeEntry constructor is passed to ExceptionGW.filterThrowable with
            // the field in the message; if that call returns, the field maps to null.
            try {
                return new AttributeEntry(f);
            }
            catch (final Throwable thw) {
                ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("model.attribute.create.error", f.toString()), thw);
            }
            return null;
        }
    };

}
