/*
 * Every hook is empty or returns a neutral value, so a handler for one model type overrides only
 * the events it needs. getTargetClassName gives the base name back unchanged, getDefaultAttribute
 * returns null, and modelValdate is declared to throw any Throwable.
 */
package com.melrebex.broker.model;

/**
    * 特定のモデルのそれぞれのイベントに対して何らかのアクションをおこすための抽象クラスです。<br>
    * 
    */
public abstract class ModelHandler<T extends AttributeModel> {

    public String getTargetClassName(String baseName) { return baseName; }

    public void modelInspect(T model) { }

    public void syncAttributeRelation(T model) { }

    public void modelValdate(T model) throws Throwable { }

    /**
    * 基本となる属性が別意に定義された場合に、オーバライドして定義することができます。<br>
    *
    */
    public Object getDefaultAttribute(T model, String key) { return null; }

    public void modelCreate(T model) { }
    public void modelActivate(T model) { }
    public void modelDeactivate(T model) { }
    public void modelDestroy(T model) { }

    public void valueChanged(T model, String key, int type, Object targetValue, Object targetOption, Object addValue, Object addOption) { }
}
