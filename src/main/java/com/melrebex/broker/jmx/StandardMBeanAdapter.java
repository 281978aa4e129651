/*
 * Base for dynamic MBeans. It sends single attribute reads and writes to subclass hooks and runs
 * operations by reflection on the subclass instance itself. getAttribute and setAttribute pass
 * AttributeNotFoundException through unchanged. They wrap any other throwable, after
 * ExceptionGW.filterException, in a ReflectionException. MBean metadata is looked up through
 * MBeanInfoContext for the concrete class and kept after the first call. Notifications come from
 * NotificationBroadcasterSupport.
 */
package com.melrebex.broker.jmx;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ReflectionException;

public abstract class StandardMBeanAdapter extends NotificationBroadcasterSupport 
										   implements DynamicMBean{

	protected StandardMBeanAdapter() {
		super();
	}

	public final Object getAttribute(String attribute) 
			throws AttributeNotFoundException, MBeanException, ReflectionException {
		try {
			return _getAttribute(attribute);
		} catch(AttributeNotFoundException anfe) {
			throw anfe;
		} catch(Throwable e) {
			throw new ReflectionException(ExceptionGW.filterException(e));
		}
	}
	
	/**
	 * Subclasses resolve a name here and should throw AttributeNotFoundException for unknown
	 * names, so callers get that type instead of a ReflectionException.
	 */
	protected abstract Object _getAttribute(String attribute) throws Throwable;
	
	public void setAttribute(Attribute attribute) 
			throws AttributeNotFoundException, InvalidAttributeValueException, 
				   MBeanException, ReflectionException {
		try {
			_setAttribute(attribute.getName(), attribute.getValue());
			return ;
		} catch(AttributeNotFoundException anfe) {
			throw anfe;
		} catch(Throwable e) {
			throw new ReflectionException(ExceptionGW.filterException(e));
		}
	}
	
	protected abstract void _setAttribute(String attribute, Object value) throws Throwable;
	
	public AttributeList getAttributes(String[] attributes) {
		return null;
	}
	
	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}
	
	/**
	 * Operations are found by name and signature on this object. An Exception becomes a
	 * ReflectionException, and anything else, such as an Error, reaches the second catch and
	 * becomes an MBeanException. Both carry a bundled message naming the action.
	 */
	public final Object invoke(String actionName, Object[] params, String[] signature) 
				throws MBeanException, ReflectionException {
		try {
			return ReflectUtil.invokeMethod(this, actionName, params, signature);
		} catch (Exception e) {
			throw new ReflectionException(e, 
										  ResourceContext.getBundledMessage("mbean.invoke.exception", 
												  							actionName));
		} catch(Throwable thw) {
			throw new MBeanException(new Exception(thw),
									 ResourceContext.getBundledMessage("mbean.invoke.error", 
											 						   actionName));
		}
	}
	
	private MBeanInfo cacheInfo = null;
	
	public MBeanInfo getMBeanInfo() {
		if((cacheInfo == null)) {
			// Looked up once per instance, keyed by runtime class, and later calls return the
			// stored info.
			cacheInfo = MBeanInfoContext.getContext().getInstance(getClass());
		}
		return cacheInfo;
	}
}
