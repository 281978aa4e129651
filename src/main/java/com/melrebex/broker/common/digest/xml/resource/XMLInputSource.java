/*
 * A SAX input source that carries a type code and a uri, acts as its own parse error handler, and
 * parses itself into a DOM Document. The string constructor may first run the raw text through the
 * template processor using the digest environment mapping, and can echo both texts to standard
 * output. createDocument locks a shared builder, points its error handler at this source and
 * parses. Parse problems are logged through the handler methods, and failures are filtered and
 * turned into a null result.
 */
package com.melrebex.broker.common.digest.xml.resource;

import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.template.TemplateProcessorFactory;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.xml.XMLBuilderDelegator;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class XMLInputSource extends InputSource implements ErrorHandler, Closeable {

   private static final boolean INNER_DEBUG = false;

   public static final String DOCUMENT_SOURCE_DATA_INDEX = "~input~source~";

   /**
    * These codes are found by their TYPE_ prefix when TYPE_MAP is built, and getTypeName maps a
    * code back to its constant name.
    */
   public static final int TYPE_SERVICE_RESOURCE = 0;
   public static final int TYPE_CLASS_RESOURCE = 1;
   public static final int TYPE_LOCALFILE_RESOURCE = 2;
   public static final int TYPE_SYSTEM_RESOURCE = 3;
   public static final int TYPE_RAW_RESOURCE = 4;
   public static final int TYPE_STREAM_RESOURCE = 5;
   public static final int TYPE_URL_RESOURCE = 6;

   private static final ClassConstantsMap TYPE_MAP;

   static {
      // Registers the echo switch with a default of false.
      CommonConfigure.regist("echo.xml.input.source", "false", "echo.xml.input.source.desc");
      TYPE_MAP = new ClassConstantsMap(XMLInputSource.class, "TYPE_");
   }

   public static final String getTypeName(long type) {
      return (String)TYPE_MAP.getMap().getKey(type);
   }

   final int type;
   final String uri;
   final String desc;

   private XMLInputSource(int type, String uri) {
      this.type = type;
      this.uri = uri;
      // A null uri is concatenated as "null", for example in raw sources.
      this.desc = getTypeName(type) + ":" + uri;
   }

   public XMLInputSource(int type, String uri, String raw) {
       this(type, uri);

       Object mapping = XMLDigestCodec.getDigestEnvMapping();
       // Without a mapping the raw text is parsed unchanged.
       final String convert = (mapping == null) ? raw : TemplateProcessorFactory.getFactory().convert(raw, Constant.XML_ENCODING, mapping);

       // The switch is read on each construction, so a change in configuration applies to the next
       // source created.
       boolean ECHO = CommonConfigure.getBoolean("echo.xml.input.source");

       if(ECHO) {
         System.out.println("++++++++++++++++++ ORG ++++++++++++++++++++");
         System.out.println(raw);
         System.out.println("++++++++++++++++++ CONVERT ++++++++++++++++++++");
         System.out.println(convert);
       }

       super.setCharacterStream(new StringReader(convert));
   }

   public XMLInputSource(int type, String uri, InputStream in) {
      this(type, uri);

      super.setByteStream(in);
   }

   /**
      파일이 너무 크면 OutOfMemory에러가 발생할수도 있다.
   */
   final Document createDocument(boolean check) {

      Document doc = null;

      try {
         DocumentBuilder builder =
            check ?
            XMLBuilderDelegator.getCheckDocumentBuilder() :
            XMLBuilderDelegator.getNoneCheckDocumentBuilder();

         synchronized(builder) {
            builder.setErrorHandler(this);

            doc = builder.parse(this);

            return doc;
         }
      } catch(Throwable thw) {
         ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("xml.parse.error", this.toString()), thw);
         return null;
      } finally {
         ObjectFinalizer.close(this);
      }
   }

   public final int getType() {
      return type;
   }

   public String toString() {
      return desc;
   }

   /**
    * Warnings are only logged and not rethrown, so the parse goes on.
    */
   public void warning(SAXParseException ex) throws SAXException  {
      CommonLogGW.warn(
          ResourceContext.getBundledMessage(
             "xml.parse.warning",
             toString(),
             getLocationString(ex),
             ex.getMessage()
          )
      );
   }

   /**
    * Recoverable errors are logged with the exception and not rethrown.
    */
   public void error(SAXParseException ex) throws SAXException {
      CommonLogGW.error(
          ResourceContext.getBundledMessage(
             "xml.parse.error",
             toString(),
             getLocationString(ex),
             ex.getMessage()
          ),
          ex
      );
   }

   public void fatalError(SAXParseException ex) throws SAXException {
      CommonLogGW.error(
          ResourceContext.getBundledMessage(
             "xml.parse.fatal",
             toString(),
             getLocationString(ex),
             ex.getMessage()
          ),
          ex
      );
   }

   private String getLocationString(SAXParseException ex) {
      StringBuffer str = new StringBuffer();

      String systemId = ex.getSystemId();
      if (systemId != null) {
         int index = systemId.lastIndexOf('/');
         if (index != -1) {
            systemId = systemId.substring(index + 1);
         }
         str.append(systemId);
      }
      str.append(':');
      str.append(ex.getLineNumber());
      str.append(':');
      str.append(ex.getColumnNumber());

      return str.toString();
   }

   public final void handle(short operation, String key, Object data, Node src, Node dst) { }

   public void close() throws IOException { }

}
