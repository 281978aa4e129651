package com.melrebex.broker.common.digest.xml.primitive;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <pre>
 * {@link XMLDigestCodec} implementation for String.
 *  - A value containing a line feed is written as a CDATA section, otherwise as a text node.
 * </pre>
 */
public final class StringXMLCodec extends AbstractSingleCodec {
    public StringXMLCodec() {
        super("string", new Class[]{String.class});
    }

    @Override
    protected final Object convertDecode(String str) {
        return str;
    }

    @Override
    protected final Node convertEncode(Element elm, Object target) {
        final String str = String.valueOf(target);
        // Only a value containing a line feed goes into a CDATA section. A null target becomes the
        // text "null" through String.valueOf.
        return (str.indexOf('\n') < 0) ? (elm.getOwnerDocument().createTextNode(str)) : (elm.getOwnerDocument().createCDATASection(str));
    }
}
