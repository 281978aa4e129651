/*
 * Static entry points that load objects from XML supplied as a class resource, a stream, a string
 * or a URI, and that turn objects back into XML strings, files or child elements. All of them work
 * through the shared XMLSerializer and XMLDigestCodecFactory. The load methods parse a Document,
 * then pass it to XMLSerializer.load for a single root or to iterate for an array. Most failures
 * are passed to ExceptionGW and answered with null or an empty-array constant. Helper methods
 * resolve the class of a node from its clazz attribute or from a thread-bound alias map, convert
 * decoded values to a target type, and build instances from constructor definitions in the XML.
 * copy chains both directions.
 */
package com.melrebex.broker.common.digest.xml;

import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.TypeConvertUtil;
import com.melrebex.broker.util.Utilities;
import com.melrebex.broker.util.xml.XMLUtil;
import com.melrebex.broker.util.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Document, Element를 객체로 변환하는 클래스.
 */
public final class XMLSerializerDelegator {

    /**
     * 클래스 경로에 있는 xml파일을 이용하여 단일 객체를 생성해서 반환한다.
     * @param resourceName 리소스 이름
     */
    public static final <T> T loadFromClassResource(Class clazz, String resourceName, Class<T> rootType) {
        try {
            // Parsing and loading both sit inside the try, so any failure is filtered and null is
            // returned if the filter returns. A null Document gives null through
            // loadSingleInstance without any message.
            Document doc = XMLInputSourceContext.create(clazz, resourceName, true);
            return loadSingleInstance(doc, rootType);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(
                    StringUtils.getSequenceMappedMessage("load.single.instance.error"), thw);
            return null;
        }
    }

