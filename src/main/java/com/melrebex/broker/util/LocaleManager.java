/*
 * Keeps one process-wide instance that answers charset and locale questions through a replaceable
 * LocaleContext. The static block loads locale.properties, which maps charset names to locale
 * names. The static getters ask the context for the current thread's charset and translate it with
 * those properties.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.InputStream;
import java.util.Properties;

public class LocaleManager {

  /**
   * Declared above the static block so it already exists when load runs. A missing or unreadable
   * file leaves it empty, and every lookup then falls back to Constant.LOCALE.
   */
  private static final Properties prop = new Properties();

  private static final LocaleManager instance;

  public static final LocaleManager getInstance() {
    return instance;
  }

  static {
    InputStream in = null;
    try {
      in =
          LocaleManager.class.getResourceAsStream("locale.properties"); //$NON-NLS-1$
      if (null != in) {
        prop.load(in);
      }
    } catch (Throwable thw) {
      thw.printStackTrace();
    } finally {
      ObjectFinalizer.close(in);
    }

    instance = new LocaleManager();
  }

  // ------------------------------------------

  private LocaleManager() {

  }

  /**
   * The default context ignores its key, so although callers pass the current thread, all threads
   * share one charset, and setCharset on any thread changes it for all of them.
   */
  private LocaleContext context = new LocaleContext() {

    String defaultCharset = Constant.FILE_ENCODING;

    public String getStringHandleCharset(Object key) {
      return defaultCharset;
    }

    public void setStringHandleCharset(Object key, String charset) {
      defaultCharset = charset;
    }

  };

  public final static String getLocale() {
    String charset =
        instance.getStringHandleCharset(Thread.currentThread());
    if (null == charset) {
      return Constant.LOCALE;
    }

    return prop.getProperty(charset, Constant.LOCALE);
  }

  public final static String getCharset() {
    return instance.getStringHandleCharset(Thread.currentThread());
  }

  public final static void setCharset(String charset) {
    instance.setStringHandleCharset(Thread.currentThread(), charset);
  }

  public final void setContext(LocaleContext context) {
    this.context = context;
  }

  public final String getStringHandleCharset(Object key) {
    // With no context, as after setContext(null), getCharset returns null and getLocale returns
    // Constant.LOCALE.
    if (null == this.context) {
      return null;
    }
    return this.context.getStringHandleCharset(key);
  }

  public final void setStringHandleCharset(Object key, String charset) {
    if (null == this.context) {
      return;
    }

    this.context.setStringHandleCharset(key, charset);
  }
}
