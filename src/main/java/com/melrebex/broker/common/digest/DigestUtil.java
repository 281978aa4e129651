/*
 * Runs a fixed lifecycle of annotated no-argument methods on an object by reflection, and also
 * copies or clones objects. setup can inject a parent into an annotated field, then runs the
 * initialize methods, the caller's initializer callback, the validation methods and, on request,
 * the static validation methods. It reuses one pooled method list, cleared between phases.
 * copyMemberField wraps a field copy in the same initialize-then-validate order, and clone builds
 * a copy through an encode and decode round trip. setup and the single-object helpers hand
 * failures to ExceptionGW rather than throwing them.
 */
package com.melrebex.broker.common.digest;

import com.melrebex.broker.annotation.DigestPrepareMethod;
import com.melrebex.broker.annotation.InitializeMethod;
import com.melrebex.broker.annotation.ParentAssign;
import com.melrebex.broker.annotation.StaticValidationMethod;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.common.digest.xml.relation.RelationFieldStruct;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class DigestUtil {
	
	private static final boolean INNER_DEBUG = false;
	
	/**
	 * Callback that setup runs after the initialize methods and before the validation methods, so
	 * it sees an object already prepared by them.
	 */
	public static interface ObjectInitializer {
		
		public void initialize() throws Throwable;
	}
	
	/**
	 * 初期化メソッドを実行
	 * 1.InitializeMethod.
	 * 2.ValidationMethod.
	 * withStaticの場合はStaticValidationMethodも実行する。
	 * @param initObject
	 */
	public static final void setup(
			Class baseClass, 
			Object initObject, 
			Object parent, 
			ObjectInitializer initializer, 
			boolean withStatic) {
		
		// A null baseClass means annotations are searched on the runtime class of initObject.
		Class clazz = (baseClass == null) ?initObject.getClass() :baseClass;
		
		List<Method> list = null;
		try {
			assignParentObject(clazz, initObject, parent);
			
			// The list comes from a shared pool and is handed back in the finally block, so it
			// must not be kept after setup returns.
			list = ResourceContext.getList();
			
			// 初期化メソッドの実行
			executeAnnotateMethods(clazz, initObject, InitializeMethod.class, list);
			
			// 初期化
			initializer.initialize();
			
			// 一貫性チェック
			list.clear();
			// The list is cleared first so the initialize methods found earlier are not run again
			// alongside the validation ones.
			executeAnnotateMethods(clazz, initObject, ValidationMethod.class, list);
			
			if(withStatic) {
				list.clear();
				executeAnnotateMethods(clazz, initObject, StaticValidationMethod.class, list);
			}
			
		}catch(Throwable thw) {
			// A failure in any phase, including the callback, is reported with the object's
			// description and the remaining phases are skipped.
			ExceptionGW.filterThrowable(
					StringUtils.getSequenceMappedMessage("initialize.method.invoke.error", initObject.toString()), 
					thw
					);
			
			return;
		}finally {
			ResourceContext.recycleList(list);
		}
	}
	
	private static final void assignParentObject(
			Class clazz, 
			Object initObject, 
			Object parent
			) throws Throwable {
		
		// With no parent there is nothing to assign, so no field lookup happens at all.
		if(parent == null) {
			return;
		}
		
		Field field = ReflectUtil.extractAnnotationMemberFields(clazz, ParentAssign.class, null);
		if(field == null) {
			return;
		}
		
		Class cls = field.getType();
		
		// Only a parent that is an instance of the annotated field's type is assigned; any other
		// parent leaves the field untouched without an error.
		if(cls.isInstance(parent)) {
			Reflector.setInstanceAttribute(initObject, field.getName(), parent);
			return;
		}else {
			return;
		}
	}
	
	public static final void executeInitializeMethods(Object initObject) {
		executeAnnotateMethods(initObject, InitializeMethod.class);
	}
	
	public static final void executeValidationMethods(Object initObject) {
		executeAnnotateMethods(initObject, ValidationMethod.class);
	}
	
	public static final void executeDigestPrepareMethod(Object initObject) {
		executeAnnotateMethods(initObject, DigestPrepareMethod.class);
	}
	
	/**
	 * Uses a fresh list and the object's runtime class, unlike setup's pooled list, and reports
	 * any failure instead of throwing it.
	 */
	public static final void executeAnnotateMethods(Object initObject, Class annotation) {
		ArrayList<Method> list = null;
		try {
			list = new ArrayList<Method>();
			executeAnnotateMethods(initObject.getClass(), initObject, annotation, list);
		}catch(Throwable thw) {
			ExceptionGW.filterThrowable(
					StringUtils.getSequenceMappedMessage("execute.annotated.method.error", 
							initObject.toString(), annotation.getName()), 
					thw
					);
		}
	}
	
	public static final void executeAnnotateMethods(
			Class clazz, 
			Object initObject, 
			Class annotation, 
			List<Method> list) throws Exception {
		
		ReflectUtil.extractAnnotationMemberMethod(clazz, annotation, list);
		
		for(int index = 0; index < list.size(); index++) {
			Method method = list.get(index);
			
			Class[] params = method.getParameterTypes();
			// A method with parameters cannot be called without arguments, so it is logged as a
			// warning and skipped while the others still run.
			if(params.length > 0) {
				CommonLogGW.warn(ResourceContext.getBundledMessage(
						"annotate.execute.method.has.param", 
						new String[] {clazz.getName(), method.getName()}));
				
				continue;
			}
			
			// Lets private annotated methods be invoked as well.
			method.setAccessible(true);
			method.invoke(initObject);
		}
	}
	
	public static final void copyMemberField(Object source, Object target) throws Throwable {
		
		Class sClass = source.getClass();
		Class tClass = target.getClass();
		
		Class clazz = null;
		// The more general of the two classes drives the copy. For a source of class B extending A
		// and a target of class A, B is not assignable from A, but A is assignable from B, so
		// clazz becomes A.
		if(sClass.isAssignableFrom(tClass)) {
			clazz = sClass;
		}else if(tClass.isAssignableFrom(sClass)) {
			clazz = tClass;
		}else {
			ExceptionGW.filterMessage(
					StringUtils.getSequenceMappedMessage("clone.digest.type.invalid", 
							sClass.toString(), tClass.toString()));
		}
		
		RelationFieldStruct struct = RelationFieldStruct.lookup(clazz);
		
		// The target is initialized before the copy, so copied fields replace what the initialize
		// methods set, and validation then checks the combined result.
		executeInitializeMethods(target);
		struct.copy(source, target);
		executeValidationMethods(target);
	}
	
	public static final Object clone(Object source) throws Exception {
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		
		try {
			out = new ByteArrayOutputStream();
			StreamSerializer.getSerializer().encode(out, source);
			
			byte[] array = out.toByteArray();
			in = new ByteArrayInputStream(array);
			
			Object clone = StreamSerializer.getSerializer().decode(in);
			return clone;
			
		}finally {
			// Both streams are closed even when encoding or decoding throws; the input stream is
			// still null if encoding fails.
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}
	}
}
