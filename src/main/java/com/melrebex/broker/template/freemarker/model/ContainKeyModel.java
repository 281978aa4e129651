/*
 * A template method that returns TRUE only when its first argument, as a string, is a key of the
 * root mapping. With no arguments, or with a root that is not a Map, it returns FALSE. Any further
 * arguments are ignored.
 */
package com.melrebex.broker.template.freemarker.model;

import com.melrebex.broker.template.freemarker.TemplateUtilities;

import freemarker.core.Environment;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

/**
 * root hash 에 해당 키가 있는지 확인한다
 * 
 */
public final class ContainKeyModel implements TemplateMethodModelMod {
  @SuppressWarnings("cast")
  @Override
  public final TemplateModel exec(Environment env, List<String> arguments) throws TemplateModelException {
    int ln;
    if (arguments == null || (ln = arguments.size()) == 0) {
      return TemplateBooleanModel.FALSE;
    }

    // String.valueOf turns a null argument into "null", which is then looked up as that key.
    String sub = String.valueOf(arguments.get(0));
    Object root = TemplateUtilities.getRootMapping(env);
    if (!(root instanceof Map)) {
      return TemplateBooleanModel.FALSE;
    }

    Map<String, Object> parent = (Map<String, Object>) root;
    // A key that is present with a null value still counts as contained.
    return parent.containsKey(sub) == true ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE;
  }
}