    /**
     * 입력 스트림으로부터 단일 객체 하나를 생성한다.
     * @param in 스트림
     * @param rootType 요청 루트 타입
     */
    public static final <T> T loadFromStream(InputStream in, Class<T> rootType) {
        try {
            // Same handling as the class-resource variant; the stream is passed directly to
            // createFromStream and is not closed here.
            Document doc = XMLInputSourceContext.createFromStream(in, true);
            return loadSingleInstance(doc, rootType);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                    "load.single.instance.error"), thw);
            return null;
        }
    }

    /**
     * 입력받은 소스로부터 DOM 객체를 만들어서 단일 객체를 로드한다.
     * @return 입력받은 문자열이 파싱불가이면 오류메세지를 기록
     */
    public static final <T> T loadFromString(String source, Class<T> rootType) {
        try {
            // A source string that cannot be parsed lands in the catch; a null Document from
            // create gives null silently.
            return loadSingleInstance(XMLInputSourceContext.create(source, false), rootType);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                    "load.single.instance.error"), thw);
            return null;
        }
    }

    /**
     * DOM 문서를 직접 읽어서 단일 객체를 생성한다.
     */
    public static final <T> T loadSingleInstance(Document doc, Class<T> rootType) {
        // A null document gives null with no message, unlike an empty decode result, which
        // XMLSerializer.load reports through filterMessage.
        if (doc == null) {
            return null;
        }
        return XMLSerializer.getSerializer().load(doc, rootType);
    }
    
    /**
     * 클래스 리소스 스트림에서 객체들을 읽어 배열로 반환한다.
     * @param name 클래스 기준 리소스 이름
     */
    public static final <T> T[] iterateFromClassStream(Class clazz, String name, Class<T> rootType) {
        // getResourceAsStream returns null for a missing resource. That null stream is passed on,
        // so the outcome depends on createFromStream and on the catch in iterateFromStream.
        return iterateFromStream(clazz.getResourceAsStream(name), rootType);
    }

    public static final <T> T[] iterateFromStream(InputStream in, Class<T> rootType) {
        try {
            // On failure this returns Constant.NULL_SINGLE_ARRAY rather than null, so this path
            // hands back an array object even on error.
            Document doc = XMLInputSourceContext.createFromStream(in, false);
            return (T[]) XMLSerializer.getSerializer().iterate(doc, rootType);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(
                    StringUtils.getSequenceMappedMessage("stream.instance.load.error"), thw);
            return (T[]) Constant.NULL_SINGLE_ARRAY;
        }
    }

    /**
     * 이름을 클래스명으로 보고 인스턴스 생성을 먼저 시도하고,
     * 실패하면 이름을 URI로 하는 XML에서 단일 객체를 로드한다.
     * @param type 로드된 객체는 type으로 convert가 가능하여야 한다.
     */
    public static final <T> T loadInstanceByName(String name, Class<T> type) {
        try {
            // First attempt: the name is treated as a class name, instantiated through its no-arg
            // constructor via DigestClassLoader, and converted to type. Any throwable, such as a
            // missing class, an inaccessible constructor or a failed conversion, is swallowed and
            // only echoed when debug echo is enabled. Control then falls through to the XML
            // lookup.
            return (T) Utilities.convert(DigestClassLoader.getClassloader().loadClass(name).newInstance(), type);       
        } catch (Throwable thw) {
            if (DebugEchoEvent.isEnable()) {
                DebugEchoEvent.fire(
                        ResourceContext.getBundledMessage("class.instance.lookup.fail", name));
            }            
        }
        // Second attempt: the name is used as a URI, and a null document means nothing was found,
        // which gives null.
        Document nodes = XMLInputSourceContext.createFromUri(name, true);
        if (nodes == null) {
            if (DebugEchoEvent.isEnable()) {
                DebugEchoEvent.fire(
                        ResourceContext.getBundledMessage("key.resource.empty", name));
            }
            return null;
        }
        Object[] objs = null;
        try {
            // Only exactly one result is accepted. For example, if the document decodes to two
            // matching objects, the count 2 is echoed and null is returned, whereas
            // XMLSerializer.load would warn and keep the first.
            objs = XMLSerializer.getSerializer().iterate(nodes, type);
            if ((objs == null) || (objs.length == 0)) {
                if (DebugEchoEvent.isEnable()) {
                    DebugEchoEvent.fire(
                            ResourceContext.getBundledMessage("key.resource.do.not.contain.runtime", name));
                }
                return null;
            }
            if (objs.length != 1) {
                if (DebugEchoEvent.isEnable()) {
                    DebugEchoEvent.fire(
                            ResourceContext.getBundledMessage("key.resource.contain.too.many.runtime", 
                            name, String.valueOf(objs.length)));
                }
                return null;
            }
            return (T) Utilities.convert(objs[0], type);
        } catch (Throwable iterateError) {
            ExceptionGW.filterThrowable(
                    ResourceContext.getBundledMessage("iterate.error"), iterateError);
            return null;
        }
    }

    public static final Class<?> extractClass(final Node node) {
        // An explicit clazz attribute takes precedence and is resolved through
        // DigestClassLoader.loadSharedClass. The alias map is consulted only when that attribute
        // is absent.
        String className = XMLUtil.getAttribute(node, "clazz");
        if (className != null) {
            return DigestClassLoader.loadSharedClass(className);
        }
        // 스레드에 등록된 별칭 맵에서 노드명으로 클래스를 찾는다.
        Map<String, Class> namedMap = (Map<String, Class>) ThreadAttribute.getTypedAttribute(XMLDigestConstants.THREAD_KEY_ALIAS_MAP, Map.class);
        if (namedMap != null) {
            String nodeName = node.getNodeName();
            Class<?> clazz = namedMap.get(nodeName);
            if (clazz != null) {
                return clazz;
            }
        }
        // When neither source gives a class, the node's XML text is included in the filtered
        // message, and null is returned if the filter returns.
        ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                "missing.class.index.attribute", XMLWriter.toString(node)));
        return null;
    }

    /**
     * 요소로부터 객체를 생성한다.
     * 생성된 객체가 targetClass의 인스턴스가 아니면 해당 타입으로의 변환(convert)을 시도한다.
     * @param targetClass 변환될 타입
     * @param elm xml요소. 이 요소로부터 객체를 추출한다.
     * @param parent 객체 생성시 부모 객체정보
     * @return 타입 convert가 필요한 경우 파라미터 형태를 전환한다.
     */
    public static final Object getObjectFromElement(Element elm, Class targetClass, Object parent)
        throws XMLDigestFailException {
        if (elm == null) {
            return null;
        }
        // 예약 지정된 요소가 대응 오브젝트의 요구값과 일치하는 경우 node자체를 전달한다.
        if ((targetClass != Object.class) && (targetClass.isInstance(elm))) {
            return elm;
        }
        Object obj = XMLDigestCodecFactory.getFactory().decode(parent, elm);
        // A decoded value that already fits the target is returned unchanged, and no conversion is
        // attempted.
        if (targetClass.isInstance(obj)) {
            return obj;
        }
        // 타입에 맞게 값을 변환한다.
        Object convert = TypeConvertUtil.getParamValueBaseOnType(targetClass, obj);
        // The converter signals failure by returning a Throwable rather than throwing. That
        // Throwable is wrapped with code 3 and a message naming the decoded class and the target
        // class.
        if (convert instanceof Throwable) {
            throw new XMLDigestFailException(3, 
                StringUtils.getSequenceMappedMessage("invalid.load.object.type",
                    obj.getClass().getName(), targetClass.getName()), (Throwable) convert);
        }
        return convert;
    }

    /**
     * 사전정의된 파라미터로 객체를 생성한다.
     * constructor정의가 없을 경우 기본 생성자를 이용한다.
     * @param elm 생성자 정의를 포함할 수 있는 요소
     */
    public static final Object createInializedObjectFromElement(Class type, Element elm)
        throws XMLDigestFailException {
        Element conElm = XMLUtil.getFirstNamedElement(elm, "constructor");
        // Without a constructor child, the no-arg path through ReflectUtil.newInstance is used;
        // its failure is filtered and gives null.
        if (conElm == null) {
            try {
                return ReflectUtil.newInstance(type);
            } catch (Throwable thw) {
                ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                        "create.default.instance.fail", type.getName()), thw);
                return null;
            }
        }
        List<Element> list = null;
        Object[] args = null;
        Class[] types = null;
        try {
            // The list is borrowed from ResourceContext and handed back in finally on every exit
            // from this block.
            list = ResourceContext.getList();
            // Each args child becomes one argument in document order, and that same order defines
            // the parameter types used to look up the constructor.
            XMLUtil.extractChildElement(conElm, "args", list);
            args = new Object[list.size()];
            types = new Class[list.size()];
            Element argElm;
            for (int i = 0; i < list.size(); i++) {
                argElm = list.get(i);
                args[i] = XMLDigestCodecFactory.getFactory().decode(null, argElm);
                // 인자에 type이 지정된 경우 해당 타입(원시타입 포함)을 사용한다.
                String sTypeClassName = argElm.getAttribute("type");
                // The DOM getAttribute method returns an empty string for a missing attribute, so
                // the length check is what detects that no type was given.
                if ((sTypeClassName != null) && (sTypeClassName.length() > 0)) {
                    // The named type becomes the parameter type, and the decoded value is
                    // converted to it. A Throwable returned by the converter is rethrown so the
                    // outer catch handles it.
                    types[i] = TypeConvertUtil.getPrimitiveClassType(sTypeClassName);
                    
                    // primitive인 경우 convert
                    Object tmp = TypeConvertUtil.getParamValueBaseOnType(types[i], args[i]);
                    if (tmp instanceof Throwable) {
                        throw (Throwable) tmp;
                    }
                    args[i] = tmp;
                } else {
                    // Without a type attribute, the runtime class of the value is used. Because
                    // getConstructor needs an exact public match, a decoded Integer matches only a
                    // constructor taking Integer, not one taking int or Number.
                    types[i] = args[i].getClass();
                }
            }
            // 지정된 인자 타입의 생성자로 객체 생성을 시도한다.
            Constructor constructor = type.getConstructor(types);
            if (constructor == null) {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                        "element.based.constructor.not.found", type.getName()));
                return null;
            }
            return constructor.newInstance(args);
        } catch (Throwable thw) {
            // Any failure in decoding, conversion, lookup or invocation is filtered with code 3,
            // and null is returned if the filter returns.
            XMLDigestFailException.filter(3, "", thw);
        } finally {
            ResourceContext.recycleList(list);
        }
        return null;
    }

    /**
     * 객체를 XML 문자열로 직렬화 한다.
     * @param target 대응 객체
     * @param nodeName 객체직렬화시 시작 노드명
     */
    public static final String getDigestXML(Object target, String nodeName, String charset) throws Exception {
        ByteArrayOutputStream out = null;
        try {
            // The buffer comes from ResourceContext and is closed in finally. The bytes are
            // decoded with the same charset they were written in. Because serialize catches its
            // own failures, an error there does not stop this method from returning the buffer's
            // content.
            out = ResourceContext.getByteArrayOutputStream();
            XMLSerializer.getSerializer().serialize(target, out, nodeName, charset);
            return out.toString(charset);
        } finally {
            ObjectFinalizer.close(out);
        }
    }

    /**
     * 객체 직렬화하여 파일로 저장한다.
     */
    public static final void serializeToFile(Object targetObject, File file, String nodeName, String charset) throws Exception {
        // A null file is reported, and nothing is opened or written.
        if (file == null) {
            ExceptionGW.filterMessage(
                    StringUtils.getSequenceMappedMessage("store.file.cannot.be.null"));
            return;
        }
        // This branch does not return, so if filterMessage returns, the FileOutputStream below is
        // still opened.
        if ((file.exists()) && (!file.canWrite())) {
            ExceptionGW.filterMessage(
                    StringUtils.getSequenceMappedMessage("store.file.cannot.write", file.getName()));
        }
        OutputStream out = null;
        try {
            // The FileOutputStream replaces any existing content, and the stream is closed in
            // finally whether or not serialization succeeds.
            out = new FileOutputStream(file);
            XMLSerializer.getSerializer().serialize(targetObject, out, nodeName, charset);
        } finally {
            ObjectFinalizer.close(out);
        }
    }

    /**
     * 대응하는 객체를 대응 요소의 자식으로 붙인다.
     * 요소이름으로 붙이고자 하는 객체를 등록한다.
     */
    public static final Element appendNamedElement(Element elm, String name, Object obj)
        throws XMLDigestFailException {
        // The new element must be created by elm's owner document so that it can be appended to
        // elm. If createElement throws, for example a DOMException for an invalid name, the trace
        // is printed and null is returned.
        Document doc = elm.getOwnerDocument();
        Element hash = null;
        try {
            hash = doc.createElement(name);
        } catch (Throwable thw) {
            thw.printStackTrace();
            return hash;
        }
        // The child is encoded before it is attached, and it is returned so the caller can keep
        // working with it.
        XMLDigestCodecFactory.getFactory().encode(hash, obj);
        elm.appendChild(hash);
        return hash;
    }

    /**
     * XML 직렬화를 거쳐 객체를 복사한다.
     */
    public static final Object copy(Object obj) {
        ByteArrayOutputStream out = null;
        try {
            out = ResourceContext.getByteArrayOutputStream();           
            // The copy is made by a round trip: the object is serialized under a root named "copy"
            // in FILE_ENCODING and reparsed through loadFromString. The result is therefore a new
            // object built from the XML, and it carries only the state the codecs encode. A failed
            // reparse gives null rather than an exception.
            XMLSerializer.getSerializer().serialize(obj, out, "copy", Constant.FILE_ENCODING);
            String source = out.toString(Constant.FILE_ENCODING);
            Object obj2 = XMLSerializerDelegator.loadFromString(source, Object.class);
            return obj2;
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(
                    ResourceContext.getBundledMessage("object.copy.error", String.valueOf(obj)), thw);
            return null;
        } finally {
            ObjectFinalizer.close(out);
        }
    }
}
