// A stand-in for the remote BPEL engine's admin MBean (AdminMBean), which can't be had: used only by the tests of the
// BPEL client (MBeanConnector, BpelCommandEntry), over JMX/RMI on 127.0.0.1.
package com.melrebex.broker.service.bpel.jmx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the remote BPEL engine's admin MBean ({@link AdminMBean}), which can't be had. It records every call as a
 * list of the method name and the arguments, and answers each method with the value set by {@link #answer(String, Object)}
 * (null if none).
 */
public final class AdminStandIn implements InvocationHandler {

	public final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());

	private final Map<String, Object> answers = Collections.synchronizedMap(new HashMap<String, Object>());

	public final AdminMBean mbean = (AdminMBean) Proxy.newProxyInstance(AdminMBean.class.getClassLoader(),
			new Class<?>[] { AdminMBean.class }, this);

	public void answer(String method, Object value) {
		answers.put(method, value);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return "AdminStandIn";
			}
		}
		List<Object> call = new ArrayList<Object>();
		call.add(method.getName());
		if (args != null) {
			call.addAll(Arrays.asList(args));
		}
		calls.add(call);
		return answers.get(method.getName());
	}
}
