/*
 * Wraps a HeartBeatMonitor as a kernel service. Starting the service pushes the configured heart
 * beat time into the monitor and then starts it, while stopping halts the monitor before the
 * service itself. Adding, removing, counting, exporting and waiting all delegate straight to the
 * monitor.
 */
package com.melrebex.broker.service.resource;

import com.melrebex.broker.annotation.ExportServiceAttribute;
import com.melrebex.broker.async.HeartBeatMonitor;
import com.melrebex.broker.async.MonitorTarget;
import com.melrebex.broker.kernel.KernelServiceImpl;

import java.util.List;

public abstract class ResourceMonitoringService extends KernelServiceImpl {

	// 실제 resoure에 대한 모니터링 수행
	final HeartBeatMonitor<MonitorTarget> agent = new HeartBeatMonitor<MonitorTarget>();

	protected ResourceMonitoringService(boolean perm, String name, String desc, String keyword, String note, boolean startOnReg) {
		super(perm, name, desc, keyword, note);
		// Start-on-register is set off whatever startOnReg holds, so owners start the service
		// themselves, as the master does for its default.
		setStartOnRegist(false);
		agent.setName(getServiceURN().concat("-monitor"));
	}

	protected void doStart() throws Throwable {
		super.doStart();
		// The value is read only here, so a changed heartBeatTime takes effect at the next start.
		agent.setHeartBeatTime(heartBeatTime);
		agent.start();
	}

	protected void doStop() throws Throwable {
		agent.stop();
		super.doStop();
	}

	@ExportServiceAttribute(desc = "heart.beat.time.name", name = "heart.beat.time.desc")
	long heartBeatTime = 1000L;

	public final long getHeartBeatTime() {
		return heartBeatTime;
	}

	public final void setHeartBeatTime(long heartBeatTime) {
		this.heartBeatTime = heartBeatTime;
	}

	public final void add(MonitorTarget resource) {
		agent.add(resource);
	}

	public final void remove(MonitorTarget resource) {
		agent.remove(resource);
	}

	public final int getMonitorCount() {
		return agent.getMonitorCount();
	}

	/**
	 * <p>
	 * 현재 resource monitoring 목록 정보를 획득.
	 */
	public final void exportList(List<MonitorTarget> list) {
		agent.exportList(list);
	}

	public final boolean waitFor(int level, long timeout) {
		return agent.waitFor(level, timeout);
	}
}
