/*
 * Maps one field to and from XML by its fieldType code: 0 list, 1 hash, 3 plain object, 5 CDATA.
 * For list and hash fields the constructor resolves a public add method on the owning class, and
 * initialize passes each decoded item or key/value pair through it rather than writing the field.
 * Plain and CDATA fields are read and set directly. generate writes the current value into a DOM
 * element, copy assigns it from one instance to another, optionally cloned, and failures are
 * logged and then passed to ExceptionGW.
 */
package com.melrebex.broker.common.digest.xml.relation;

import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.TypeConvertUtil;
import com.melrebex.broker.util.xml.XMLUtil;
import com.melrebex.broker.util.xml.XMLWriter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class RelationFieldEntryImpl extends RelationFieldEntry {
    /**
     * Add method resolved in the constructor for list and hash fields; it stays null for other
     * field types, whose initialize path never uses it.
     */
    Method extendMethod = null;
    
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
    protected RelationFieldEntryImpl(RelationFieldStruct struct, Field field,
            byte entryType,
            short fieldType, boolean skipOnCopy, boolean nullable, boolean cloneOnCopy, String elementName,
            Class keyClass, Class valueClass) {
        super(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClass, valueClass);
        
        // 0: list mapping, 1: hash mapping
        switch(this.fieldType) {
        case 0:
        case 1:
            // List and hash fields need a declared element class, since it selects both the add
            // method's parameter type and how each child is decoded.
            if(valueClass.equals(Void.class)) {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("array.or.hash.field.declare.field.class.type",
                        this.struct.clazz.getName(), this.field.getName()));
            }
        }
        
        Method extend = null;
        try {
            switch(this.fieldType) {
            case 0:
            case 1:
                String methodName = null;
                StringBuffer buffer = null;
                try {
                    // Builds "add" plus the field name with its first letter upper-cased, so
                    // fieldName "item" gives "addItem". The buffer is borrowed from
                    // ResourceContext and returned in finally even if appending fails.
                    buffer = ResourceContext.getAppendable();
                    buffer.append("add");
                    buffer.append(Character.toUpperCase(fieldName.charAt(0)));
                    for(int i = 1;i < fieldName.length();i++) {
                        buffer.append(fieldName.charAt(i));
                    }
                    
                    methodName = buffer.toString();
                } finally {
                    ResourceContext.recycleAppendable(buffer);
                    buffer = null;
                }
                
                // Lists look up addX(valueClassType) and maps addX(keyClassType, valueClassType);
                // getMethod only finds public methods, including inherited ones. A lookup failure
                // is reported with the class and field name.
                if(this.fieldType == 0) {
                    extend = this.struct.clazz.getMethod(methodName, valueClassType);
                } else {
                    extend = this.struct.clazz.getMethod(methodName, keyClassType, valueClassType);
                }
            }
        } catch(Throwable thw) {
            String desc = StringUtils.getSequenceMappedMessage("extract.setter.getter.method.error", this.struct.clazz.getName(), this.fieldName);
            
            ExceptionGW.filterThrowable(desc, thw);
        }
        
        this.extendMethod = extend;
    }

    @Override
    protected final void copy(Object fromObject, Object toObject) throws Throwable {
        // Copies the field by plain assignment whatever its type, so list and map fields end up
        // sharing the source's container unless cloneOnCopy is set. Read and write failures are
        // logged first, then passed to ExceptionGW with the field name.
        Object orgValue = null;
        try {
            orgValue = this.field.get(fromObject);
        } catch(Throwable thw) {
            String desc = ResourceContext.getBundledMessage("copy.target.getter.invoke.error", this.field.toString());
            CommonLogGW.error(desc);
            desc = StringUtils.getSequenceMappedMessage("copy.target.getter.invoke.error", this.field.toString());
            
            ExceptionGW.filterThrowable(desc, thw);
            return;
        }
        
        if(this.cloneOnCopy) {
            orgValue = DigestUtil.clone(orgValue);
        }
        try {
            this.field.set(toObject, orgValue);
        } catch(Throwable thw) {
            String desc = ResourceContext.getBundledMessage("copy.target.setter.invoke.error", this.field.toString());
            CommonLogGW.error(desc);
            desc = StringUtils.getSequenceMappedMessage("copy.target.setter.invoke.error", this.field.toString());
            
            ExceptionGW.filterThrowable(desc, thw);
            return;
        }
    }

    @Override
    protected void generate(Object object, Document doc, Element elm) throws Throwable {
        Class clazz = struct.clazz;
        Object orgValue = this.field.get(object);
        // A null value writes nothing. Nullable fields log at debug level and others at error
        // level, but both return without adding to elm.
        if(orgValue == null) {
            if(this.nullable) {
                CommonLogGW.debug(ResourceContext.getBundledMessage("info.field.value.is.null",
                        clazz.getName(),
                        this.fieldName));
            } else {
                CommonLogGW.error(ResourceContext.getBundledMessage("error.field.value.is.null",
                        clazz.getName(),
                        this.fieldName));
            }
            return;
        }
        
        switch(this.fieldType) {
        case 0: // list mapping
            Iterator iter = null;
            // Accepts any Iterable, or an Iterator held directly; any other value is reported as a
            // type mismatch.
            if(orgValue instanceof Iterable) {
                iter = ((Iterable)orgValue).iterator();
            } else if(orgValue instanceof Iterator) {
                iter = (Iterator)orgValue;
            } else {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("error.map.type.uncomfortable",
                        clazz.getName(), this.fieldName));
                return;
            }
            // The wrapper is created only when there is a first item, so an empty list leaves no
            // trace and reads back as a missing node. For elementName "tags" with values a and b
            // the output is <tags><tags-list>a</tags-list><tags-list>b</tags-list></tags>, each
            // item encoded by the codec factory.
            if(iter.hasNext()) {
                Element subElm = doc.createElement(this.elementName);
                elm.appendChild(subElm);
                
                do {
                    Object value = iter.next();

                    Element listElm = doc.createElement(this.elementName + "-list");
                    XMLDigestCodecFactory.getFactory().encode(listElm, value);

                    subElm.appendChild(listElm);
                } while(iter.hasNext());
            }
            break;
        case 1: // hash mapping
            Map paramMap = null;
            
            if(!(orgValue instanceof Map)) {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("error.map.type.uncomfortable",
                        clazz.getName(), this.fieldName));
                return;
            }

            paramMap = (Map)orgValue;
            // Same rule for maps: an empty map writes no wrapper. Each entry becomes <name-hash
            // key="..."> under <name>, with the key turned into text by toString.
            if(paramMap.size() > 0) {
                Element subElm = doc.createElement(this.elementName);
                elm.appendChild(subElm);
                
                iter = paramMap.keySet().iterator();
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
        case 3: // plain object
            // A non-empty elementName yields a child element; an empty one stores toString as an
            // attribute named after the field.
            if(this.elementName.length() > 0) {
                Element subElm = doc.createElement(this.elementName);
                XMLDigestCodecFactory.getFactory().encode(subElm, orgValue);

                elm.appendChild(subElm);
            } else {
                //set attribute
                elm.setAttribute(this.fieldName, orgValue.toString());
            }
            break;
        case 5: // CDATA
            // CDATA needs an element to hold the section; the value's toString is placed in a
            // CDATA section inside that element.
            if(this.elementName.length() < 1) {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("error.cdata.must.have.element.name",
                        clazz.getName(), this.fieldName));
            }
            
            Element subElm = doc.createElement(this.elementName);
            subElm.appendChild(doc.createCDATASection(orgValue.toString()));
            
            elm.appendChild(subElm);
            break;
        default:
            // Any other fieldType code, such as 2 or 4, is reported as a wrong member field.
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("wrong.class.member.field",
                    clazz.getName(), this.fieldName));
        }
    }

    @Override
    protected final void initialize(final Object initObject, Element elm) throws Throwable {
        Class clazz = struct.clazz;
        Element listElm = null;
        
        Object value = null;
        switch(this.fieldType) {
        case 0: // list mapping
            // A missing wrapper on a nullable field leaves the field as it is; on a non-nullable
            // one it is reported.
            listElm = XMLUtil.getFirstNamedElement(elm, this.elementName);
            if(listElm == null) {
                if(this.nullable) {
                    break;
                }
                ExceptionGW.filterMessage(ResourceContext.getBundledMessage("accqire.list.node.missing",
                        clazz.getName(), this.fieldName));
                return;
            }
        
            // One array is reused for every child, since invoke reads the argument before the next
            // child overwrites it. Each decoded child is passed to the add method in document
            // order, so the class's own add logic decides what happens to duplicates.
            final Object[] arg = new Object[1];
            XMLUtil.processChildElement(listElm, null, new XMLUtil.SubElementProcessor() {
                @Override
                public void process(Element elm) throws Throwable {
                    arg[0] = XMLSerializerDelegator.getObjectFromElement(elm, valueClassType, initObject);
                    
                    try {
                        extendMethod.invoke(initObject, arg);
                    } catch(Throwable thw) {
                        String desc = ResourceContext.getBundledMessage("field.extend.setter.invoke.error", XMLWriter.toString(elm));
                        CommonLogGW.error(desc);
                        
                        desc = StringUtils.getSequenceMappedMessage("field.setter.invoke.error", extendMethod.toString(), arg.getClass().getName(), arg.toString());
                        ExceptionGW.filterThrowable(desc, thw);
                        return;
                    }
                }
            });
            break;
        case 1: // hash mapping
            listElm = XMLUtil.getFirstNamedElement(elm, this.elementName);
            if(listElm == null) {
                if(this.nullable) {
                    break;
                }
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("accqire.node.missing",
                        clazz.getName(), this.fieldName));
                return;
            }
            
            // The key comes from a <key> child decoded as keyClassType, else from
            // RelationFieldStruct.extractHashKeyString on the entry. The value comes from a
            // <value> child, else from the entry element itself. Both go to addX(key, value) in
            // one reused two-slot array.
            final Object[] args = new Object[2];
            XMLUtil.processChildElement(listElm, null, new XMLUtil.SubElementProcessor() {
                @Override
                public void process(Element elm) throws Throwable {
                    Element keyElm = XMLUtil.getFirstNamedElement(elm, "key");
                    Object key = keyElm == null ? 
                            RelationFieldStruct.extractHashKeyString(elm)
                            :XMLSerializerDelegator.getObjectFromElement(keyElm, keyClassType, initObject);
                    
                    Element valueElm = XMLUtil.getFirstNamedElement(elm, "value");
                    Object value = XMLSerializerDelegator.getObjectFromElement(valueElm == null ? elm : valueElm, valueClassType, initObject);
                    
                    args[0] = key;
                    args[1] = value;
                    try {
                        extendMethod.invoke(initObject, args);
                    } catch(Throwable thw) {
                        String desc = ResourceContext.getBundledMessage("field.extend.setter.invoke.error", XMLWriter.toString(elm));
                        CommonLogGW.error(desc);
                        
                        desc = StringUtils.getSequenceMappedMessage("field.setter.invoke.error", extendMethod.toString(), Descripter.makeDescription(args));
                        ExceptionGW.filterThrowable(desc, thw);
                        return;
                    }
                }
            });
            break;
        case 3: // plain object
        case 5: // CDATA
            // Plain and CDATA fields are read the same way: from the child named elementName, or
            // named after the field when it is empty, falling back to an attribute of that name. A
            // null value on a nullable field still goes on to conversion and assignment.
            Element childElm = XMLUtil.getFirstNamedElement(elm, this.elementName.length() > 0 ? this.elementName : this.fieldName);
            value = XMLSerializerDelegator.getObjectFromElement(childElm, this.valueClassType, initObject);
            if(value == null) {
                value = XMLUtil.getAttribute(elm, this.fieldName);
            }
            if(value == null && !this.nullable) {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("accqire.node.missing",
                        clazz.getName(), this.fieldName, String.valueOf(this.elementName)));
                return;
            }
            
            value = TypeConvertUtil.getParamValueBaseOnType(this.valueClassType, value);
            
            // A Throwable returned by the conversion is thrown as the failure for this field.
            if(value instanceof Throwable) {
                throw (Throwable)value;
            }
            
            try {
                this.field.set(initObject, value);
            } catch(Throwable thw) {
                // Setter failures are logged with the target object and value, then passed to
                // ExceptionGW with the field and the value's class.
                String desc = ResourceContext.getBundledMessage("field.setter.invoke.error", String.valueOf(initObject), String.valueOf(value));
                CommonLogGW.error(desc);
                
                desc = ResourceContext.getBundledMessage("field.setter.invoke.error", this.field.toString(), value.getClass().getName(), value.toString());
                ExceptionGW.filterThrowable(desc, thw);
                return;                
            }
            break;
        default:
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("wrong.class.member.field",
                    clazz.getName(), this.fieldName));
        }
    }
}
