/*
 * Base class for a built template that renders data to a String, an OutputStream or a Writer, and
 * is released through Destroyable; it counts as valid unless isValidTemplate is overridden.
 */
package com.melrebex.broker.template;

import com.melrebex.broker.lang.Destroyable;

import java.io.OutputStream;
import java.io.Writer;

public abstract class TemplateInformation implements Destroyable {

  public abstract String convert(final Object data);
  
  public abstract void process(final Object data, OutputStream out) throws Exception;
  
  public abstract void process(final Object data, Writer out) throws Exception;
  
  public boolean isValidTemplate() {
    return true;
  }
}
