/*
 * Implementations return null for a uri they can't resolve, so the next finder is tried.
 */
package com.melrebex.broker.common.digest.xml.resource;

public interface XMLInputSourceFinder {
   XMLInputSource accept(String uri);
}
