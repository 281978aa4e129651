/*
 * Runs an admin MBean behind a JMX registry configured from engine.xml, then drives it in two
 * ways. First it calls through MBeanConnector and checks the arguments each engine call receives.
 * Then it sends console commands digested from console.xml and checks the lines they write to a
 * session. The engine records each call's name and arguments in calls, and answer sets the reply
 * for a named operation before that call is made. After the binder closes, a new connect must
 * fail, and the registry service on the test port is stopped and destroyed.
 */
package com.melrebex.broker.service.bpel.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.serivce.jmx.JMXDomainBinder;
import com.melrebex.broker.kernel.serivce.jmx.JMXRegistryService;
import com.melrebex.broker.kernel.serivce.jmx.JMXRootService;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.bpel.jmx.AdminStandIn;
import com.melrebex.broker.service.context.comm.ContextMessageHandler;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.template.impl.DefaultTemplateProcessor;
import com.melrebex.broker.util.param.CommonDataSheet;
import com.melrebex.broker.util.param.CommonRequest;
import com.melrebex.broker.util.param.CommonResponse;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MBeanConnectorTest {

	/**
	 * Puts env into the digest's environment mapping only while the XML is digested, so values
	 * such as the port reach the configuration. It removes the mapping in finally even when
	 * digesting throws, and returns only the first object iterate yields.
	 */
	private static <T> T load(String resource, Map<String, ?> env, Class<T> type) throws Exception {
		XMLDigestCodec.assignDigestEnvMapping(env);
		try {
			return XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(MBeanConnectorTest.class, resource, false), type)[0];
		} finally {
			XMLDigestCodec.removeDigestEnvMapping(env);
		}
	}

	/** a console session that keeps what the commands write */
	private static IoSession session(final List<Object> written) {
		// Session attributes live in this map so a command can store a value and read it back
		// later in the same session.
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		return (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] { IoSession.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "write":
						written.add(args[0]);
						return null;
					case "setAttribute":
						return attributes.put(args[0], args[1]);
					case "getAttribute":
						return attributes.get(args[0]);
					case "isConnected":
						return false;
					default:
						return null;
					}
				});
	}

	@Test(timeout = 60000)
	public void clientAndConsoleCommandsReachTheEngine() throws Throwable {
		// Stubs handed out by the registry carry this address, so the client connects over
		// loopback.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		DefaultTemplateProcessor.load(null);
		int port;
		// Binding port 0 and closing the socket at once yields a free port number for the registry
		// configured in engine.xml.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		AdminStandIn engine = new AdminStandIn();
		JMXDomainBinder binder = load("engine.xml", Collections.singletonMap("port", port), JMXDomainBinder.class);
		try {
			JMXRootService.getService().bind("bpel-engine", AdminMBean.BEAN_NAME, engine.mbean, AdminMBean.class);
			Credential credential = new Credential("admin");
			credential.setSingleRepositoryName("single");
			// Answers are set before connecting because connect issues the login call; the
			// returned credential's single repository name then appears in later calls.
			engine.answer("login", credential);
			CommonResponse count = new CommonResponse();
			count.setAffectCount(3);
			engine.answer("invoke", count);

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("x", "1");
			MBeanConnector connector = MBeanConnector.createInstance();
			connector.connect("127.0.0.1", port, "bpel", "admin", "secret");
			try {
				assertEquals(3, connector.invokeSingleLogic("logic-1", param, null).getAffectCount());
			} finally {
				connector.disconnect();
			}
			assertEquals(Arrays.asList("login", "admin", "secret"), engine.calls.get(0));
			List<Object> invoke = engine.calls.get(1);
			// The invoke call carries name, credential, repository, logic id, request and a
			// boolean; positions 0, 2 and 3 are checked here, and the credential, request and
			// boolean below.
			assertEquals(Arrays.asList("invoke", "single", "logic-1"), Arrays.asList(invoke.get(0), invoke.get(2), invoke.get(3)));
			assertEquals("admin", ((Credential) invoke.get(1)).getLoginName());
			assertEquals(param, ((CommonRequest) invoke.get(4)).getMap());
			assertEquals(false, invoke.get(5));

			CommonDataSheet sheet = new CommonDataSheet();
			sheet.setHeaders(new String[] { "USER_ID", "GROUP_CODE" });
			sheet.addRecords(new Object[] { "kim", "admin" });
			sheet.addRecords(new Object[] { "lee", "user" });
			CommonResponse users = new CommonResponse();
			users.setType(CommonResponse.TYPE_SHEET);
			users.setSheet(sheet);
			engine.answer("authGetUserList", users);
			engine.answer("repositoryReloadLogicParameterMetaData", count);
			ContextMessageHandler console = load("console.xml", Collections.emptyMap(), ContextMessageHandler.class);
			List<Object> written = new ArrayList<Object>();
			IoSession session = session(written);
			console.messageArrived(session, "users");
			console.messageArrived(session, "reload logic-1");
			// The users command writes one group:user line per sheet row in record order, and
			// reload writes the affect count 3 as update.result[3].
			assertEquals(Arrays.asList("admin:kim", "user:lee", "update.result[3]"), written);
			// Index 3 because login and invoke are calls 0 and 1 and the users command made call
			// 2; the reload call uses Credential.bypass instead of the login credential.
			assertEquals(Arrays.asList("repositoryReloadLogicParameterMetaData", Credential.bypass, "single", "logic-1"),
					engine.calls.get(3));
		} finally {
			binder.close();
		}
		try {
			// After the binder is closed, nothing answers on the port as a connector server, so
			// connect must throw a RuntimeException.
			MBeanConnector.createInstance().connect("127.0.0.1", port, "bpel", "admin", "secret");
			fail();
		} catch (RuntimeException unbound) {
		} finally {
			// The registry service created for the port is found among the root service's children
			// by its port, then stopped and destroyed so it does not keep holding the port.
			for (Object service : JMXRootService.getService().getChildServices()) {
				if (service instanceof JMXRegistryService && ((JMXRegistryService) service).getPort() == port) {
					((KernelService) service).stop();
					((KernelService) service).destroy();
				}
			}
		}
	}
}
