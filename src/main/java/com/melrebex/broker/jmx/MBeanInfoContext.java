/*
 * Builds and caches one JMX MBeanInfo per implementation class from the methods of those
 * interfaces it declares directly whose names end in MBean. make pairs getX or isX readers with
 * setX writers by attribute name into attribute infos, turns every other method into an operation,
 * and adds no constructors or notifications. Class name serves as both class name and description.
 */
package com.melrebex.broker.jmx;

import com.melrebex.broker.util.HashedObjectContainer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * <p>
 * MBean 구현 클래스별 MBeanInfo cache. 구현 클래스가 구현한 "*MBean" 인터페이스의 메소드에서
 * standard MBean 규칙(getX/isX/setX 는 속성, 나머지는 오퍼레이션)으로 만든다.
 * </p>
 */
public final class MBeanInfoContext extends HashedObjectContainer<Class<?>, MBeanInfo> {

	private static final MBeanInfoContext context = new MBeanInfoContext();

	public static final MBeanInfoContext getContext() {
		return context;
	}

	private MBeanInfoContext() {
		super();
	}

	@Override
	protected final MBeanInfo make(Class<?> clazz) throws Throwable {
		// LinkedHashMap keeps attributes in first-seen order; a slot left null makes the attribute
		// read-only or write-only.
		final Map<String, Method[]> attrs = new LinkedHashMap<String, Method[]>(); // name -> {getter, setter}
		final ArrayList<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
		// getInterfaces returns only interfaces clazz declares itself, not those inherited from
		// superclasses.
		for (Class<?> inf : clazz.getInterfaces()) {
			if (!inf.getName().endsWith("MBean")) {
				continue;
			}
			for (Method method : inf.getMethods()) {
				final String name = method.getName();
				final int params = method.getParameterTypes().length;
				final Class<?> type = method.getReturnType();
				// A bare get (length 3) is no accessor and becomes an operation; getName() gives
				// attribute Name, and setName(x) returning void fills the same pair's setter slot.
				if (params == 0 && name.length() > 3 && name.startsWith("get") && type != void.class) {
					accessor(attrs, name.substring(3))[0] = method;
				} else if (params == 0 && name.length() > 2 && name.startsWith("is") && type == boolean.class) {
					accessor(attrs, name.substring(2))[0] = method;
				} else if (params == 1 && name.length() > 3 && name.startsWith("set") && type == void.class) {
					accessor(attrs, name.substring(3))[1] = method;
				} else {
					ops.add(new MBeanOperationInfo(name, method));
				}
			}
		}
		final ArrayList<MBeanAttributeInfo> infos = new ArrayList<MBeanAttributeInfo>();
		for (Map.Entry<String, Method[]> entry : attrs.entrySet()) {
			// The attribute name doubles as its description; this constructor throws
			// IntrospectionException when getter and setter types disagree, which make passes on.
			infos.add(new MBeanAttributeInfo(entry.getKey(), entry.getKey(), entry.getValue()[0], entry.getValue()[1]));
		}
		return new MBeanInfo(clazz.getName(), clazz.getName(), infos.toArray(new MBeanAttributeInfo[infos.size()]),
				new MBeanConstructorInfo[0], ops.toArray(new MBeanOperationInfo[ops.size()]), new MBeanNotificationInfo[0]);
	}

	/**
	 * Returns the shared getter/setter pair for name, creating an empty one on first use.
	 */
	private static final Method[] accessor(Map<String, Method[]> attrs, String name) {
		Method[] pair = attrs.get(name);
		if (pair == null) {
			attrs.put(name, pair = new Method[2]);
		}
		return pair;
	}
}
