/*
 * Maps a buffer event type number to its constant name in IBuffer.EVENT_NAME_MAP, reporting
 * negative or unknown types through ExceptionGW with code 131071.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

public final class BufferUtil {

  public final static String getEventName(int etype) {
    // A negative type is reported but the lookup still runs.
    if (etype < 0)
      ExceptionGW.filterMessage(
        131071, ResourceContext.getBundledMessage(
          "type.must.be.positive.value", String.valueOf(etype)));
    String name = IBuffer.EVENT_NAME_MAP.getConstantName(etype, null);
    if (name != null) return name;
    // An unknown type is reported, then null is returned if control comes back from filterMessage.
    ExceptionGW.filterMessage(
      131071, ResourceContext.getBundledMessage(
        "type.range.exceed", String.valueOf(etype)));
    return null;
  }
}
