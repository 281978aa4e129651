package com.melrebex.broker.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public interface TemplateMethodModelMod extends TemplateModel {
  TemplateModel exec(Environment env, List<String> args) throws TemplateModelException;
}
