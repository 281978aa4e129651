/*
 * Treats the uri as a local file path and wraps the file's content in an input source. It returns
 * null when the file can't be used or reading fails.
 */
package com.melrebex.broker.common.digest.xml.resource;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

final class LocalFileResourceInput implements XMLInputSourceFinder {

   private static final boolean INNER_DEBUG = false;

   public final XMLInputSource accept(String uri) {
      File contextFile = new File(uri);

      // Missing files, directories and unreadable files give null without raising an error.
      if(!contextFile.exists() || contextFile.isDirectory() ||  !contextFile.canRead()) return null;

      InputStream in = null;
      try {
         in = new FileInputStream(contextFile);
         return XMLInputSourceContext.create(XMLInputSource.TYPE_LOCALFILE_RESOURCE, uri, in);
      } catch(Throwable thw) {
         ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.document.from.local.file.error", uri), thw);
         return null;
      } finally {
         // The content has already been read into a string by create, so the stream can be closed
         // here.
         ObjectFinalizer.close(in);
      }
   }
}
