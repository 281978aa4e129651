/*
 * Maps one field of a class to and from XML, choosing how from the field's declared type when the
 * entry is built. A List or Map field must be final and is filled in place, so copy and initialize
 * clear and refill the container the instance already holds. Any other type is read and written
 * directly. A field declared as Void stands for the field named fieldName, looked up from the
 * superclass of the declaring class, which is then used instead. generate writes the value into a
 * DOM element, initialize reads it back from one, and copy moves it between two instances, each
 * switching on the kind fixed in the constructor.
 */
package com.melrebex.broker.common.digest.xml.relation;

import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.TypeConvertUtil;
import com.melrebex.broker.util.convertor.ValueFinderContext;
import com.melrebex.broker.util.xml.XMLUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class RelationFieldEntryDepend extends RelationFieldEntry {
    /**
     * Kind codes chosen by init are list 1, hash 2, object 3 and related 4; each is derived from
     * the one before, so the values stay distinct and consecutive.
     */
    private static final byte TYPE_LIST = 1;
    private static final byte TYPE_HASH = TYPE_LIST + 1;
    private static final byte TYPE_OBJECT = TYPE_HASH + 1;
    private static final byte TYPE_RELATED = TYPE_OBJECT + 1;
    
    /**
     * Kind of this entry, fixed once in the constructor; copy, generate and initialize all switch
     * on it.
     */
    private final byte type;
    
    /**
     * @param struct
     * @param field
     * @param entryType
     * @param fieldType
     * @param skipOnCopy
     * @param nullable
     * @param cloneOnCopy
     * @param elementName
     * @param keyClass
     * @param valueClass
     */
    protected RelationFieldEntryDepend(RelationFieldStruct struct, Field field,
            byte entryType,
            short fieldType, boolean skipOnCopy, boolean nullable, boolean cloneOnCopy, String elementName,
            Class keyClass, Class valueClass) {
        super(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClass, valueClass);
        // init runs after super(...) and after the relatedField initializer, so the relatedField
        // it assigns for Void fields is not reset to null afterwards.
        type = init(field);
    }

    /**
     * @param field
     */
    private final byte init(Field field) {
        // Classifies the field by declared type, checked in the order List, Map, Void, and the
        // first match wins; anything else is a plain object. Static fields are reported as errors,
        // since every access below goes through an instance.
        int mod = field.getModifiers();
        
        if(Modifier.isStatic(mod)) {
            ExceptionGW.filterMessage("target field cannot be static");
        }
        
        Class<?> clazz = field.getType();
        // List and Map fields must be final because copy and initialize never assign them; they
        // only clear and refill the container the instance already holds.
        if(List.class.isAssignableFrom(clazz)) {
            if(!Modifier.isFinal(mod)) {
                ExceptionGW.filterMessage("list type field must be final");
            }
            
            return TYPE_LIST;
        }
        
        if(Map.class.isAssignableFrom(clazz)) {
            if(!Modifier.isFinal(mod)) {
                ExceptionGW.filterMessage("map type field must be final");
            }
            
            return TYPE_HASH;
        }
        
        // A Void field is only a marker: the real value lives in the field with this entry's name,
        // searched from the superclass of the declaring class, and it is made accessible so get
        // and set work on non-public fields.
        if(Void.class.isAssignableFrom(clazz)) {
            relatedField = ReflectUtil.getFieldFromClass(field.getDeclaringClass().getSuperclass(), fieldName);
            if(relatedField == null) {
                ExceptionGW.filterMessage("target field cannot be find in super classes");
            }
            relatedField.setAccessible(true);
            return TYPE_RELATED;
        }
        
        return TYPE_OBJECT;
    }
    
    /**
     * Set only for TYPE_RELATED; this initializer runs before the constructor body calls init, so
     * the assignment made in init sticks.
     */
    private Field relatedField = null;
    
    @Override
    protected void copy(Object fromObject, Object toObject) throws Throwable {
        switch (type) {
        // Related and plain fields are assigned, using DigestUtil.clone when cloneOnCopy is set.
        // List and map fields instead keep the target's own container and receive the source's
        // elements, which are shared and never cloned.
        case TYPE_RELATED:
            Object from = relatedField.get(fromObject);
            relatedField.set(toObject, this.cloneOnCopy ? DigestUtil.clone(from) : from);
            break;
        case TYPE_LIST:
            List fromList = (List)field.get(fromObject);
            List toList = (List)field.get(toObject);
            toList.clear();
            toList.addAll(fromList);
            break;
        case TYPE_HASH:
            Map fromMap = (Map)field.get(fromObject);
            Map toMap = (Map)field.get(toObject);
            toMap.clear();
            toMap.putAll(fromMap);
            break;
        default:
            from = field.get(fromObject);
            field.set(toObject, this.cloneOnCopy ? DigestUtil.clone(from) : from);
        }
        //end of switch (type)
    }

    @Override
    protected final void generate(Object object, Document doc, Element elm) throws Throwable {
        // Related entries read the superclass field. When the value is null nothing is written, so
        // absence in the XML is how null is expressed.
        final Object orgValue = TYPE_RELATED == type ? relatedField.get(object)
                : field.get(object);
        
        if(orgValue == null) {
            return;
        }
        
        switch (type) {
        case TYPE_LIST:
            {
                List fromList = (List)field.get(object);
                int length = fromList.size();
                // A leading dot means no wrapper: with elementName ".item" and a list of two
                // values, elm gets two <item> children. Otherwise, with "tags", elm gets one
                // <tags> holding a <tags-list> child per value, in list order.
                if(this.elementName.charAt(0) == '.') {
                    String realName = this.elementName.substring(1);
                    for(int i = 0;i < length;i++) {
                        Object value = fromList.get(i);
                        Element listElm = doc.createElement(realName);
                        
                        XMLDigestCodecFactory.getFactory().encode(listElm, value);

                        elm.appendChild(listElm);
                    }
                } else {
                    Element subElm = doc.createElement(this.elementName);
                    elm.appendChild(subElm);
                
                    for(int i = 0;i < length;i++) {
                        Object value = fromList.get(i);
                        Element listElm = doc.createElement(this.elementName + "-list");
                
                        XMLDigestCodecFactory.getFactory().encode(listElm, value);
                        
                        subElm.appendChild(listElm);
                    }
                }
            }
            break;
        case TYPE_HASH:
            {
                Map paramMap = (Map)field.get(object);
                // Writes <name> holding one <name-hash key="..."> per entry; the key becomes text
                // through toString, and entry order follows the map's key iteration.
                Element subElm = doc.createElement(this.elementName);
                elm.appendChild(subElm);
                
                Iterator iter = paramMap.keySet().iterator();
                while(iter.hasNext()) {
                    Object key = iter.next();
                    Object value = paramMap.get(key);
                    Element hashElm = doc.createElement(this.elementName + "-hash");
                    hashElm.setAttribute("key", key.toString());
                    
                    XMLDigestCodecFactory.getFactory().encode(hashElm, value);
                
                    subElm.appendChild(hashElm);
                }
            }
            break;
        case TYPE_OBJECT:
        case TYPE_RELATED:
            // ".body" puts the value as text directly inside elm, a non-empty name makes a child
            // element encoded by the codec factory, and an empty name stores toString as an
            // attribute named after the field.
            if(this.elementName.equals(".body")) {
                elm.appendChild(doc.createTextNode(orgValue.toString()));
            } else if(this.elementName.length() > 0) {
                Element subElm = doc.createElement(this.elementName);
            
                XMLDigestCodecFactory.getFactory().encode(subElm, orgValue);

                elm.appendChild(subElm);
            } else {
                //set attribute
                elm.setAttribute(this.fieldName, orgValue.toString());
            }
            break;
        }
    }

    @Override
    protected void initialize(final Object initObject, Element elm) throws Throwable {
        // Reverses generate for the same kind; list and map contents are filled into the container
        // already in initObject.
        switch(this.type) {
        case TYPE_LIST:
            List targetList = (List)field.get(initObject);
            
            processList(initObject, targetList, elm);
            break;
        case TYPE_HASH:
            Map targetMap = (Map)field.get(initObject);
            
            processMap(initObject, targetMap, elm);
            break;
        case TYPE_OBJECT:
        case TYPE_RELATED:
            processObject(initObject, elm);
            break;
        }
    }

    /**
     * @param initObject
     * @param targetMap
     * @param elm
     * @throws Throwable
     */
    private final void processMap(final Object initObject, final Map targetMap,
            Element elm) throws Throwable {
        // A missing wrapper is allowed only for nullable entries. The map is not cleared first, so
        // keys already present stay unless the XML repeats them, in which case put replaces the
        // value.
        Element listElm = XMLUtil.getFirstNamedElement(elm, this.elementName);
        if(listElm == null) {
            if(this.nullable) {
                return;
            }
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("accqire.node.missing", this.field.toString()));
            return;
        }
        
        XMLUtil.processChildElement(listElm, null, new XMLUtil.SubElementProcessor() {
            @Override
            public void process(Element elm) throws Throwable {
                // A <key> child is decoded as keyClassType; without one, the key comes from
                // RelationFieldStruct.extractHashKeyString on the entry element. The value
                // likewise comes from a <value> child, or else from the entry element itself.
                Element keyElm = XMLUtil.getFirstNamedElement(elm, "key");
                Object key = keyElm == null ? 
                        RelationFieldStruct.extractHashKeyString(elm)
                        :XMLSerializerDelegator.getObjectFromElement(keyElm, keyClassType, initObject);
                
                Element valueElm = XMLUtil.getFirstNamedElement(elm, "value");
                Object value = XMLSerializerDelegator.getObjectFromElement(valueElm == null ? elm : valueElm, valueClassType, initObject);
                
                targetMap.put(key, value);
            }
        });
    }

    /**
     * @param initObject
     * @param targetList
     * @param elm
     * @throws Throwable
     */
    private final void processList(final Object initObject, final List targetList, Element elm)
            throws Throwable {
        // The dotted form reads the direct children of elm whose name follows the dot, matching
        // the no-wrapper output of generate. The list is cleared first, so previous contents are
        // lost even when no child matches.
        if(this.elementName.startsWith(".")) {
            targetList.clear();
            XMLUtil.processChildElement(elm, this.elementName.substring(1), new XMLUtil.SubElementProcessor() {
                @Override
                public void process(Element elm) throws Throwable {
                    Object obj = XMLSerializerDelegator.getObjectFromElement(elm, valueClassType, initObject);
                    // Elements equal to one already added are skipped, so the list keeps first
                    // occurrences only; for example, decoded values a, b, a give [a, b].
                    if(!targetList.contains(obj)) {
                        targetList.add(obj);
                    }
                }
            });
            
            // An empty result counts as a missing node here, so a non-nullable entry with zero
            // matching children is reported.
            if(targetList.size() == 0) {
                if(this.nullable) {
                    return;
                }
                
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("accqire.node.missing", this.field.toString()));
                return;
            }
        } else {
            // Wrapper form: the list is cleared only after the wrapper is found, so a nullable
            // entry with no wrapper keeps its current contents.
            Element listElm = XMLUtil.getFirstNamedElement(elm, this.elementName);
            if(listElm == null) {
                if(this.nullable) {
                    return;
                }
                
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("accqire.node.missing", this.field.toString()));
                return;
            }
        
            targetList.clear();
            //remove repeated object
            XMLUtil.processChildElement(listElm, null, new XMLUtil.SubElementProcessor() {
                @Override
                public void process(Element elm) throws Throwable {
                    Object obj = XMLSerializerDelegator.getObjectFromElement(elm, valueClassType, initObject);
                    if(!targetList.contains(obj)) {
                        targetList.add(obj);
                    }
                }
            });
        }
    }

    /**
     * @param initObject
     * @param elm
     * @throws Throwable
     */
    private final void processObject(Object initObject, Element elm)
            throws Throwable {
        Object value = null;
 
        // ".body" reads elm's own text; if ValueFinderContext yields a value for it, that value is
        // used, otherwise the raw text.
        if(this.elementName.equals(".body")) {
            String body = XMLUtil.getElementValue(elm);
                
            Object convert = ValueFinderContext.getContext().extractValueFinder(body, null);

            if(convert == null) {
                value = body;
            } else {
                value = convert;
            }
        } else {
            // Otherwise the value comes from the child named elementName, or from the child named
            // after the field when elementName is empty.
            Element childElm = XMLUtil.getFirstNamedElement(elm, this.elementName.length() > 0 ? this.elementName : this.fieldName);
            value = XMLSerializerDelegator.getObjectFromElement(childElm, this.valueClassType, initObject);
        }
        
        // Falls back to an attribute named after the field, the form generate uses when
        // elementName is empty.
        if(value == null) {
            value = XMLUtil.getAttribute(elm, this.fieldName);
        }
        
        if(value == null) {
            if(this.nullable) {
                return;
            }
            
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("accqire.node.missing", this.field.toString()));
            return;
        }
        
        // The value is converted to valueClassType before assignment; related entries write the
        // superclass field and plain ones write this field.
        Object obj = TypeConvertUtil.getParamValueBaseOnType(this.valueClassType, value);
        
        try {
            switch(type) {
            case TYPE_RELATED:
                relatedField.set(initObject, obj);
                break;
            case TYPE_OBJECT:
                field.set(initObject, obj);
                break;
            default:
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("unknown.field.type",
                        this.field.toString(), String.valueOf(this.type)));
            }
        } catch(Throwable thw) {
            // Errors from setting are reported with both fields, the converted value and the kind
            // code, to locate the failing mapping.
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("set.field.error",
                    String.valueOf(this.field),
                    String.valueOf(this.relatedField),
                    String.valueOf(obj), 
                    String.valueOf(this.type)), thw);
            return;                
        }
    }

}
