/*
 * Abstract per-class metadata for attribute models, plus three shared caches. The caches hold the
 * annotated attribute fields of each class, the ModelHandler found for a class name with "Handler"
 * appended, and a ModelAttrEntry built for each attribute field. The abstract methods cover
 * lifecycle and change callbacks, key lookups, instance creation and update checks.
 * ModelConstraintUtil.isEqual relies on isAttributeKey and getAttrEntry to reach each attribute's
 * annotation.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.HashedObjectContainer;
import com.melrebex.broker.util.ServiceContextContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public abstract class ModelInfoEntry {

    static final Class STRING_CLASS = String.class;

    /**
     * Collects the members of a class annotated with AttributeField. Each one that is not a public
     * static final String is reported through a fatal log entry naming the field.
     * ModelAttrEntryImpl reads the values with get(null), which needs them to be static.
     */
    protected static final HashedObjectContainer<Class, Field[]> attrFieldsContainer = new HashedObjectContainer<Class, Field[]>() {

        @Override
        protected Field[] make(Class key) {
            ArrayList<Field> list = new ArrayList<Field>();
            ReflectUtil.extractAnnotationMemberFields(key, AttributeField.class, list);

            int modifier;
            for (Field field : list) {
                modifier = field.getModifiers();

                // attribute fields must be public static final String constants
                if (
                    STRING_CLASS.equals(field.getType()) &&
                    Modifier.isPublic(modifier) && Modifier.isStatic(modifier) && Modifier.isFinal(modifier)
                ) { continue; }

                CommonLogGW.fatal(ResourceContext.getBundledMessage("invalid.model.interface", field.toString()));
            }

            return list.toArray(new Field[list.size()]);
        }
    };


    protected static final ServiceContextContainer<ModelHandler> modelHandlerContainer = new ServiceContextContainer<ModelHandler>() {
        // A target name such as "Order" is looked up as "OrderHandler".
        protected final String convertTargetName(String obj) { return obj.concat("Handler"); }
        protected final Class<ModelHandler> getTypeClass() { return ModelHandler.class; }
    };

    public static final ModelHandler lookupModelHandler(Class clazz) { return modelHandlerContainer.getInstance(clazz); }




    public abstract void activate(AttributeModel model);
    public abstract void deactivate(AttributeModel model);
    public abstract void modelDestroy(AttributeModel model);
    public abstract void modelCreate(AttributeModel model);
    public abstract void modelValdate(AttributeModel model) throws Throwable;
    public abstract void modelInspect(AttributeModel model);
    public abstract void syncAttributeRelation(AttributeModel model);
    public abstract Object getDefaultAttribute(AttributeModel model, String key);
    public abstract void valueChanged(AttributeModel model, String key, int type, Object targetValue, Object targetOption, Object addValue, Object addOption);

    public abstract String getAttributeKey(String key);
    public abstract Class[] getInterfaces();

    public abstract ModelAttrEntry getAttrEntry(String key);

    public abstract boolean isSerializeKey(String key);
    public abstract boolean isAttributeKey(String key);

    public abstract AttributeModel getInstance() throws Exception;

    public abstract Object checkUpdate(AttributeModel model, String key, Object value);
    public abstract String toString(AttributeModel model);

    public abstract ModelAttrEntry[] getAttrs();
    public abstract int getLength();


    /**
     * Builds one ModelAttrEntryImpl per field. A failure in its checks is passed, with the field's
     * name, to filterThrowable, and null is returned if that call returns.
     */
    protected static final HashedObjectContainer<Field, ModelAttrEntry> attrEntryContainer = new HashedObjectContainer<Field, ModelAttrEntry>() {
        protected ModelAttrEntry make(Field field) {
            try { return new ModelAttrEntryImpl(field); }
            catch (Throwable thw) {
                ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("model.attribute.create.error", field.toString()), thw);
            }
            return null;
        }
    };
}
