/*
 * Serializes a W3C DOM tree as indented XML text into an OutputStream. descriptDocument and
 * toString run the serializer into an in-memory buffer and return a String.
 * serializeDocumentToStream writes the declaration header, then hands each top-level child to
 * putNodeToBuffer, which recurses by node type and uses depth to choose the number of tabs. Text
 * and attribute values pass through normalizeToBuffer, which escapes them byte by byte.
 * canonicalMode turns CDATA into escaped text, expands entity references and writes CR and LF as
 * references.
 */
package com.melrebex.broker.util.xml;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLWriter implements XMLConstants {

	/**
	 * Serializes in non-canonical mode into a fresh buffer. On any failure it prints the stack
	 * trace and returns the exception text in place of XML, so the return value alone does not
	 * show whether serialization succeeded.
	 */
	public final static String descriptDocument(Document xml, String xmlEncoding)
	{
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			serializeDocumentToStream(xml, baos, xmlEncoding, false);
			// Decodes with the same xmlEncoding used to encode the node text. An unsupported
			// encoding name throws here and lands in the catch.
			return baos.toString(xmlEncoding);
		} catch (Exception exx) {
			exx.printStackTrace();
			return exx.toString();
		} finally {
			ObjectFinalizer.close(baos);
			baos = null;
		}
	}

	/**
	 * The encoding name in the header is encoded with the platform default charset, while node
	 * text uses xmlEncoding. A null xmlEncoding fails at the header. Each top-level child starts
	 * at depth 0.
	 */
	public final static void serializeDocumentToStream(Document document, OutputStream out, String xmlEncoding, boolean canonicalMode)
	{			
		write(out, HEADER_START);
		write(out, xmlEncoding.getBytes());
		write(out, HEADER_END);
		newline(out);

		Node node = document.getFirstChild();
		while ( node != null ){
			putNodeToBuffer( node, out, xmlEncoding, 0, canonicalMode );
			node = node.getNextSibling();
		}		
	}

	/**
	 * Encodes with Constant.FILE_ENCODING but decodes with the platform default charset. Any
	 * Throwable, including the one thrown for a document node, yields the node's own toString plus
	 * the message.
	 */
	public final static String toString(Node node)
	{
		if (node==null) 
			return "[NULL]";
		
		ByteArrayOutputStream out = null;
		try {
			out = ResourceContext.getByteArrayOutputStream();
			putNodeToBuffer(node, out, Constant.FILE_ENCODING, 0, false);
			return out.toString();
		} catch (Throwable thw) {
			return node.toString()+":"+thw.getMessage();
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	public final static void putNodeToBuffer(Node node, OutputStream out, String xmlEncoding, int depthSize, boolean canonicalMode)
	{
		// Set only for elements. After the switch they decide whether a closing tag is written and
		// whether it goes on its own indented line.
		boolean __HAS_CHILD__ = false;
		boolean __CONTAIN_ELEMENT__ = false;
		
		if (node == null) return;

		int type = node.getNodeType();
		switch (type)
		{
		case Node.ATTRIBUTE_NODE:
			break;

		// The opening and closing markers each start on a new line indented to depthSize.
		case Node.COMMENT_NODE:
			newline(out);
			for (int i=0;i<depthSize;i++) write(out, __TAB);
			write(out, __COMMENT_OPEN);
			write(out, node.getNodeValue(), xmlEncoding);
			newline(out);
			for (int i=0;i<depthSize;i++) write(out, __TAB);
			write(out, __COMMENT_CLOSE);
			break; 


		case Node.PROCESSING_INSTRUCTION_NODE:
			for (int i=0;i<depthSize;i++) write(out, __TAB);
			write(out, __PROCESSING_INSTRUCTION_NODE_OPEN);
			write(out, node.getNodeName(), xmlEncoding);
			String value = node.getNodeValue();
			if (value!=null && value.length()>0) {
				write(out, __BLANK);
				write(out, value, xmlEncoding);
			}
			write(out, __PROCESSING_INSTRUCTION_NODE_CLOSE);
			newline(out);
			break;

		case Node.CDATA_SECTION_NODE:
			// In canonical mode the CDATA content is written as ordinary escaped text, with no
			// CDATA markers.
			if (canonicalMode)
				normalizeToBuffer(node.getNodeValue(), xmlEncoding, out, canonicalMode);
			else {
				write(out, __CDATA_OPEN);
				write(out, node.getNodeValue(), xmlEncoding);
				write(out, __CDATA_CLOSE);
			}
			break;

		case Node.DOCUMENT_NODE:
			throw new RuntimeException("Docuement Node not allow here!!");

		case Node.DOCUMENT_TYPE_NODE:
			DocumentType doctype = (DocumentType)node;
			write(out, DOCTYPE_START);
			write(out, doctype.getName(), xmlEncoding);
			// Without a system id the tag is closed right after the name, and no public id is
			// written.
			if (doctype.getSystemId() != null) {
				write(out, DOCTYPE_MIDDLE);
				write(out, doctype.getSystemId(), xmlEncoding);
				write(out, DOCTYPE_END);
			} else {
				write(out, __TAG_CLOSE);
			}
			newline(out);
			break;

		case Node.ELEMENT_NODE:
			newline(out);
			for (int i=0;i<depthSize;i++) write(out, __TAB);

			//--실제 태그 
			write(out, __TAG_OPEN);
			write(out, node.getNodeName(), xmlEncoding);

			//--attribute filling 
			NamedNodeMap nodeMap = node.getAttributes();
			if ( nodeMap != null )
			{
				int attrLen = nodeMap.getLength();
				// Attributes are written in the order the NamedNodeMap returns them.
				Attr attrs[]= new Attr[attrLen];

				for (int i = 0; i < attrLen; i++){
					attrs[i] = (Attr)nodeMap.item(i);
				}

				for (int i = 0; i < attrs.length; i++ ){
					Attr attr = (Attr) attrs[i];
					write(out, __BLANK);//--blank
					write(out, attr.getNodeName(), xmlEncoding);
					write(out, __ATTR_OPEN);//--" mark
					normalizeToBuffer(attr.getNodeValue(), xmlEncoding, out, canonicalMode);
					write(out, __ATTR_CLOSE);//--" mark
				}
			}

			//--judge process
			NodeList nl = node.getChildNodes();

			// For example, <a/> with no children gets __NO_CHILD_TAG_CLOSE and no end tag. For
			// <a>x</a>, only a text child is present, so the end tag follows the text on the same
			// line.
			if ( nl != null && nl.getLength() != 0 ) 
			{
				__HAS_CHILD__ = true;
				write(out, __TAG_CLOSE);//--child tag open

				int size = nl.getLength();

				for ( int i = 0; i < size; i++ ) {
					Node subNode = nl.item(i);
					switch (subNode.getNodeType()){
					case Node.CDATA_SECTION_NODE:
					case Node.TEXT_NODE:
						break;

					// Any non-text child, comments included, moves the end tag to its own indented
					// line.
					default:
						__CONTAIN_ELEMENT__ = true;
						break;
					}

					putNodeToBuffer(subNode, out, xmlEncoding, depthSize + 1, canonicalMode);
				}

			} else {
				__HAS_CHILD__ = false;
				write(out, __NO_CHILD_TAG_CLOSE);
			}///--- end if
			break;

		case Node.ENTITY_REFERENCE_NODE:
			// In canonical mode the reference is replaced by the serialization of its children,
			// one level deeper.
			if (canonicalMode == true){
				nl = node.getChildNodes();
				if (nl != null) {
					int size = nl.getLength();
					for (int i = 0; i < size; ++i){
						putNodeToBuffer(nl.item(i), out, xmlEncoding, depthSize + 1, canonicalMode);
					}
				}
			} else {
				write(out, __N_PERCENT);
				write(out, node.getNodeName(), xmlEncoding);
				write(out, __SEMICOLON);
			}
			break;

		case Node.ENTITY_NODE:
			break;

		case Node.TEXT_NODE:
			String nodeValue = node.getNodeValue();
			// Text that is empty or only whitespace after trim is omitted, so the writer's own
			// newlines and tabs stand in for the parsed indentation.
			if (nodeValue!=null && nodeValue.trim().length()>0)
				normalizeToBuffer(nodeValue, xmlEncoding, out, canonicalMode);
			break;

		case Node.NOTATION_NODE:
			break;

		case Node.DOCUMENT_FRAGMENT_NODE:
			break;

		default:
			break;
		}//end switch( node.getNodeType() )

		//--closing tag
		if ((type == Node.ELEMENT_NODE) && __HAS_CHILD__){
			if (__CONTAIN_ELEMENT__){
				newline(out);
				for (int i=0;i<depthSize;i++) write(out, __TAB);
			}
			write(out, __END_TAG_OPEN);
			write(out, node.getNodeName(), xmlEncoding);
			write(out, __TAG_CLOSE);
		}

	}//end procedure



	/**
	 * Encoding failures are printed and swallowed, so the value is simply missing from the output.
	 */
	private final static void normalizeToBuffer(String source, String xmlEncoding, OutputStream out, boolean canonicalMode)
	{
		try {
			normalizeToBuffer(source.getBytes(xmlEncoding), out, canonicalMode);
		} catch (Throwable e){
			e.printStackTrace();
		}
	}


	/**
	 * Works on encoded bytes, not chars. In UTF-8 every byte of a multibyte character has its high
	 * bit set, so it never matches the ASCII cases and passes through unchanged.
	 */
	private final static void normalizeToBuffer(byte source[], OutputStream out, boolean canonicalMode)
	throws Exception
	{
		if (source==null) return;

		int size = source.length;
		for (int i = 0; i < size; i++){
			byte ch = source[i]; 

			switch (ch){
			case '&' :
				write(out, EXTR_AMP);
				break;
			case '<' :
				write(out, EXTR_LT);
				break;
			case '>' :
				write(out, EXTR_GT);
				break;
			case '\"' :
				write(out, EXTR_QUOT);
				break;

			// CR is written as a reference in canonical mode and kept as a raw byte otherwise. LF
			// below follows the same rule.
			case 0x0D :
				if (canonicalMode) {
					write(out, EXTR_SHARP);
					write(out, CR_CANONICAL);
					write(out, SEMI_COLON);
				} else {
					write(out, ch);
				}
				break;

			case 0x0A :
				if (canonicalMode) {
					write(out, EXTR_SHARP);
					write(out, LF_CANONICAL);
					write(out, SEMI_COLON);
				} else {
					write(out, ch);
				}
				break;

			// A backslash is replaced by DOUBLE_INVERT_SLASH in both modes.
			case (byte)'\\':
				write(out, DOUBLE_INVERT_SLASH);
				break;

			default : write(out, ch);
			break;
			}
		}
	}

	/**
	 * Encoding and stream errors are handed to ExceptionGW.filterThrowable and not thrown from
	 * here.
	 */
	private final static void write(OutputStream out, String msg, String encoding){
		try {
			write(out, msg.getBytes(encoding));
		} catch (Throwable thw){
			ExceptionGW.filterThrowable("xml write error", thw);
		}
	}

	private final static void write(OutputStream out, byte msg){
		write(out, new byte[]{msg});
	}

	private final static void write(OutputStream out, byte[] msg){
		try {
			out.write(msg);
		} catch (Throwable thw){
			ExceptionGW.filterThrowable("xml write error", thw);
		}
	}

	private final static void newline(OutputStream out){
		write(out, __NEW_LINE);
	}

}
