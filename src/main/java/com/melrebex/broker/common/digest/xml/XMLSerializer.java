/*
 * Shared converter between DOM documents and objects. For decoding, the top element goes through
 * XMLDigestCodecFactory.decode with no parent, and arrays or collections in the result are
 * flattened into a list filtered by type. load takes the first entry of that list and converts it
 * to the root type. serialize runs the reverse: an element named nodeName is encoded from the
 * object, attached as the document root and written to the stream in the given charset.
 */
package com.melrebex.broker.common.digest.xml;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.TypeConvertUtil;
import com.melrebex.broker.util.xml.XMLBuilderDelegator;
import com.melrebex.broker.util.xml.XMLUtil;
import com.melrebex.broker.util.xml.XMLWriter;

import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XMLSerializer {
    
    /**
     * Created eagerly; this is the class's only field, so every caller shares one instance that
     * holds no further state.
     */
    private static final XMLSerializer serializer = new XMLSerializer();
    
    public static final XMLSerializer getSerializer() {
        return serializer;
    }
    
    public final Object[] iterate(Document doc) throws XMLDigestFailException {
        return iterate(doc, Object.class);
    }
    
    public final <T> T[] iterate(Document doc, Class<T> type) throws XMLDigestFailException {
        List list = null;
        try {
            // The list is borrowed from ResourceContext and handed back in finally even when
            // decoding throws. Because of that, its contents are copied out through toArray into
            // an array sized exactly to the list: for example, three matching objects give a T[3].
            list = ResourceContext.getList();
            iterate(doc, type, list);
            return (T[]) list.toArray((T[]) Array.newInstance(type, list.size()));
        } finally {
            ResourceContext.recycleList(list);
        }
    }
    
    public final void iterate(Document doc, Class type, List list) throws XMLDigestFailException {
        Element node = XMLUtil.getTopElement(doc);
        // The root is decoded with no parent object, and a null result leaves the list unchanged.
        Object obj = XMLDigestCodecFactory.getFactory().decode(null, node);
        if (obj == null) {
            return;
        }
        // 배열이면 요소들을 추가하고, 배열이 아니면 단일 객체나 컬렉션의 요소를 추가한다.
        if (obj.getClass().isArray()) {
            // Array results are flattened one element at a time. With a null type every element is
            // kept; otherwise only instances of type are kept. For example, an Object[] holding a
            // String and an Integer, read with type String, adds only the String.
            int arraySize = Array.getLength(obj);
            Object elm;
            for (int arrayIndex = 0; arrayIndex < arraySize; arrayIndex++) {
                elm = Array.get(obj, arrayIndex);
                if ((type == null) || (type.isInstance(elm))) {
                    list.add(elm);
                }
            }
            return;
        }
        // A non-array result is added whole when it matches. Only when it does not match and is a
        // Collection are its matching members added instead, so a List result read with type
        // Object is added as one element and is not flattened.
        if ((type == null) || (type.isInstance(obj))) {
            list.add(obj);
        } else if (obj instanceof Collection) {
            // 컬렉션 형태는 지원하도록 한다.
            for (Object elm : (Collection) obj) {
                // type cannot be null here, because a null type was already taken by the first
                // branch.
                if ((type.isInstance(elm))) {
                    list.add(elm);
                }
            }
        }
    }
    
    public final <T> T load(Document doc, Class<T> rootType) throws XMLDigestFailException {
        if (doc == null) {
            return null;
        }
        Object[] objs = iterate(doc, rootType);
        // An empty result is reported through filterMessage and yields null.
        if ((objs == null) || (objs.length == 0)) {
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                    "load.single.instance.error.result.is.null.or.empty"));
            return null;
        }
        // More than one result only logs a warning with the count, and the first element is still
        // the one returned.
        if (objs.length > 1) {
            CommonLogGW.warn(
                    ResourceContext.getBundledMessage("single.load.return.too.many.instances", 
                    String.valueOf(objs.length)));
        }
        return (T) TypeConvertUtil.convert(objs[0], rootType, true);
    }
    
    public final void serialize(Object object, OutputStream out, String nodeName) {
        serialize(object, out, nodeName, Constant.FILE_ENCODING);
    }
    
    public final void serialize(Object object, OutputStream out, String nodeName, String charset) {
        // A null object is reported through filterMessage, and nothing is written to the stream.
        if (object == null) {
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                    "target.object.cannot.be.null"));
            return;
        }
        Document doc = XMLBuilderDelegator.getEmptyDocument();
        Element elm = doc.createElement(nodeName);
        try {
            // The element is encoded while still detached and becomes the document root only after
            // encoding succeeds. Failures from encoding or writing go to filterThrowable and are
            // not rethrown here.
            XMLDigestCodecFactory.getFactory().encode(elm, object);
            doc.appendChild(elm);
            XMLWriter.serializeDocumentToStream(doc, out, charset, false);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                    "convert.process.to.xml.stream.error"), thw);
        }
    }
}
