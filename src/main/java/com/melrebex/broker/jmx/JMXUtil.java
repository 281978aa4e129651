package com.melrebex.broker.jmx;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.InetUtil;
import com.melrebex.broker.util.param.CommonDataSheet;

import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;

import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

/**
 * <p>
 * JMXService URL, Registry 객채, 등등 관련 util class.
 * </p>
 * 
 */
public final class JMXUtil {
	static {
		// Registers the default "1000". It is read on every createSocket call, so a changed value
		// applies to the next registry connection.
		CommonConfigure.regist("jmx.client.socket.factory.create.timeout", "1000",
				"jmx.client.socket.factory.create.timeout.desc");
	}
	private static final RMIClientSocketFactory socketFactory = new RMIClientSocketFactory() {
		// JMX Client 용 Socket Factory 객채.
		public final Socket createSocket(String host, int port) throws IOException {
			return InetUtil.createSocket(host, port,
					CommonConfigure.getInteger("jmx.client.socket.factory.create.timeout"));
		}
	};

	/**
	 * <p>
	 * 지정된 파라미터에 대한 JMXServiceURL 구성문을 생성해서 반환한다.
	 * </p>
	 * 
	 * @param host
	 *            host name
	 * @param port
	 *            port number
	 * @param mountPoint
	 *            대상 endpoint 명칭
	 * @return jmx service url
	 */
	public static final JMXServiceURL createServiceURL(String host, int port, String mountPoint) {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			buffer.append("/jndi/rmi://");
			buffer.append(host);
			buffer.append(':');
			buffer.append(String.valueOf(port));
			buffer.append('/');
			buffer.append(mountPoint);
			return new JMXServiceURL("rmi", host, port, buffer.toString());
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(-1,
					ResourceContext.getBundledMessage("create.jmx.service.url.error", host, String.valueOf(port), mountPoint),
					thw);
			return null;
		} finally {
			// Runs on failure too. buffer is still null if getAppendable threw.
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * <p>
	 * 대상 JMX Registry 서버가 활성화 되어 있는지 check 한다.
	 * </p>
	 * 
	 * @param host
	 *            JMX Service 컨테이너 호스트
	 * @param port
	 *            JMX Service 컨테이너 서비스 포트
	 * @return 대상 Registry 가 활성중이면 반환, 아니면 <tt>null</tt> 반환
	 * @throws Exception
	 *             명시적 Exception 없음. 모든 처리 중 Exception 은 null return 처리.
	 */
	public static final Registry checkRegistryList(String host, int port) throws Exception {
		try {
			Registry registry = LocateRegistry.getRegistry(host, port, socketFactory);
			// getRegistry only builds a stub. list() is the call that actually contacts the
			// registry.
			registry.list();
			// JMX service available.
			return registry;
		} catch (Throwable thw) {
		}
		return null;
	}

	/**
	 * <p>
	 * 지정된 host, port 에 대한 Registry 에 등록된 대상 목록을 반환한다. 정상적으로 결과를 가져오지 못한 경우에는 예외를 반환한다.
	 * </p>
	 * 
	 * @param host
	 *            JMX Service 컨테이너 호스트
	 * @param port
	 *            JMX Service 컨테이너 서비스 포트
	 * @return 등록된 대상 목록
	 * @throws Exception
	 *             결과 생성 중 발생 에외. 이 메서드에서 예외를 외부로 전파하는 이유는 특정 예외의 경우 좀더 자세한 문제 파악이 요구될
	 *             수 있기 때문이다.
	 */
	public static final String[] getRmiRegistryList(String host, int port) throws Exception {
		// Unlike checkRegistryList, every exception propagates to the caller.
		Registry registry = LocateRegistry.getRegistry(host, port, socketFactory);
		return registry.list();
	}

	static final String[] LOCAL_INDEXES = { "localhost", "127.0.0.1", "0.0.0.0" };

	public static final boolean isConnectionError(Throwable thw) {
		return true;
	}

	/**
	 * <p>
	 * 스레드 정보 배열에서 '강제 문자열 변환을 방지하기 위해 복사 문자열 배열을 생성해서 반환한다. CommonDataSheet 를 반환하도록 함으로서
	 * 외부의 강제 형변환을 차단한다.
	 * </p>
	 * 
	 * @param infos
	 *            실제 스레드 정보 배열
	 * @return 일반 문자열 배열로 공백 변환된 스레드 정보 배열
	 */
	public static final CommonDataSheet filterThreadInfo(ThreadInfo[] infos) {
		CommonDataSheet sheet = null;
		try {
			sheet = new CommonDataSheet();
			sheet.setHeaders(new String[] { "threadName", "threadId", "blockedTime", "blockedCount", "waitedTime",
					"waitedCount", "lockName", "lockOwnerId", "lockOwnerName", "inNative", "suspended", "threadState",
					"stackTrace" });
			// A null infos array or a null entry throws, and the whole sheet is closed and null is
			// returned. Values must stay in header order.
			for (int i = 0, length = infos.length; i < length; i++) {
				ThreadInfo info = infos[i];
				sheet.addRecords(new Object[] { info.getThreadName(), info.getThreadId(), info.getBlockedTime(),
						info.getBlockedCount(), info.getWaitedTime(), info.getWaitedCount(), info.getLockName(),
						info.getLockOwnerId(), info.getLockOwnerName(), info.isInNative(), info.isSuspended(),
						String.valueOf(info.getThreadState()), info.getStackTrace() });
			}
		} catch (Throwable thw) {
			CommonLogGW.error("thread.info.filter.error", thw);
			ObjectFinalizer.close(sheet);
			ExceptionGW.filterThrowable("thread.info.filter.error", thw);
			return null;
		}
		return sheet;
	}

	public static final ObjectName parseObjectName(String name, boolean withException) {
		try {
			return ObjectName.getInstance(name);
		} catch (Throwable thw) {
			// With withException false, a bad name silently gives null.
			if (withException) {
				ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("jmx.parse.object.name.error", name), thw);
			}
			return null;
		}
	}
}
