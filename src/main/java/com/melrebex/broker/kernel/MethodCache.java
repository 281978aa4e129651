/*
 * Builds, for a class, a map from method name to a reference describing each method marked with
 * ExportServiceMethod: name, return type, the Method itself, bundled description texts and one
 * argument reference per parameter. make collects the annotated methods into a pooled list and
 * turns each into a reference through makeMethodReference, which calls makeArgumentReference per
 * parameter. The list goes back to ResourceContext in finally, even when building throws.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.annotation.ExportServiceArgument;
import com.melrebex.broker.annotation.ExportServiceMethod;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.HashedObjectContainer;
import com.melrebex.broker.util.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

final class MethodCache extends HashedObjectContainer<Class, ArrayMap<String, KernelServiceMethodReference>> {

	@Override
	protected final ArrayMap<String, KernelServiceMethodReference> make(Class key){
		ArrayMap<String, KernelServiceMethodReference> methods = new ArrayMap<String, KernelServiceMethodReference>();
		List<Method> list = null;
		try{
			list = ResourceContext.getList();
			ReflectUtil.extractAnnotationMemberMethod(key, ExportServiceMethod.class, list);
			int length = list.size();
			for(int i = 0; i < length; i++){
				Method method = list.get(i);
				KernelServiceMethodReference ref = makeMethodReference(method);
				// Entries are keyed by the plain method name, not by the full signature.
				methods.put(ref.getStringAttribute("KEY_METHOD_NAME"), ref);
			}
			return methods;
		}finally{
			ResourceContext.recycleList(list);
		}
	}

	static final KernelServiceMethodReference makeMethodReference(Method method){
		KernelServiceMethodReference ref = new KernelServiceMethodReference();

		Class returnType = method.getReturnType();
		// The KEY_ARGS list is taken from the fresh reference and filled in place below, so the
		// reference must already hold it.
		List<KernelServiceArgumentReference> args = ref.getTypedAttribute("KEY_ARGS", List.class);
		ExportServiceMethod anno = method.getAnnotation(ExportServiceMethod.class);

		ref.setAttribute("KEY_METHOD_NAME", method.getName());
		ref.setAttribute("KEY_RETURN_TYPE", returnType.getName());
		ref.setAttribute("KEY_METHOD_INSTANCE", method);
		ref.setAttribute("KEY_METHOD_DESCRIPTION", ResourceContext.getBundledMessage(anno.methodDesc()));
		ref.setAttribute("KEY_RETURN_DESC", ResourceContext.getBundledMessage(anno.returnDesc()));

		Annotation[][] argAnnotations = method.getParameterAnnotations();
		int length = argAnnotations.length;
		Class[] argTypes = method.getParameterTypes();
		// Annotations and types are paired by index; if their counts differ, ExceptionGW gets the
		// message and null is returned.
		if(length != argTypes.length){
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("export.method.argument.def.invalid", method.getName()));
			return null;
		}

		for(int i = 0; i < length; i++){
			Annotation[] annos = argAnnotations[i];
			// Sequences start at 1, so the first parameter's default name is arg1.
			KernelServiceArgumentReference argRef = makeArgumentReference(method, i + 1, argTypes[i], annos);
			args.add(argRef);
		}
		return ref;
	}

	static final KernelServiceArgumentReference makeArgumentReference(Method method, int sequence, Class<?> type, Annotation[] annos){
		KernelServiceArgumentReference ref = new KernelServiceArgumentReference();
		int length = annos.length;
		ExportServiceArgument anno = null;
		for(int i = 0; i < length; i++){
			if(annos[i] instanceof ExportServiceArgument){
				anno = (ExportServiceArgument)annos[i];
				break;
			}
		}
		// Without ExportServiceArgument both texts fall back to arg plus the sequence, e.g. arg3
		// for the third parameter. A name that StringUtils.isNull rejects also falls back, but a
		// present annotation's description is always looked up in the bundle.
		ref.setAttribute("KEY_DESC", anno == null ? "arg".concat(String.valueOf(sequence)) : ResourceContext.getBundledMessage(anno.desc()));
		ref.setAttribute("KEY_NAME", anno == null || StringUtils.isNull(anno.name(), true) ? "arg".concat(String.valueOf(sequence)) : ResourceContext.getBundledMessage(anno.name()));
		ref.setAttribute("KEY_TYPE", type.getName());
		return ref;
	}
}
