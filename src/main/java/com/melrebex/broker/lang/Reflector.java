/*
 * Reads and writes named properties of objects or classes through reflection, resolving each name
 * once per class into a cached accessor. Map targets are accessed by key. For other targets, a
 * per-class ClassInfoCache from CLASS_CACHE holds one ReflectInfoCache per name, built by
 * searching the hierarchy for a field and for setter- or getter-shaped methods named either
 * exactly as the property or with a set/get/is prefix. Each entry is a lone getter, a lone setter,
 * or a chain that tries setters before the field. A delay helper wraps sleep or monitor waiting.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.HashedObjectContainer;
import com.melrebex.broker.util.TypeConvertUtil;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * jvm プロパティ取得の reflect をラップする util.<br>
 * <p>
 */
public final class Reflector {

  private final static boolean INNER_DEBUG = false;
  
  public static final void delay(Object lockHandle,long time){
    // A negative time returns immediately. With a lock and a time of 0, Object.wait(0) waits until
    // notified.
    if(time < 0)return;
    try{
      if(lockHandle == null){
        Thread.sleep(time);
        return;
      }
      synchronized(lockHandle){
        lockHandle.wait(time);
      }
    }catch(InterruptedException ie){
      CommonLogGW.debug("common.wait.interrupted");
    }catch(Throwable e){
      CommonLogGW.fatal("common.wait.error", e);
    }
  }
  
  private final static HashedObjectContainer<Class, ClassInfoCache> CLASS_CACHE = new HashedObjectContainer<Class, ClassInfoCache>(){
    // This builds a ClassInfoCache for a class; lookup reads entries through getInstance.
    protected final ClassInfoCache make(Class key){
      return new ClassInfoCache(key);
    }
  };
  
  public static final void setInstanceAttribute(Object target,String key,Object value){
    
    if(target instanceof Map){
      ((Map)target).put(key, value);
      return;
    }
    // A null target fails here, whereas getInstanceAttribute returns null for it.
    ClassInfoCache container = lookup(target.getClass());
    container.set(target, key, value);
  }
  
  public static final Object getInstanceAttribute(Object target,String key){
    
    if(target == null)return null;
    
    if(target instanceof Map){
      return ((Map)target).get(key);
    }
    
    ClassInfoCache container = lookup(target.getClass());
    return container.get(target, key);
  }
  
  public static final void setStaticAttribute(Class clazz,String key,Object value){
    ClassInfoCache container = lookup(clazz);
    // A null instance selects static access. FieldInfoCache.checkUpdate rejects this for a
    // non-static field.
    container.set(null, key, value);
  }
  
  public static final Object getStaticAttribute(Class clazz,String key){
    
    ClassInfoCache container = lookup(clazz);
    return container.get(null, key);
  }
  
  private static final ClassInfoCache lookup(Class clazz){
    return CLASS_CACHE.getInstance(clazz);
  }
  
  /**
   * For example, "name" becomes "setName"; an empty fieldName makes charAt throw.
   */
  public static final String getSetterMethodName(String fieldName){
    StringBuffer buffer = new StringBuffer();
    buffer.append("set");
    buffer.append(Character.toUpperCase(fieldName.charAt(0)));
    buffer.append(fieldName.substring(1));
    return buffer.toString();
  }
  
  /**
   * A true flag gives "getName" and a false flag gives "isName" for "name".
   */
  public static final String getGetterMethodName(String fieldName,boolean isStandardNaming){
    StringBuffer buffer = null;
    String methodName = null;
    try{
      buffer = new StringBuffer();
      buffer.append(isStandardNaming ? "get" : "is");
      buffer.append(Character.toUpperCase(fieldName.charAt(0)));
      buffer.append(fieldName.substring(1));
      methodName = buffer.toString();
    }finally{
      buffer = null;
    }  
    return methodName;
  }
  
  static class ClassInfoCache {
    
    final Class clazz;
    
    public ClassInfoCache(Class clazz){
      this.clazz = clazz;
    }
    
