/*
 * Holds a uri plus a map of string attributes, whose fields carry the MemberField element names
 * "uri" and "attr". getAttribute returns the live map, so callers add attributes through it.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.annotation.MemberField;

import java.util.Map;

public final class LoadEntry {

  public final String getUri() {
    return uri;
  }

  // ------------------------------------------------------------------------------
  public final Map<String, String> getAttribute() {
    return attribute;
  }

  // ------------------------------------------------------------------------------
  @Override
  public String toString() {
    // String.valueOf lets a null uri print as "null", giving uri@attributes in either case.
    return
        new StringBuilder(String.valueOf(uri))
            .append("@") //$NON-NLS-1$
            .append(attribute.toString()).toString();
  }

  // ------------------------------------------------------------------------------
  @MemberField(elementName = "uri")
  private String uri = null;

  // ------------------------------------------------------------------------------
  @MemberField(elementName = "attr", clazz = String.class)
  private final Map<String, String> attribute = new ArrayMap<String, String>();

}
