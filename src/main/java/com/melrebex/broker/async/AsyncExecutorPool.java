package com.melrebex.broker.async;

import com.melrebex.broker.util.ClassConstantsMap;

import java.util.concurrent.Executor;

public interface AsyncExecutorPool extends Executor {
	public static final int STATUS_CREATE  = 1;
	public static final int STATUS_OPEN 	= 100;
	public static final int STATUS_CLOSING = 900;
	public static final int STATUS_CLOSE  = 999;

	public static final int DISPATCH_SUCCESS_IN_RECYCLE = 0;	//비동기 스레드 풀에서 적절한 재활용 스레드가 존재한다.
	public static final int DISPATCH_SUCCESS_IN_NEW = 1;	//비동기 스레드 풀에서 새로운 스레드가 할당된다.
	public static final int DISPATCH_SUCCESS_IN_QUEUE = 2;	//비동기 스레를 즉시 할당할 수 없어. 큐에 등록된다.
	public static final int DISPATCH_FAIL_THREAD_EXHAUSTED = 3;//비동기 스레드 풀에 즉시 할당할 수 있는 스레드가 없다.
	public static final int DISPATCH_FAIL_INVALID_WORK_ITEM = 4;//스레드 할당이 불가능한 작업이다.
	public static final int DISPATCH_FAIL_NOT_WORKING_POOL = 5; //비동기 스레드 풀이 구동 중이 아니다.
	public static final int DISPATCH_FAIL_NULL_WORK_ITEM = 6; 	//null이 비동기 작업 항목으로 할당되었다.
	
	/**
	 * Maps each DISPATCH_ constant value to its name, so each code needs a distinct value.
	 */
	public static final ClassConstantsMap DISPATCH_MAP = new ClassConstantsMap(AsyncExecutorPool.class,"DISPATCH_");
	
	/**
	 * Returns one DISPATCH_ code: 0 to 2 mean the job was accepted, 3 to 6 mean it was refused.
	 */
	public int dispatch(Object j);
}
