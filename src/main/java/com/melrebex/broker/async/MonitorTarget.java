package com.melrebex.broker.async;

public interface MonitorTarget{
	/**
	 * 모니터링 자원이 모니터링을 완료한다.
	 */
	public boolean monitor();
}
