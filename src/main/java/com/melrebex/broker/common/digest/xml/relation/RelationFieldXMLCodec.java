/*
 * Serializes an object to an XML element and reads it back through a single shared codec instance.
 * On write, the element gets the class name in a clazz attribute, an optional constructor node
 * from XMLConstructorDecoderFactory, and the member fields produced by RelationFieldStruct. On
 * read, the object is created from the element first, and its fields are filled later by a
 * callback passed to DigestUtil.setup.
 */
package com.melrebex.broker.common.digest.xml.relation;

import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.common.digest.xml.XMLConstructorDecoder;
import com.melrebex.broker.common.digest.xml.XMLConstructorDecoderFactory;
import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.xml.XMLWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class RelationFieldXMLCodec extends XMLDigestCodec {

   private static final RelationFieldXMLCodec codec = new RelationFieldXMLCodec();

   public static final RelationFieldXMLCodec getCodec() {
      return codec;
   }

   private RelationFieldXMLCodec() {

   }

   public final int getPriority() { return 0; }

   /**
    * The digest prepare method runs before anything is written. Any failure is passed to
    * XMLDigestFailException.filter with code 4 and the object's string form. The method returns
    * true whenever filter returns normally.
    */
   protected final boolean write(Element elm, Object o) throws XMLDigestFailException {
      Document doc = elm.getOwnerDocument();
      Class clazz = o.getClass();

      DigestUtil.executeDigestPrepareMethod(o);
      elm.setAttribute("clazz", clazz.getName());

      try {
         XMLConstructorDecoder decoder = XMLConstructorDecoderFactory.getDecoder(clazz);
         // The constructor node is appended before the member fields, so it comes before them in
         // the element.
         if (decoder != null) {
            Node delm = decoder.convert(doc, o);
            elm.appendChild(delm);
         }

         RelationFieldStruct struct = RelationFieldStruct.lookup(clazz);

         struct.generateMemberFields(o, doc, elm);

      } catch (Throwable thw) {
         XMLDigestFailException.filter(
                 4,
                 StringUtils.getSequenceMappedMessage("xml.encode.error", String.valueOf(o)),
                 thw);
      }

      return true;
   }

   protected final Object read(Object parent, Node data) throws XMLDigestFailException {

      // Text, comment and other non-element nodes give null.
      if(!(data instanceof Element)) return null;

      final Element elm = (Element)data;
      final Class clazz = XMLSerializerDelegator.extractClass(elm);
      final Object initObject = XMLSerializerDelegator.createInializedObjectFromElement(clazz, elm);

      // Field initialization is deferred into this callback, which looks up the struct and fills
      // the fields. On failure, the serialized element is included in the filtered message.
      DigestUtil.setup(clazz, initObject, parent,
      new DigestUtil.ObjectInitializer() {
         public void initialize() throws Throwable {
            try {
               RelationFieldStruct struct = RelationFieldStruct.lookup(clazz);
               struct.initialize(initObject, elm);
            } catch(Throwable thw) {
               ExceptionGW.filterThrowable(
                   StringUtils.getSequenceMappedMessage(
                      "initialize.fields.error",
                      XMLWriter.toString(elm)
                   ),
                   thw
               );
            }
      }},
      true);

      return initObject;
   }
}
