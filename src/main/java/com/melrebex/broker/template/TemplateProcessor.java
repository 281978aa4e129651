/*
 * Contract for a named template engine with a cache keyed by template name. make builds a template
 * from a stream, string or reader. create first consults the cache, and passing force as true
 * rebuilds the entry. lookup only reads the cache, and the two clear methods empty either all
 * entries or a single one.
 */
package com.melrebex.broker.template;

import java.io.InputStream;
import java.io.Reader;

public interface TemplateProcessor {
  public String getName();

  public TemplateInformation lookup(String templateId);
  
  public void clearTemplateCache();
  public void removeTemplateCache(String name);
  
  //***************** 创建模板（不写入缓存） ****************************
  public TemplateInformation make() throws Exception;
  public TemplateInformation make(InputStream in, String charset);
  public TemplateInformation make(String raw, String charset);
  public TemplateInformation make(Reader reader, String charset);
  public TemplateInformation make(String name, InputStream in, String charset);
  public TemplateInformation make(String name, String raw, String charset);
  public TemplateInformation make(String name, Reader reader, String charset);
  
  //***************** 获取并写入缓存 ***********************
  public TemplateInformation create(String name);
  public TemplateInformation create(String name, InputStream in, String charset);
  public TemplateInformation create(String name, String raw, String charset);
  public TemplateInformation create(String name, Reader reader, String charset);
  /**
   * This form has no source to build from; AbstractTemplateProcessor answers it with its blank,
   * invalid template.
   */
  public TemplateInformation create(String name, boolean force);
  public TemplateInformation create(String name, InputStream in, String charset, boolean force);
  public TemplateInformation create(String name, String raw, String charset, boolean force);
  public TemplateInformation create(String name, Reader reader, String charset, boolean force);
}
