/*
 * Builds DOM Documents from raw strings, class resources, files, URLs, streams, or a uri resolved
 * by the registered finders. Every stream path goes through create(int, String, InputStream),
 * which reads the whole body into a string, so template conversion applies to all of them. Each
 * method closes its stream in a finally block.
 */
package com.melrebex.broker.common.digest.xml.resource;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.io.LocalFileValidator;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.xml.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;

public final class XMLInputSourceContext {

   private static final boolean INNER_DEBUG = false;

   /**
      외부에 해당되는 제어자가 Enviroment영역의 값을 조합하여 처리하는 기능
   */
   public static final String regulate(String raw) {
      // Parses the text without validation and serializes it again as utf-8, so template
      // substitution shows up in the result. A null document or any failure returns the input
      // unchanged.
      try {
         Document doc = create(raw, false);
         if(doc == null) return raw;

         String convert = XMLUtil.getDocumentToString(doc, "utf-8", false);
         return convert;
      } catch(Throwable ignore) {
         return raw;
      }
   }

   public static final Document create(String raw, boolean check) throws Exception {
      return new XMLInputSource(XMLInputSource.TYPE_RAW_RESOURCE, null, raw).createDocument(check);
   }

   public static final Document create(Class clazz, String resourceName, boolean check) {
      InputStream in = null;
      try {
         in = clazz.getResourceAsStream(resourceName);
         if(in == null) return null;

         // The description uri takes the form "name@ClassName".
         return create(XMLInputSource.TYPE_CLASS_RESOURCE, resourceName + "@" + clazz.getName(), in).createDocument(check);
      } finally {
         ObjectFinalizer.close(in);
      }
   }

   public static final Document create(File file, String charset, boolean check) {

      // The file is checked before it is opened. A FileNotFoundException is wrapped in a
      // RuntimeException that carries the absolute path.
      LocalFileValidator.validateFileStatus(file, 13);

      InputStream in = null;
      try {
         in = new FileInputStream(file);

         return create(XMLInputSource.TYPE_LOCALFILE_RESOURCE, file.getAbsolutePath(), in).createDocument(check);
      } catch (FileNotFoundException e) {
         throw new RuntimeException((ResourceContext.getBundledMessage("create.document.from.local.file.error", file.getAbsolutePath())), e);
      } finally {
         ObjectFinalizer.close(in);
      }
   }

   /**
    * Exceptions from openStream are passed to the caller.
    */
   public static final Document create(URL url, boolean check) throws Exception {
      InputStream in = null;
      try {
         in = url.openStream();
         return create(XMLInputSource.TYPE_URL_RESOURCE, url.toString(), in).createDocument(check);
      } finally {
         ObjectFinalizer.close(in);
      }
   }

   public static final Document createFromStream(InputStream in, boolean check) {
      return create(XMLInputSource.TYPE_STREAM_RESOURCE, "stream.direct", in).createDocument(check);
   }

   // ex) common.digest.config
   public static final Document createFromUri(String uri, boolean check) {
      // Finders are tried in list order, and the first non-null source is parsed. A parse that
      // returns null is not retried with later finders. For example, "common.digest.config" tries
      // "common/digest/config.xml" on the classpath, then a file with that literal name, then
      // "common/digest/config/service.xml", then the system resource, and finally raw XML, which
      // it is not.
      ArrayList<XMLInputSourceFinder> array = source;
      int length = array.size();

      for(int i = 0; i < length; i++) {
         XMLInputSourceFinder input = array.get(i);
         XMLInputSource copy = input.accept(uri);
         if(copy != null) return copy.createDocument(check);
      }

      if(DebugEchoEvent.isEnable())
         DebugEchoEvent.fire(ResourceContext.getBundledMessage("cannot.find.uri.resource", uri));

      return null;
   }

   public static final XMLInputSource create(int type, String uri, InputStream in) {
      return new XMLInputSource(type, uri, XMLUtil.readXmlBodyFromStream(in));
   }

   /**
    * The static block below fixes the order in which the finders are tried.
    */
   private static final ArrayList<XMLInputSourceFinder> source = new ArrayList<XMLInputSourceFinder>();

   static {
       source.add(new ClassUriResourceInput());
       source.add(new LocalFileResourceInput());
       source.add(new ServiceResourceInput());
       source.add(new SystemUriResourceInput());
       source.add(new RawContentResourceInput());
   }
}
