/*
 * Static reflection helpers that invoke methods, create instances and collect annotated methods,
 * fields, annotations and interfaces by walking a class and then its superclass chain. The
 * collectors share one convention: a null result list returns the first match found, and a
 * non-null list gathers every match and makes the method return null. Lookups of fields by name
 * are memoized per class in a static map. Static field reads are delegated to Reflector's
 * per-class accessor cache.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.annotation.StaticInstanciateMethod;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.TypeConvertUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 対象BeanのメタデータをReflection経由で取得するユーティリティメソッド群.<br>
 * <p>
 */
public final class ReflectUtil implements PrimitiveObjectTypes {
  
  private static final boolean INNER_DEBUG = false;

  /**
   * method を呼び出す.呼び出し時に例外が発生した場合、notify が true のときのみ ExceptionGW に通知し、それ以外は無視する.<br>
   * 
   * @param instance
   * @param method
   * @param notify
   * @param arg
   */
  public static final void invokeMethod(Object instance, Method method,boolean notify, Object... arg) {
    // Any Throwable is caught here, including the InvocationTargetException that wraps an
    // exception thrown by the target; with notify false the failure is ignored.
    try{
      method.invoke(instance, arg);
    }catch(Throwable thw){
      if(notify){
        ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("invoke.method.error", String.valueOf(instance),method.toString()), thw);
      }
    }
  }

  /**
   * Each signature entry is loaded as a class through DigestClassLoader, and the matching param is
   * converted to that class in place, so the caller's params array is modified. Because getMethod
   * is used, only public methods (declared or inherited) are found, and a NoSuchMethodException
   * reaches the caller.
   */
  public static final Object invokeMethod(Object instance,String actionName,Object[] params,String[] signature)throws Exception{
    if(params == null || signature == null)throw new NullPointerException(ResourceContext.getBundledMessage("param.or.signature.is.null", String.valueOf(params),String.valueOf(signature)));

    int length = signature.length;
    if(params.length != length)throw new IllegalArgumentException(ResourceContext.getBundledMessage("missmatch.param.and.signature", String.valueOf(params.length),String.valueOf(signature.length)));
    Class[] classes = new Class[length];
    Class clazz = null;
    String className = null;
    for(int i=0;i < length;i++){
      className = signature[i];
      clazz = DigestClassLoader.loadSharedClass(className);
      params[i] = TypeConvertUtil.convert(params[i], clazz);
      classes[i] = clazz;
    }

    Class beanType = instance.getClass();
    Method method = beanType.getMethod(actionName, classes);
    return method.invoke(instance, params);
  }

  /**
   * @param obj1
   * @param obj2
   * @return 両方が null でなく等しい場合は true.
   */
  public static final boolean equal(Object obj1, Object obj2) {
    // Unlike Objects.equals, two nulls are not equal here: equal(null, null) returns false.
    if(obj1 == null || obj2 == null){
      return false;
    }
    return obj1.equals(obj2);
  }

  /**
   * 
   * @param clazz
   * @return StaticInstanciateMethod が付与されたメソッドがあればその戻り値、なければデフォルトコンストラクタで生成したインスタンス.<br>
   * @throws Exception 
   */
  public static final Object newInstance(Class clazz)throws Exception{
    // A null result list makes the search stop at the first annotated method, checked in clazz
    // first and then in its superclasses.
    Method method = extractAnnotationMemberMethod(clazz, StaticInstanciateMethod.class, null);
    if(method != null){
      // The receiver is null, so the annotated method must be static.
      Object obj = method.invoke(null, NULL_ARGS);
      if(obj == null){
        // A null factory result is reported and null is returned; the default constructor is not
        // tried as a fallback.
        ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("static.initiate.result.is.null", clazz.getName()));
        return null;
      }
      return obj;
    }
    try{
      // This needs an accessible no-argument constructor; any failure is passed to ExceptionGW and
      // null is returned.
      return clazz.newInstance();
    }catch(Throwable thw){
      ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("default.instanciate.fail",clazz.getName()), thw);
    }
    return null;
  }
  
  /**
   * Matches are inserted at indexes 0, 1, ... of each class level, so superclass methods land in
   * front of subclass methods. For example, if Sub declares a() and Base declares b(), the list
   * ends as [b, a].
   */
  public static final Method extractAnnotationMemberMethod(Class<?> clazz,Class<? extends Annotation> annotation,List<Method> results){
    Method[] methods = clazz.getDeclaredMethods();
    int i = 0;
    for(Method method:methods){
      if(method.isAnnotationPresent(annotation)){
        if(results == null){
          return method;
        }
        results.add(i++,method);
      }
    }
    Class subClazz = clazz.getSuperclass();
    if(subClazz != null){
      Method method = extractAnnotationMemberMethod(subClazz, annotation, results);
      // With a list the method always returns null, and callers read the list instead.
      if(results == null){
        return method;
      }
    }
    return null;
  }
  
  public static final Field extractAnnotationMemberFields(Class clazz,Class annotation,List<Field> resultList){
    return extractAnnotationMemberFields(clazz,clazz.getSuperclass(),annotation,resultList);
  }
  
  /**
   * The ordering rule is the same as for methods: fields of each superclass are inserted ahead of
   * those already collected. Recursion ends when superClazz is null.
   */
  public static final Field extractAnnotationMemberFields(Class clazz,Class superClazz,Class annotation,List<Field> resultList){
    Field[] fields = clazz.getDeclaredFields();
    int i = 0;
    for(Field field:fields){
      if(field.isAnnotationPresent(annotation)){
        if(resultList == null){
          return field;
        }
        resultList.add(i++,field);
      }
    }
    if(superClazz == null)return null;
    return extractAnnotationMemberFields(superClazz, superClazz.getSuperclass(), annotation, resultList);
  }
  
  public static final <T extends Annotation> T extractFieldAnnotations(Class clazz,Class<T> annotationType,List<T> resultList){
    return extractFieldAnnotations(clazz,clazz.getSuperclass(),annotationType,resultList);
  }
  
  /**
   * This works like the field search, but it collects the annotation instances instead of the
   * Field objects, superclass entries first.
   */
  public static final <T extends Annotation> T extractFieldAnnotations(Class clazz,Class superClazz,Class<T> annotationType,List<T> resultList){
    Field[] fields = clazz.getDeclaredFields();
    int i = 0;
    for(Field field:fields){
      T instance = field.getAnnotation(annotationType);
      if(instance != null){
        if(resultList == null){
          return instance;
        }
        resultList.add(i++,instance);
      }
    }
    if(superClazz == null)return null;
    return extractFieldAnnotations(superClazz, superClazz.getSuperclass(), annotationType, resultList);
  }
  
  public static final <T> T extractTypeAnnotation(Class clazz,Class<T> annotationType,List resultList){
    // Class.getAnnotation also returns @Inherited annotations from superclasses, so such an
    // annotation can be collected once per level. Unlike the other collectors, this one appends,
    // so subclass entries come first.
    T instance = (T)clazz.getAnnotation(annotationType);
    if(instance != null){
      if(resultList == null){
        return instance;
      }
      resultList.add(instance);
    }
    Class superClazz = clazz.getSuperclass();
    if(superClazz != null){
      return extractTypeAnnotation(superClazz, annotationType, resultList);
    }
    return null;
  }
   
  @SuppressWarnings("unchecked")
  public static final Object getStaticFieldValue(String uri,ClassLoader loader) {
    try{
      // The class name is split from the member name at the last dot: "a.b.C.FIELD" loads class
      // a.b.C and reads FIELD. A uri with no dot makes substring throw, and that case lands in the
      // catch.
      int idx = uri.lastIndexOf(".");
      Class clazz = loader.loadClass(uri.substring(0,idx));
      return Reflector.getStaticAttribute(clazz, uri.substring(idx + 1));
    }catch(Throwable thw){
      // On any failure the exception object is returned as the value, not thrown, so callers must
      // test the result's type.
      return new RuntimeException(StringUtils.getSequenceMappedMessage("static.field.extract.error",uri), thw);
    }
  }

  /**
   * Maps each class to a name-to-Field map covering its whole hierarchy. getFieldFromClass fills
   * it lazily, and entries are never removed.
   */
  final static HashMap<Class, Map<String,Field>> mapFields = new HashMap<Class, Map<String,Field>>();
  
  public static final Field getFieldFromClass(Class clazz,String fieldName){
    
    // An unknown field name returns null, both on a cache hit and right after the map is built.
    Map<String,Field> map = mapFields.get(clazz);
    
    if(map != null){
      return map.get(fieldName);
    }
    map = new HashMap<String,Field>();
    ReflectUtil.setFields(clazz, map);
    mapFields.put(clazz,map);
    return map.get(fieldName);
  }

  final static void setFields(Class clazz,Map<String,Field> map){
    Field[] fields = clazz.getDeclaredFields();
    for(int i=0;i<fields.length;i++){
      // Subclass fields are stored first, and containsKey keeps them, so a superclass field with
      // the same name does not replace a field that shadows it.
      if(!map.containsKey(fields[i].getName()))map.put(fields[i].getName(),fields[i]);
    }
    Class subClazz = clazz.getSuperclass();
    if(subClazz != null){
      ReflectUtil.setFields(subClazz, map);
    }
  }
  
  /**
   * The list receives the interfaces of clazz, their superinterfaces and those of every
   * superclass.
   */
  public static final void extractInterfaces(Class clazz,ArrayList<Class> list){
    Class[] inter = clazz.getInterfaces();
    extract(inter,list);
    Class superClass = clazz.getSuperclass();
    if(superClass != null){
      extractInterfaces(superClass, list);
    }
  }
  
  private static final void extract(Class[] interfaces, List<Class> list){
    for(Class elm:interfaces){
      // An interface that one class implements directly and that is already listed is removed and
      // appended again, which moves it to the end. For example, with Sub implementing A and B and
      // Base implementing A, [A, B] becomes [B, A].
      if(list.contains(elm)){
        list.remove(elm);
      }
      list.add(elm);
      extract(elm, list);
    }
  }
  
  private static final void extract(Class inter, List<Class> list){
    Class[] interfaces = inter.getInterfaces();
    for(Class elm:interfaces){
      // Superinterfaces are only added if absent, which also stops the recursion from repeating on
      // diamond-shaped hierarchies.
      if(!list.contains(elm)){
        list.add(elm);
        extract(elm, list);
      }
    }
  }

  /**
   * type が持つメソッドの中で、対象となる method を持っている場合はその method のintance を、そうでない場合は、null を返す.<br>
   * @param type
   * @param method
   * @return
   */
  public static final Method getMatchedMethod(Class type,Method method){
    if(type.isInterface()){
      throw new IllegalArgumentException(ResourceContext.getBundledMessage("target.class.is.interface",type.getName()));
    }
    // Only methods declared directly on type are compared, and a match needs the same name, the
    // same return type and identical parameter types in order.
    Method[] methods = type.getDeclaredMethods();
    for(Method elm:methods){
      if(elm.getName().equals(method.getName())){
        Class[] souce = elm.getParameterTypes();
        Class[] target = method.getParameterTypes();
        int length = souce.length;
        if(elm.getReturnType().equals(method.getReturnType()) && length == target.length){
          boolean match = true;
          for(int i=0;i<length;i++){
            if(!souce[i].equals(target[i])){
              match = false;
              break;
            }
          }
          if(match){
            return elm;
          }
        }
      }
    }
    return null;
  }

  public static final StackTraceElement getCallerStack(){
    StackTraceElement[] elements = new Exception().getStackTrace();
    // Index 0 is this method, 1 is its caller and 2 is the caller's caller. A shorter trace falls
    // back to its last element.
    return elements.length < 3 ? elements[elements.length - 1] : elements[2]; 
  }
  
  public static final void invokeMethod(Object instance,Method method) {
    invokeMethod(instance,method,NULL_ARGS);
  }

  public static final void invokeMethod(Object instance,Method method,Object... arg) {
    // This passes notify as false, so invocation failures through this overload and the
    // two-argument one are ignored.
    invokeMethod(instance,method,false,arg);
  }

}
