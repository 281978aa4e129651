/*
 * Caches named templates and routes each create overload through a cache check and then a build by
 * make. With force false and a non-null name, create returns the cached entry if there is one.
 * Otherwise it builds through make and stores the result under the name, replacing any earlier
 * entry. The name-less make overloads pass a null name to the three-argument makes left to
 * subclasses. make() with no source returns one shared BLANK template that reports itself invalid.
 */
package com.melrebex.broker.template;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.ArrayMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public abstract class AbstractTemplateProcessor implements TemplateProcessor {
  /**
   * Shared placeholder: convert returns null, process writes nothing, and destroy does nothing, so
   * the same instance can be cached under many names and be finalized with the cache repeatedly.
   */
  private static final TemplateInformation BLANK = new TemplateInformation() {
    public boolean isValidTemplate() {
      return false;
    }
    public final String convert(Object obj) {
      return null;
    }
    public final void process(Object data, OutputStream out) throws Exception {}
    public final void process(Object data, Writer out) throws Exception {}
    public final void destroy() {}
  };
  
  /**
   * Cache keyed by template name; lookup returns null for names never created.
   */
  final ArrayMap<String, TemplateInformation> map = new ArrayMap<String, TemplateInformation>();
  public final TemplateInformation lookup(String templateId) {
    return map.get(templateId);
  }
  private final TemplateInformation regist(String name, TemplateInformation info) {
    map.put(name, info);
    return info;
  }

  // ***************************************************
  // ********************清理方法************************
  // ***************************************************
  public void clearTemplateCache() {
    // Hands the whole cache to ObjectFinalizer, which finalizes every cached template at once.
    ObjectFinalizer.finalizeMap(map);
  }
  public void removeTemplateCache(String name) {
    // The entry is removed first and then the removed template is destroyed, so a later lookup of
    // that name returns null.
    ObjectFinalizer.destroy(map.remove(name));
  }

  
  // ***************************************************
  // *****************定义模版接口实现******************
  // ***************************************************
  public final TemplateInformation make() {
    return BLANK;
  }
  
  public final TemplateInformation make(InputStream in, String charset) {
    return make(null, in, charset);
  }
  
  public final TemplateInformation make(String raw, String charset) {
    return make(null, raw, charset);
  }
  
  public final TemplateInformation make(Reader reader, String charset) {
    return make(null, reader, charset);
  }
  
  public TemplateInformation create(String name) {
    return create(name, false);
  }
  
  public TemplateInformation create(String name, InputStream in, String charset) {
    return create(name, in, charset, false);
  }
  
  public TemplateInformation create(String name, String raw, String charset) {
    return create(name, raw, charset, false);
  }
  
  public TemplateInformation create(String name, Reader reader, String charset) {
    return create(name, reader, charset, false);
  }
  
  /**
   * Unlike the other create forms, this one checks the cache without testing name for null and
   * always stores the BLANK template from make(): create("a") twice returns the same cached BLANK,
   * and create("a", true) re-registers it.
   */
  public TemplateInformation create(String name, boolean force) {
    if(force == false) {
      final TemplateInformation cache = lookup(name);
      if(cache != null) {
        return cache;
      }
    }
    return regist(name, make());
  }
  
  public final TemplateInformation create(String name, InputStream in, String charset, boolean force) {
    // A null name skips the cache check, so each call builds a new template.
    if(force == false && name != null) {
      final TemplateInformation cache = lookup(name);
      if(cache != null) {
        return cache;
      }
    }
    return regist(name, make(name, in, charset));
  }
  
  public final TemplateInformation create(String name, Reader reader, String charset, boolean force) {
    if(force == false && name != null) {
      final TemplateInformation cache = lookup(name);
      if(cache != null) {
        return cache;
      }
    }
    return regist(name, make(name, reader, charset));
  }
  
  public final TemplateInformation create(String name, String raw, String charset, boolean force) {
    if(force == false && name != null) {
      final TemplateInformation cache = lookup(name);
      if(cache != null) {
        return cache;
      }
    }
    return regist(name, make(name, raw, charset));
  }

}
