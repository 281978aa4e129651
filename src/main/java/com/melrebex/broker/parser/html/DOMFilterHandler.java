/*
 * Builds a W3C DOM document from markup read off a Reader: stripHtmlDocument runs a
 * DOMFilterHandler over a Context, and the tokenizer's callbacks on that Context append elements,
 * attributes, text, comments and CDATA sections under a synthetic html-dom root element. The
 * Context field current is the insertion point; open tags create a child of it and become current,
 * and close tags climb back up.
 */
package com.melrebex.broker.parser.html;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.xml.XMLBuilderDelegator;

import java.io.Reader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@Deprecated
public final class DOMFilterHandler extends MarkUpHandlerAdapter {
    /**
     * RuntimeExceptions, including the HtmlParseException raised by the Context, pass through
     * unchanged; any other Throwable, such as an IOException from the reader, is wrapped in an
     * HtmlParseException with a bundled message.
     */
    public static final Document stripHtmlDocument(Reader in) {
		Context context = null;
		try {
			context = new Context(in, false);
			DOMFilterHandler handler = new DOMFilterHandler();
			handler.handle(context);
			return context.document;
		} catch (RuntimeException re) {
			throw re;
		} catch (Throwable thw) {
			throw new HtmlParseException(ResourceContext.getBundledMessage("strip.html.document.error"), thw);
		}
    }
    
	public DOMFilterHandler() {
		// -1 has every bit set, so each policy bit the adapter tests (attributes, text, comments,
		// block bodies) is on, as long as the policy is kept as given.
		super(-1);
	}

    static class Context extends MarkupContext {
        Document document = null;
        Element current = null;
        
        public Context(Reader reader, boolean recordCommand) {
			super(reader, recordCommand);
			document = XMLBuilderDelegator.getEmptyDocument();
			current = document.createElement("html-dom");
			document.appendChild(current);
		}

		@Override
		protected void raisePlaneText(String text) {
			if (current == null)
				return;
			
			current.appendChild(current.getOwnerDocument().createTextNode(text));
		}
		
		@Override
        protected final void raiseTag(String name, boolean close) {
			// Climbs from current to the nearest element whose tag matches name ignoring case,
			// then makes that element's parent current; with html-dom > div > p open, closing div
			// moves current to html-dom. A close tag with no open match climbs to the document
			// node and resets current to the root.
			if (close) {
				while (!current.getTagName().equalsIgnoreCase(name)) {
					Node parent = current.getParentNode();
					if (!(parent instanceof Element)) {
						current = document.getDocumentElement();
						return;
					}
					
					current = (Element) parent;
				}
				Node parent = current.getParentNode();
				current = (parent instanceof Element) ? (Element) parent : document.getDocumentElement(); 
				return;
			}
			
			try {
				// DOM createElement rejects names that are not valid XML names with a
				// DOMException, which is reported as an HtmlParseException naming the tag.
				Element elm = document.createElement(name);
				(current == null ? document : current).appendChild(elm);
				current = elm;
			} catch (Throwable thw) {
				throw new HtmlParseException(ResourceContext.getBundledMessage("create.element.error", name), thw);
			}
		}

		@Override
        protected void raiseTagEnd(String name) {
		}

		@Override
		protected void raiseAttribute(String key, String value) {
			if (current == null)
				return;
			
			try {
				current.setAttribute(key, value);
			} catch (RuntimeException re) {
				re.printStackTrace();
				throw re;
			}
		}

		@Override
		protected void raiseBlankAttribute(String key) {
			if (current == null)
				return;
			
			try {
				current.setAttribute(key, Constant.BLANK_STRING);
			} catch (RuntimeException re) {
				re.printStackTrace();
				throw re;
			}
		}
		
		@Override
		protected void raiseComment(String comment) {
			current.appendChild(current.getOwnerDocument().createComment(comment));
		}
		
		@Override
		protected void raiseBlockTagBody(String body) {
			current.appendChild(current.getOwnerDocument().createCDATASection(body));
		}
	};
}
