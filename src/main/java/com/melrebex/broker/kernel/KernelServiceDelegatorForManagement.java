/*
 * Reads, writes and invokes service members by name through reflection, using the per-class
 * reference maps cached in KernelServiceContext. An attribute is backed either by a Field or by a
 * no-argument getter Method; only Field-backed attributes can be written, and exported methods are
 * looked up in a separate map.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class KernelServiceDelegatorForManagement
{
  /**
   * Returns whatever the class's attribute reference stores under KEY_FIELD_INSTANCE, which
   * callers expect to be a Field or a Method.
   */
  static final Object getServiceAttributeField(KernelService service, String attributeName)
  {
    ArrayMap<String, KernelServiceAttributeReference> attrRefs;
    KernelServiceAttributeReference attr;
    Object field;

    attrRefs = KernelServiceContext.lookupAttributeReference(service.getClass());
    attr = attrRefs.get(attributeName);
    field = attr.getAttribute(KernelServiceAttributeReference.KEY_FIELD_INSTANCE);
    return field;
  }

  public static final Object getServiceAttributeValue(KernelService service, String attributeName)
  {
    Object field;
    field = getServiceAttributeField(service, attributeName);

    // A Field is read directly from the service; a Method is invoked with no arguments as a
    // getter.
    if (field instanceof Field)
    {
      try
      {
        return ((Field)field).get(service);
      }
      catch (Throwable thw)
      {
        ExceptionGW.filterMessage(
          -1,
          ResourceContext.getBundledMessage("service.attribute.extract.error", service.getServiceName(), attributeName)
        );
      }
    }
    else if (field instanceof Method)
    {
      try
      {
        return ((Method)field).invoke(service);
      }
      catch (Throwable thw)
      {
        ExceptionGW.filterMessage(
          -1,
          ResourceContext.getBundledMessage("service.attribute.extract.error", service.getServiceName(), attributeName)
        );
      }
    }
    // Any other kind of stored object is reported with its class name.
    ExceptionGW.filterMessage(
      -1,
      ResourceContext.getBundledMessage("invalid.service.attribute.getter.object", String.valueOf(service), attributeName, field.getClass().getName())
    );
    return null;
  }

  public static final void updateServiceAttribute(KernelService service, String attributeName, Object newValue)
  {
    Object field;
    field = getServiceAttributeField(service, attributeName);

    // Write support exists only for Field; a Method-backed attribute falls through to the
    // invalid-setter report.
    if (field instanceof Field)
    {
      try
      {
        ((Field)field).set(service, newValue);
      }
      catch (Throwable thw)
      {
        // Unlike the read path, the caught throwable is handed on together with the message.
        ExceptionGW.filterThrowable(
          -1,
          ResourceContext.getBundledMessage("service.attribute.update.error", service.getServiceName(), attributeName, String.valueOf(newValue)),
          thw
        );
      }
      return ;
    }
    ExceptionGW.filterMessage(
      -1,
      ResourceContext.getBundledMessage("invalid.service.attribute.setter.object", String.valueOf(service), attributeName, field.getClass().getName())
    );
  }

  static final Method getServiceExportedMethod(KernelService service, String methodName)
  {
    ArrayMap<String, KernelServiceMethodReference> methodRefs;
    KernelServiceMethodReference method;
    Method field;

    methodRefs = KernelServiceContext.lookupMethodReference(service.getClass());
    method = methodRefs.get(methodName);
    // Null when no exported method has that name; otherwise the Method stored under
    // KEY_METHOD_INSTANCE.
    field = (method == null) ? null : method.getTypedAttribute("KEY_METHOD_INSTANCE", Method.class);
    return field;
  }

  public static final Object invokeServiceMethod(KernelService service, String methodName, Object[] args)
  {
    Method method = getServiceExportedMethod(service, methodName);

    if (method == null)
    {
      ExceptionGW.filterMessage(
        -1,
        ResourceContext.getBundledMessage("export.method.not.found", String.valueOf(service), methodName)
      );
      return null;
    }
    // A failed invocation is returned as the Throwable rather than thrown, so callers must check
    // whether the result is a Throwable.
    try
    {
      return method.invoke(service, args);
    }
    catch (Throwable thw)
    {
      return thw;
    }
  }
}
