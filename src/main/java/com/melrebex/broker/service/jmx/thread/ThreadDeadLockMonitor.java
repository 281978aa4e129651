package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.async.MonitorTarget;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.jmx.JMXConnectionContextService;
import com.melrebex.broker.service.jmx.JMXConnectionEntry;
import com.melrebex.broker.service.resource.ResourceMonitoringMasterService;

import java.util.ArrayList;
import java.util.List;

/**
 * ThreadDeadLock 모니터 클래스
 * 
 * - 쓰레드의 dead lock상황을 감시한다.
 * - container-name과 entry-name이 지정되지 않으면 local-vm을 감시한다.
 * #################################################
 * <deadlock-monitor name="deadlockMonitor" class="com.melrebex.broker.service.jmx.thread.ThreadDeadLockMonitor">
 * <member-name>container-name</member-name>
 * <member-value>local-vm</member-value>
 * <member-name>monitor-interval</member-name>
 * <member-value>5000</member-value>
 * <member-name>remind-interval</member-name>
 * <member-value>16000</member-value>
 * <member-name>echo-all-thread-info</member-name>
 * <member-value>true</member-value>
 * </deadlock-monitor>
 * #################################################
 * <bean name="threadDeadLockMonitor" class="com.melrebex.broker.service.jmx.thread.ThreadDeadLockMonitor">
 * </bean>
 * #################################################
 */
public final class ThreadDeadLockMonitor implements MonitorTarget {

	/**
	 * 현재 수행시간
	 */
	long currentExecuteTime = System.currentTimeMillis();

	/**
	 * 최종 모니터 시간
	 */
	long currentMonitorTime = System.currentTimeMillis();

	/**
	 * Collection instance.
	 */
	private final List<ThreadInfoAdapter> infos = new ArrayList<ThreadInfoAdapter>();

	/**
	 * 01. monitor
	 */
	public final boolean monitor() {

		// 마지막 수행 후 interval이 지났는지를 판단한다.
		long gab = System.currentTimeMillis() - currentExecuteTime;
		// Nothing runs until monitorInterval ms (default 5000) have passed since the last run.
		if (gab < monitorInterval) {
			return false;
		}

		// lastExcuteTime수정
		currentExecuteTime = System.currentTimeMillis();

		// 항상 이벤트를 전파시킬 것인지를 검토한다.
		if (echoAllThreadInfo == true && JMXThreadEvent.isAvailable() == true) {

			// The full thread summary is broadcast on every run, but only when echoAllThreadInfo
			// is set and a listener accepts the event.
			JMXThreadEvent event = ThreadMXBeanProcessor
					.searchThreadSummary(entry);
			BroadcastEventBroker.getInstance().broadcast(event);

		}

		// remind-info가 지났는지를 판단
		if (System.currentTimeMillis() - currentMonitorTime > remindInterval) {

			// infos holds the last reported deadlock set. After remindInterval ms (default
			// 3600000, one hour) without a new event, it is cleared, so a deadlock that still
			// exists is reported again.
			if (infos.size() > 0) {
				CommonLogGW.info(ResourceContext.getBundledMessage(
						"remind.clear.current.deadlock.info", entry
								.description()));

			}
			infos.clear();

		}

		// event 수신
		JMXThreadEvent event = ThreadMXBeanProcessor
				.searchDeadLock(infos, entry);
		// A null event means nothing is to be reported, and currentMonitorTime is not updated.
		if (event == null) {
			return false;
		}

		// event-fire
		currentMonitorTime = System.currentTimeMillis();
		CommonLogGW.info(ResourceContext.getBundledMessage(
				"search.deadlock.catch.event", entry.description(), event
						.toString()));

		// The reported set replaces the previous one and is passed to the next searchDeadLock
		// call.
		infos.clear();
		infos.addAll(event.getThreadInfos());
		BroadcastEventBroker.getInstance().broadcast(event);

		// This always returns false, whether or not a deadlock was found.
		return false;
	}

	/**
	 * JMXConnection Entry
	 */
	JMXConnectionEntry entry = null;

	/**
	 * 01.initailize service
	 */
	@ValidationMethod
	private final void validateThreadDeadLockMonitor() {

		JMXConnectionContextService context = JMXConnectionContextService
				.getService();

		// The local entry is used only when both names are null. If just one is given, lookupEntry
		// is called with the other one as null.
		if (containerName == null && entryName == null) {
			// local-vm
			entry = context.getLocalEntry();

		} else {
			entry = context.lookupEntry(containerName, entryName);
		}

		// 등록
		ResourceMonitoringMasterService.getService().regist(this);
	}

	/**
	 * Bean Name
	 */
	@MemberField(nullable = false)
	String name = null;

	/**
	 * Container 명 지정, entry-name과 함께 없으면 local-vm
	 */
	@MemberField(elementName = "container-name")
	String containerName = null;

	/**
	 * bean명
	 */
	@MemberField(elementName = "entry-name")
	String entryName = null;

	/**
	 * 기본5초
	 */
	@MemberField(elementName = "monitor-interval")
	long monitorInterval = 5000;

	/**
	 * 재 전송 주기, 기본 1시간
	 */
	@MemberField(elementName = "remind-interval")
	long remindInterval = 3600000;

	/**
	 * monitor-interval에 한번씩 해당 vm에 대한 모든 쓰레드정보의 event를 발생시킬 것이지의 여부
	 * default: false
	 */
	@MemberField(elementName = "echo-all-thread-info")
	boolean echoAllThreadInfo = false;
}
