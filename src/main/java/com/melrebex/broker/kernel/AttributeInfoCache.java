/*
 * Builds, for one class, the table of members exported as kernel service attributes, keyed by
 * member name. Fields marked ExportServiceAttribute are read first, then no-argument methods
 * marked ExportServiceAttrMethod. Each becomes a KernelServiceAttributeReference holding the
 * member's name, type name, bundled display name and description, read-only flag and the
 * reflective member itself. make supplies the container's value for a class key.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.annotation.ExportServiceAttrMethod;
import com.melrebex.broker.annotation.ExportServiceAttribute;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.HashedObjectContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

final class AttributeInfoCache extends HashedObjectContainer<Class, ArrayMap<String, KernelServiceAttributeReference>> {

    @Override
    protected final ArrayMap<String, KernelServiceAttributeReference> make(Class key) {
        final ArrayMap<String, KernelServiceAttributeReference> methods = new ArrayMap<String, KernelServiceAttributeReference>();
        List<Field> list = null;
        try {
            // Lists are borrowed from ResourceContext and handed back in finally, so they are
            // returned even when reflection fails.
            list = ResourceContext.getList();
            ReflectUtil.extractAnnotationMemberFields(key, ExportServiceAttribute.class, list);
            final int length = list.size();
            for (int i = 0; i < length; i++) {
                final Field field = list.get(i);
                // setAccessible lets the stored Field be read later even when it is private.
                field.setAccessible(true);
                final KernelServiceAttributeReference ref = makeFieldReference(field);
                if (ref != null) {
                    // Entries are keyed by the member's simple name, the KEY_FIELD_NAME set in
                    // makeFieldReference; method entries are put into the same map after the
                    // fields.
                    methods.put(ref.getStringAttribute("KEY_FIELD_NAME"), ref);
                }
            }
        } finally {
            ResourceContext.recycleList(list);
        }
        List<Method> methodList = null;
        try {
            methodList = ResourceContext.getList();
            ReflectUtil.extractAnnotationMemberMethod(key, ExportServiceAttrMethod.class, methodList);
            final int length = methodList.size();
            for (int i = 0; i < length; i++) {
                final Method method = methodList.get(i);
                final Class[] params = method.getParameterTypes();
                // A method with parameters is logged and skipped, since it cannot be called
                // without arguments; for example, foo(int) produces an error log and no attribute.
                if (params != null && params.length > 0) {
                    CommonLogGW.error(ResourceContext.getBundledMessage("export.service.attribute.method.is.invalid", method.toString()));
                    continue;
                }
                method.setAccessible(true);
                final KernelServiceAttributeReference ref = makeFieldReference(method);
                if (ref != null) {
                    methods.put(ref.getStringAttribute("KEY_FIELD_NAME"), ref);
                }
            }
        } finally {
            ResourceContext.recycleList(methodList);
        }
        return methods;
    }

    /**
     * Method references are always marked read-only, and KEY_FIELD_TYPE holds the method's return
     * type.
     */
    final static KernelServiceAttributeReference makeFieldReference(final Method method) {
        final KernelServiceAttributeReference ref = new KernelServiceAttributeReference();
        final ExportServiceAttrMethod anno = method.getAnnotation(ExportServiceAttrMethod.class);
        // Returns null with a warning when the annotation is absent; make skips null results.
        if (anno == null) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("missing.method.attr.annotation", String.valueOf(method)));
            return null;
        }
        ref.setAttribute("KEY_FIELD_NAME", method.getName());
        ref.setAttribute("KEY_FIELD_TYPE", method.getReturnType().getName());
        ref.setAttribute("KEY_NAME", ResourceContext.getBundledMessage(anno.name()));
        ref.setAttribute("KEY_DESC", ResourceContext.getBundledMessage(anno.desc()));
        ref.setAttribute("KEY_READ_ONLY", true);
        ref.setAttribute("KEY_FIELD_INSTANCE", method);

        return ref;
    }

    final static KernelServiceAttributeReference makeFieldReference(Field field) {
        final KernelServiceAttributeReference ref = new KernelServiceAttributeReference();
        final ExportServiceAttribute anno = field.getAnnotation(ExportServiceAttribute.class);
        if (anno == null) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("missing.field.attr.annotation", String.valueOf(field)));
            return null;
        }
        ref.setAttribute("KEY_FIELD_NAME", field.getName());
        ref.setAttribute("KEY_FIELD_TYPE", field.getType().getName());
        ref.setAttribute("KEY_NAME", ResourceContext.getBundledMessage(anno.name()));
        ref.setAttribute("KEY_DESC", ResourceContext.getBundledMessage(anno.desc()));
        // Unlike methods, a field's writability comes from the annotation's readOnly value.
        ref.setAttribute("KEY_READ_ONLY", anno.readOnly());
        ref.setAttribute("KEY_FIELD_INSTANCE", field);
        return ref;
    }

}
