/*
 * Accepts the uri itself as XML text when it begins with an XML declaration; otherwise it returns
 * null.
 */
package com.melrebex.broker.common.digest.xml.resource;

final class RawContentResourceInput implements XMLInputSourceFinder {

   public final XMLInputSource accept(String uri) {
      // Needs at least ten characters, and the first six must match "<?xml " ignoring case.
      if(uri.length() >= 10 && uri.substring(0, 6).equalsIgnoreCase("<?xml ")) {
          XMLInputSource source = null;
          try {
             source = new XMLInputSource(XMLInputSource.TYPE_RAW_RESOURCE, null, uri);
          } catch(Exception e) {
             return null;
          }
        return source;
      }

      return null;
   }
}