    final ReflectInfoCache lookup(String key){
      return cacheField.getInstance(key);
    }
    
    final void set(Object instance,String key,Object value){
      ReflectInfoCache cache = cacheField.getInstance(key);
      // A false result, for example a setter given an argument of the wrong type or an entry that
      // is a lone getter, is reported as a missing target.
      if(cache != null && cache.set(instance, value)){
        return;
      }
      throw new ReflectTargetMissingException(clazz, key);
    }
    
    final Object get(Object instance,String key){
      ReflectInfoCache cache = cacheField.getInstance(key);
      if(cache != null){
        return cache.get(instance);
      }
      throw new ReflectTargetMissingException(clazz, key);
    }
    
    final HashedObjectContainer<String, ReflectInfoCache> cacheField = new HashedObjectContainer<String, ReflectInfoCache>(){
      protected ReflectInfoCache make(String fieldName){
        // The field may be null; lookupMethod and lookupField treat Object as the end of the
        // hierarchy.
        Field field = lookupField(clazz, fieldName);
        List<Method> methods = null;
        try{
          // The list is handed back in the finally block, so every entry reads it only while it is
          // constructed and keeps no reference to it.
          methods = ResourceContext.getList();
          int setter = 0;
          int getter = 0;
          // Setter candidates are a one-argument void method named exactly as the property, or
          // setXxx; the list size after these calls is the setter count.
          lookupMethod(clazz, fieldName, SETTER_FILTER,methods);
          lookupMethod(clazz, getSetterMethodName(fieldName), SETTER_FILTER,methods);
          setter = methods.size();
          lookupMethod(clazz, fieldName, GETTER_FILTER,methods);
          lookupMethod(clazz, getGetterMethodName(fieldName,true), GETTER_FILTER,methods);
          lookupMethod(clazz, getGetterMethodName(fieldName,false), GETTER_FILTER,methods);
          // Every method added after the setters is a getter candidate. For example, "name" with
          // setName(String), getName() and no field gives setter 1 and getter 1, so a chain is
          // built.
          getter = methods.size() - setter;
          if(setter == 0 && getter == 1 && field == null){
            return new MethodGetterInfoCache(methods.get(0));
          }
          if(setter == 1 && getter == 0&& field == null){
            return new MethodSetterInfoCache(methods.get(0));
          }
          // The chain also covers the case where nothing was found: its get and set then throw
          // ReflectTargetMissingException.
          return new MethodInfoCacheChain(clazz,fieldName,methods,field);
        }finally{
          ResourceContext.recycleList(methods);
        }
      }
    };
  }
  
  static abstract class ReflectInfoCache<T extends AccessibleObject>{

    ReflectInfoCache(T field,boolean staticFlag,boolean finalFlag){
      this.accessable = field;
      this.staticFlag = staticFlag;
      this.finalFlag = finalFlag;
      if(this.accessable != null){
        // setAccessible(true) lets private members be used. A chain passes null and does its work
        // through the entries it wraps.
        this.accessable.setAccessible(true);
      }
    }
    
    final T accessable;
    final boolean staticFlag;
    final boolean finalFlag;

