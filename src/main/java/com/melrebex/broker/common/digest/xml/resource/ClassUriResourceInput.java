/*
 * Resolves a dotted name to an .xml resource on the classpath through DigestClassLoader. It
 * returns null when the resource is absent or loading fails, which lets the next finder be tried.
 */
package com.melrebex.broker.common.digest.xml.resource;

import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.StringUtils;

import java.io.InputStream;

final class ClassUriResourceInput implements XMLInputSourceFinder {

   private static final boolean INNER_DEBUG = false;

   public final XMLInputSource accept(String uri) {
      // For example, "common.digest.config" becomes "common/digest/config.xml".
      String targetUri = uri.replace('.', '/').concat(".xml");
      InputStream in = null;
      try {
         ClassLoader loader = DigestClassLoader.getClassloader();
         in = loader.getResourceAsStream(targetUri);
         if(in == null) return null;

         return XMLInputSourceContext.create(XMLInputSource.TYPE_CLASS_RESOURCE, uri, in);
      } catch(Throwable thw) {
         ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.document.from.system.resource.error", uri), thw);
         return null;
      } finally {
         // XMLInputSourceContext.create reads the whole stream into a string before returning, so
         // closing it here is done after the body has been read.
         ObjectFinalizer.close(in);
      }
   }
}
