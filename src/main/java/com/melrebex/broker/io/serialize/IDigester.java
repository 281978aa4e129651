/*
 * Abstract base for per-type codecs. Each subclass fixes a type code and an order index in its
 * constructor, and supplies binary encode and decode on streams, a JSON writer, and an accept test
 * on a class. The static part also keeps a per-thread charset setting that string-handling
 * decorators read. That setting is stored as a ThreadAttribute whose key is registered once when
 * the class initializes. Type codes can be mapped back to their constant names through TYPE_NAMES.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.ClassConstantsMap;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public abstract class IDigester<T> implements Closeable {
    /**
     * The key is the class name with "charset" appended and no separator. It must stay declared
     * above the static block, which registers it and runs after it in textual order.
     */
    private static final String THREAD_ATTR_KEY_CHARSET = IDigester.class
            .getName().concat("charset");
    static {
        ThreadAttribute.regist(THREAD_ATTR_KEY_CHARSET,
                "thread.attribute.index.xml.digest.codec.env");
    }

    /**
     * text의 charset을 corverting 하여야 하거나 문자열 타입의 Serialize/Deserialize 를
     * 수행하게 되는 decorator에서 사용할 컨트롤값으로 설정함. 값이 NULL일
     * 경우 Default charset 을 적용 함
     */
    public static final String getDigestCharset() {
        // DEFAULT_SERIALIZE_CHARSET is passed as the fallback value; because that field is not
        // final, it is read on each call.
        return ThreadAttribute.getTypedAttribute(THREAD_ATTR_KEY_CHARSET,
                DEFAULT_SERIALIZE_CHARSET, String.class);
    }

    /**
     * SerializeCharset을 변경하고 이전 값을 반환함
     */
    public static final Object assignDigestCharset(String charset) {
        // Passing the returned value back in restores the earlier setting.
        return ThreadAttribute.setAttribute(THREAD_ATTR_KEY_CHARSET, charset);
    }

    public static String DEFAULT_SERIALIZE_CHARSET = Constant.FILE_ENCODING;

    public static final int ORDER_JAVA_SERIALIZABLE = 0;
    public static final int ORDER_INDEX_BYTE_ARRAY = 1;
    public static final int ORDER_INDEX_NULL = 2;
    public static final int ORDER_INDEX_BOOLEAN = 3;
    public static final int ORDER_INDEX_BYTE = 4;
    public static final int ORDER_INDEX_SHORT = 5;
    public static final int ORDER_INDEX_INTEGER = 6;
    public static final int ORDER_INDEX_LONG = 7;
    public static final int ORDER_INDEX_FLOAT = 8;
    public static final int ORDER_INDEX_DOUBLE = 9;
    public static final int ORDER_INDEX_STRINIG = 10;
    public static final int ORDER_INDEX_DATE = 11;
    public static final int ORDER_INDEX_LIST = 12;
    public static final int ORDER_INDEX_MAP = 13;
    public static final int ORDER_INDEX_INNER_SERIALIZABLE = 14;
    public static final int ORDER_INDEX_SHEET = 15;
    public static final int ORDER_INDEX_FILE = 16;
    public static final int ORDER_INDEX_THROWABLE = 17;
    public static final int ORDER_INDEX_INDICATOR = 18;

    public static final int TYPE_INDEX_NULL = 0;
    public static final int TYPE_INDEX_STRINIG = 1;
    public static final int TYPE_INDEX_LIST = 2;
    public static final int TYPE_INDEX_MAP = 3;
    public static final int TYPE_INDEX_BOOLEAN = 4;
    public static final int TYPE_INDEX_BYTE = 5;
    public static final int TYPE_INDEX_SHORT = 6;
    public static final int TYPE_INDEX_INTEGER = 7;
    public static final int TYPE_INDEX_LONG = 8;
    public static final int TYPE_INDEX_BYTE_ARRAY = 9;
    public static final int TYPE_INDEX_SHEET = 10;
    public static final int TYPE_INDEX_FILE = 11;
    public static final int TYPE_INDEX_DATE = 12;

    public static final int TYPE_INDEX_FLOAT = 27;
    public static final int TYPE_INDEX_DOUBLE = 28;

    public static final int TYPE_INDEX_INDICATOR = 29;
    public static final int TYPE_INDEX_THROWABLE = 30;

    public static final int TYPE_INDEX_INNER_SERIALIZABLE = 127;

    /**
     * Evaluates to 255, the largest unsigned byte value, which sets it apart from the other type
     * codes (127 or below).
     */
    public final static int TYPE_JAVA_SERIALIZABLE = (1 << Byte.SIZE)
            - 1;

    /**
     * Gathers this class's constants whose names start with "TYPE_", so getTypeName can turn a
     * numeric code back into its constant name.
     */
    public static final ClassConstantsMap TYPE_NAMES = new ClassConstantsMap(
            IDigester.class, "TYPE_");

    public static final String getTypeName(int digestType) {
        return TYPE_NAMES.getConstantName(digestType);
    }

    /**
     * Both are fixed per subclass by its constructor and never change afterwards.
     */
    private final int type;
    private final int order;

    protected IDigester(int type, int order) {
        this.type = type;
        this.order = order;
    }

    public final int getType() {
        return type;
    }

    public final int getOrder() {
        return order;
    }

    public abstract void encode(OutputStream out, T target) throws IOException;

    public abstract T decode(InputStream in) throws IOException;

    /**
     * No resources are held at this level, so closing does nothing unless a subclass overrides it.
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * Takes a class rather than an object, so primitive types such as Integer.TYPE can be matched
     * as well.
     */
    public abstract boolean accept(Class clazz);

    public abstract void json(Writer out, T target) throws IOException;

    /**
     * Returns the same object; a subclass can override this to hand out a separate instance.
     */
    public IDigester<T> instance() {
        return this;
    }
}
