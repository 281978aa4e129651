/*
 * Bridges FreeMarker's TemplateMethodModel, which passes method arguments as strings, to an exec
 * that also receives the current Environment.
 */
package com.melrebex.broker.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public interface TemplateMethodModelMod extends TemplateMethodModel {
  TemplateModel exec(Environment env, List<String> args) throws TemplateModelException;

  /** FreeMarker's call of the method (name(args..)), with the arguments as text */
  @SuppressWarnings("unchecked")
  default Object exec(List args) throws TemplateModelException {
    // Environment.getCurrentEnvironment returns the environment bound to the calling thread while
    // a template is being processed.
    return exec(Environment.getCurrentEnvironment(), args);
  }
}
