package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.lang.Identity;

/**
 * <p>
 * 스케쥴러에 의해서 수행될 작업
 */
public interface ITask extends Identity {

	/**
	 * task의 처리 또는 각종 작업을 수행하고 결과를 반환한다.
	 */
	void execute();
	
	/**
	 * AbstractTask always returns true.
	 */
	boolean isValidTask();

	/**
	 * May be null on AbstractScheduleTask after destroy(). AbstractOneTimeTask always returns its
	 * shared one-time timer.
	 */
	ITimer getTimer();

	/**
	 * AbstractOneTimeTask throws here.
	 */
	void setTimer(ITimer timer);
	
	/**
	 * Called by the scheduler right before the run, and paired with releaseInvoke afterwards.
	 */
	void assignInvoke();

	void releaseInvoke();
	
	boolean isAssignTask();
	
	/****************************************************************
	 ********** 스케쥴러에 의해 호출되는 반드시 지켜야할 규약 api ********** 
	 ****************************************************************/
	
	/**
	 * <p>
	 * 해당 작업 시작 전에 호출되어 수행되는 메소드 구현 필수
	 */
	void startTask();

	/**
	 * <p>
	 * 해당 작업 종료후 호출되는 메소드 구현 필수
	 */
	void endTask();

	/**
	 * True for one-time tasks and for schedule tasks whose timer has been cleared.
	 */
	boolean isFinishTask();
	
	/****************************************************************
	 ************************ 실제 작업 처리 규약 api*******************
	 ****************************************************************/

	/**
	 * 각 스케쥴 작업에 대한 프로세스를 구현한다. scheduler에 의해서 호출된 경우 처리되는 메소드
	 */
	void processMain() throws Throwable;

	/**
	 * <p>
	 * 성공적으로 작업을 수행했을 경우 해당 작업 결과에 대한 비지니스 처리를 구현한다.
	 */
	void processSuccess();

	/**
	 * <p>
	 * 에러 상황 발생 처리에 대한 비지니스 처리를 구현한다.
	 */
	void processError(Throwable thw);
	
	/**
	 * <p>
	 * finally에 대해 후처리 메소드
	 */
	void release();

	/**
	 * <p>
	 * task 객체가 더 이상 필요없을 경우 scheduler에 의해서 호출된다.
	 */
	void destroy();
	
	/**
	 * <p>
	 * default common API contract method
	 */
	String getStatus();
}