    final void checkUpdate(Object targetObject, Object argument){
      // Final fields cannot be written, and a non-static member needs a target instance.
      if(finalFlag){
        throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("final.accessable.is.unable.to.update",String.valueOf(accessable)));
      }
      if(!staticFlag && targetObject == null){
        throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("none.static.field.must.have.target.instance",String.valueOf(accessable)));
      }
    }
    
    final void checkSelect(Object targetObject){
      if(!staticFlag && targetObject == null){
        throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("none.static.field.must.have.target.instance",String.valueOf(accessable)));
      }    
    }
    
    /**
     * 
     * @param targetObject
     * @param argument 
     * @return 操作が成功した場合は true.失敗は false.
     */
    abstract boolean set(Object targetObject,Object argument);
    abstract Object get(Object targetObject);  
  }
  
  static class FieldInfoCache extends ReflectInfoCache<Field>{

    FieldInfoCache(Field field){
      super(field,Modifier.isStatic(field.getModifiers()),Modifier.isFinal(field.getModifiers()));
    }
    
    final boolean set(Object targetObject,Object argument){
      checkUpdate(targetObject,argument);
      try{
        // A failure such as a value of the wrong type is wrapped in ReflectTargetOperateException
        // rather than returning false.
        accessable.set(targetObject,argument);
        return true;
      }catch(Throwable thw){
        throw new ReflectTargetOperateException(ResourceContext.getBundledMessage("field.set.error",accessable.toString()), accessable, targetObject, argument, thw);
      }
    }
    
    final Object get(Object targetObject){
      checkSelect(targetObject);
      try{
        return accessable.get(targetObject);
      }catch(Throwable thw){
        throw new ReflectTargetOperateException(ResourceContext.getBundledMessage("field.set.error",accessable.toString()), accessable, targetObject, null, thw);
      }
    }
  }
  
  static class MethodSetterInfoCache extends ReflectInfoCache<Method>{

    final Class argTypes;
    final boolean primitive;
    
    MethodSetterInfoCache(Method method){
      super(method,Modifier.isStatic(method.getModifiers()),Modifier.isFinal(method.getModifiers()));
      Class[] array = method.getParameterTypes();
      switch(array.length){
        case 1:
          primitive = array[0].isPrimitive();
          // Class.isInstance is always false for a primitive class, so for a primitive parameter
          // the class that TypeConvertUtil returns for its name is tested instead.
          argTypes = primitive ? TypeConvertUtil.getObjectClassType(array[0].getName()) : array[0];
          break;
        default: throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("bean.method.must.have.only.one.argument", method.toString()));
      }
      // set never calls checkUpdate, so a setter declared final is still usable.
      if(method.getReturnType().equals(void.class)){
        return;
      }
      throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("bean.setter.method.must.have.void.return.type", method.toString()));
    }
    
    // 引数の型が一致しない場合は false を返す
    final boolean set(Object targetObject,Object argument){
      
      // A null argument fails isInstance, so a null is never passed to a setter; a chain then
      // falls back to its field.
      if(!argTypes.isInstance(argument)){
        return false;
      }
      try{
        accessable.invoke(targetObject,argument);
        return true;
      }catch(Throwable thw){
        throw new ReflectTargetOperateException(ResourceContext.getBundledMessage("method.set.error",accessable.toString()), accessable, targetObject, argument, thw);
      }
    }
    
    @Override
    Object get(Object targetObject) {
      // An entry built from a setter cannot be read.
      throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("bean.method.is.for.update",accessable.toString()));
    }
  }
  
  static class MethodGetterInfoCache extends ReflectInfoCache<Method>{

    final Class returnType;
    
    MethodGetterInfoCache(Method method){
      super(method,Modifier.isStatic(method.getModifiers()),Modifier.isFinal(method.getModifiers()));
      Class[] array = method.getParameterTypes();
      if(array != null && array.length > 0){
        throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("bean.getter.method.cannot.have.argument", method.toString()));
      }
      returnType = method.getReturnType();
      if(returnType.equals(void.class)){
        throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("bean.getter.method.cannot.have.void.return.type", method.toString()));
      }
    }
    
    // getter は更新を行わないため常に false を返す.
    final boolean set(Object targetObject,Object argument){
      return false;
    }
    
    final Object get(Object targetObject){
      try{
        // There is no checkSelect here: a null target on an instance getter fails inside invoke,
        // and the failure is wrapped.
        return accessable.invoke(targetObject,Constant.NULL_ARGS);
      }catch(Throwable thw){
        throw new ReflectTargetOperateException(ResourceContext.getBundledMessage("method.get.error",accessable.toString()), accessable, targetObject, null, thw);
      }
    }
  }
  
  final static class MethodInfoCacheChain extends ReflectInfoCache{

    final Class clazz;
    final FieldInfoCache field;
    final String name;
    final List<MethodSetterInfoCache> cacheForSetter;
    final MethodGetterInfoCache cacheForGetter;
    
    MethodInfoCacheChain(Class clazz,String fieldName,List<Method> list,Field field){
      super(null,false,false);
      this.clazz = clazz;
      // The wrapped field is only used when no setter accepts a value or no getter exists.
      this.field = field == null ? null : new FieldInfoCache(field);
      this.name = fieldName;
      cacheForSetter = new ArrayList<MethodSetterInfoCache>();
      MethodGetterInfoCache getter = null;
      for(Method method:list){
        Class[] args     = method.getParameterTypes();
        Class valueType = method.getReturnType();
        // Each setter is kept in list order, while each matching getter overwrites the previous
        // one, so the last wins. Because isXxx candidates are added after getXxx, an isXxx method
        // is preferred over getXxx.
        if(valueType.equals(void.class) && args.length == 1){
          MethodSetterInfoCache cache = new MethodSetterInfoCache(method);
          cacheForSetter.add(cache);
          continue;
        }
        if(!valueType.equals(void.class) && args.length == 0){
          getter = new MethodGetterInfoCache(method);
        }
      }
      cacheForGetter = getter;
    }
    
    //引数を受け付けた最初の setter に設定し、なければ field に設定
    final boolean set(Object targetObject,Object argument){
      boolean finished = false;
      for(MethodSetterInfoCache cache:cacheForSetter){
        // The first setter whose parameter type accepts the argument is used. For example, with
        // setValue(String) before setValue(Integer), an Integer argument gets false from the first
        // and is applied by the second.
        finished = cache.set(targetObject, argument);
        if(finished){
          return true;
        }
      }
      if(field == null){
        throw new ReflectTargetMissingException(clazz, name);
      }
      // The field path goes through checkUpdate, so a final field throws here.
      field.set(targetObject, argument);
      return true;
    }
    
    final Object get(Object targetObject){
      if(cacheForGetter != null){
        return cacheForGetter.get(targetObject);
      }
      if(field == null){
        throw new ReflectTargetMissingException(clazz, name);
      }
      return field.get(targetObject);
    }
  }

  public static final Field lookupField(Class clazz,String fieldName){
    // The search stops before Object and returns the first match from the subclass upward, so a
    // shadowing subclass field wins.
    if(clazz == Object.class)return null;
    for(Field field:clazz.getDeclaredFields()){
      if(field.getName().equals(fieldName)){
        return field;
      }
    }
    return lookupField(clazz.getSuperclass(),fieldName);
  }
  
  
  static interface MethodLookupFilter{
    abstract boolean match(Method method);
  }
  
  static final MethodLookupFilter SETTER_FILTER = new MethodLookupFilter(){
    public final boolean match(Method method){
      Class[] args     = method.getParameterTypes();
      Class valueType = method.getReturnType();
      if(valueType.equals(void.class) && args.length == 1){
        return true;
      }
      return false;
    }
  };
  
  static final MethodLookupFilter GETTER_FILTER = new MethodLookupFilter(){
    public final boolean match(Method method){
      Class[] args     = method.getParameterTypes();
      Class valueType = method.getReturnType();
      if(!valueType.equals(void.class) && args.length == 0){
        return true;
      }
      return false;
    }
  };
  
  /**
   * fieldName を持つメソッドを抽出する。<br>
   * @param clazz
   * @param fieldName
   * @param filter
   * @param methods
   */
  public static final void lookupMethod(Class clazz,String fieldName,MethodLookupFilter filter,List<Method> methods){
    // Object is never searched, so a property named "class" does not resolve to getClass. When
    // both a class and its superclass declare a matching method, both are added, which raises the
    // count and leads to a chain.
    if(clazz == Object.class || clazz.isInterface())return;
    for(Method method:clazz.getDeclaredMethods()){
      if(method.getName().equals(fieldName) && filter.match(method)){
        methods.add(method);
      }
    }
    lookupMethod(clazz.getSuperclass(),fieldName,filter,methods);
  }
}
