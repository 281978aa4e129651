/*
 * Loads a TemplateModel class by name through a container and binds the instance to a global
 * template variable. A class that fails to load, fails to instantiate, or is not a TemplateModel
 * becomes an error model, and delegate turns that into a TemplateException.
 */
package com.melrebex.broker.template.freemarker.model;

import com.melrebex.broker.util.HashedObjectContainer;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.util.Map;

/**
 * Bean 을 template model 로 loading 하여 처리하도록 한다
 * 
 */
public final class BeanTemplateModel extends TemplateDelegateModel.Impl {
    /**
     * Carries a load failure through the container in place of a real model. thw is null when the
     * class loaded but is not a TemplateModel.
     */
    static final class InitializeErrorModel implements TemplateModel {
	final String message;
	final Throwable thw;

	InitializeErrorModel(String message, Throwable thw) {
	    this.message = message;
	    this.thw = thw;
	}
    }

    /**
     * 모델이 로딩 되므로 동일한 모델은 한번만 읽도록 한다
     */
    static final HashedObjectContainer<String, TemplateModel> container = new HashedObjectContainer<String, TemplateModel>() {
	@Override
	protected TemplateModel make(String key) {
	    try {
		// Uses the class's public no-argument constructor. Any Throwable, including linkage
		// errors, is caught and recorded rather than thrown.
		Class clazz = Class.forName(key);
		Object instance = clazz.newInstance();
		if (instance instanceof TemplateModel)
		    return (TemplateModel) instance;
		else
		    return new InitializeErrorModel(key + " is not template model", null);
	    } catch (Throwable thw) {
		return new InitializeErrorModel("load template model error", thw);
	    }
	}
    };

    @Override
    protected final void delegate(Environment env, Map<String, String> args) throws TemplateException {
	// 변수명
	String var = args.get("var");
	String clazzName = args.get("clazz");

	// Example: <@bean var="m" clazz="a.B"/> gets the model for a.B and binds it as the global m.
	TemplateModel model = container.getInstance(clazzName);
	if (model instanceof InitializeErrorModel) {
	    InitializeErrorModel elm = (InitializeErrorModel) model;
	    throw new TemplateException(elm.message, elm.thw, env);
	}
	env.setGlobalVariable(var, model);
    }
}
