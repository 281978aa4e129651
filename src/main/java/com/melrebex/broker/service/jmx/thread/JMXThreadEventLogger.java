package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

/**
 * 쓰레드 정보의 로깅을 수행하기 위한 Listener 클래스
 * 
 * #################################################
 * <logger-listener-list>
 *  <!-- ############## JMX thread event -->
 *  <logger-listener name="jmx-thread-listener" 
 *     class="com.melrebex.broker.service.jmx.thread.JMXThreadEventLogger" auto="false"
 *  >
 *  <member-name>target-name</member-name>
 *  <member-value>local-vm,another-vm-01,another-vm-02</member-value>
 *  </logger-listener>
 * </logger-listener-list>
 * #################################################
 * @see JMXMonitorEvent
 */
public final class JMXThreadEventLogger extends JMXThreadEvent.Listener {

	/**
	 * Logger name
	 */
	@MemberField(elementName = "logger-name")
	String loggerName = null;

	/**
	 * Default logging Level
	 */
	@MemberField(elementName = "logger-level")
	byte level = 4;

	/**
	 * 대상 VM명
	 */
	@MemberField(elementName = "target-name")
	String targetNames = null;

	@Override
	protected final void fire(JMXThreadEvent event) {

		// targetNames is matched with indexOf on the whole configured string. Any source that is a
		// substring of it passes; for example, "vm" matches "local-vm,another-vm-01". A null
		// targetNames lets every source through.
		if (targetNames != null
				&& targetNames.indexOf(event.getSource()) < 0) {
			return;
		}

		// 실제 로깅
		if (CommonLogGW.isValidLevel(level)) {

			// Logs at the configured level (default 4). When that level is not valid, a short note
			// is written instead, and only if level 8 is valid.
			CommonLogGW.log(loggerName, level, ResourceContext
					.getBundledMessage("jmx.thread.event.arrive",
							event.toString()), null);

		} else if (CommonLogGW.isValidLevel((byte) 8)) {
			CommonLogGW.debug(ResourceContext.getBundledMessage(
					"not.enough.level.skip", event.getSource(), event
							.getSourceDesc()));

		}
	}

}
