/*
 * Contract for reading and storing a charset name under any key object; LocaleManager passes the
 * current thread as that key.
 */
package com.melrebex.broker.util;

public interface LocaleContext {

  public String getStringHandleCharset(Object key);

  public void setStringHandleCharset(Object key, String charset);

}
