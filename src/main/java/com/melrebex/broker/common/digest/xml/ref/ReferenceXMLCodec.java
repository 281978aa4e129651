/*
 * Resolves a ref attribute into an object during decoding and writes nothing during encoding. A
 * single shared instance is exposed through getCodec.
 */
package com.melrebex.broker.common.digest.xml.ref;

import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {@link XMLDigestCodec} impl for referred xml. Reads a reference like :
 * 
 * &lt;property ref=&quot;http://localhost:8080/common.xml&quot; /&gt;
 */
public final class ReferenceXMLCodec extends XMLDigestCodec {

    private static final ReferenceXMLCodec codec = new ReferenceXMLCodec();

    public static final ReferenceXMLCodec getCodec() {
        return codec;
    }

    private ReferenceXMLCodec() {
        super();
    }

    public int getPriority() {
        return 10;
    }

    /**
     * Always reports false, so this codec never produces output.
     */
    protected final boolean write(Element elm, Object obj) throws XMLDigestFailException {
        // no write required
        return false;
    }

    protected final Object read(Object parent, Node node) throws XMLDigestFailException {
        // Without a ref attribute, decoding yields null.
        final String ref = XMLUtil.getAttribute(node, "ref");
        if (ref == null)
            return null;
        Document doc = XMLInputSourceContext.createFromUri(ref, false);
        // When no document is obtained from the ref, the same string is tried as a class name and
        // instantiated with its no-argument constructor; any failure is logged as a warning and
        // gives null.
        if (doc == null) {
            // try to attempt Class instantiation
            try {
                return DigestClassLoader.loadSharedClass(ref).newInstance();
            } catch (Throwable thw) {
                CommonLogGW.warn(ResourceContext.getBundledMessage("cannot.find.ref.resource", ref));
                return null;
            }
        } else {
            // The referenced document's top element is decoded under the caller's parent rather
            // than under the referring node.
            Element elm = XMLUtil.getTopElement(doc);
            return XMLDigestCodecFactory.getFactory().decode(parent, elm);
        }
    }

}
