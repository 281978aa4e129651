package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

/**
 * <p>
 * 스케쥴 성 작업 공통 추상 클래스
 */
public abstract class AbstractTask implements ITask {

	protected AbstractTask() {
	}

	/**
	 * Order is ready, prepareResource, processMain, processSuccess. A Throwable from any of these,
	 * including processSuccess, goes to processError.
	 */
	public final void execute() {
		try {
			if (!ready()) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("not.ready.task.execute", getDesc()));
				// Even on this early return, the finally block still calls release().
				return;
			}
			prepareResource();
			processMain();

			processSuccess();
		} catch (Throwable thw) {
			processError(thw);
		} finally {
			// Runs on success, on error and on not-ready.
			release();
		}
	}

	public boolean isValidTask() {
		return true;
	}

	protected abstract boolean ready();

	protected abstract void prepareResource() throws Throwable;

	/**
	 * <p>
	 * task 객체가 더 이상 필요없을 경우 scheduler에 의해서 호출된다.
	 */
	public void destroy() {
		// non provide
	}

	/**
	 * <p>
	 * default common API contract method
	 */
	public String getStatus() {
		return "default-status";
	}

	/**
	 * <p>
	 * 해당 클래스에 대한 auto xml->java 공통 toString 메소드 구현
	 */
	public String toString() {
		return getDesc();
	}

	// set by assignInvoke / releaseInvoke
	private boolean assignTask = false;

	/**
	 * <p>
	 * scheduler에 의해서 할당되어 run 메소드 진입직전 호출되는 메소드
	 */
	public final void assignInvoke() {
		// Set by the scheduler just before the run and cleared again by releaseInvoke.
		assignTask = true;
	}

	/**
	 * <p>
	 * run 직전 할당되어 수행되고, 실행후 스케쥴러에 의해 호출되어 복구되는 메소드
	 */
	public final void releaseInvoke() {
		assignTask = false;
	}

	public boolean isAssignTask() {
		return assignTask;
	}

	// attributes
	@MemberField(nullable = false)
	String name;
	
	@MemberField(nullable = false, elementName = "desc")
	String desc;
	
	@ValidationMethod
	public final void validateAbstractTask() {
		// A name is required. A missing desc defaults to the name.
		if (name == null) {
			throw new RuntimeException("name attribute must assign");
		}
		
		if (desc == null) {
			desc = name;
		}
	}

	/**
	 * The id is just another accessor for name.
	 */
	public final String getId() {
		return getName();
	}

	public final void setId(String id) {
		setName(id);
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDesc() {
		// Falls back to the name here as well, for instances that never went through validation.
		if (desc == null) {
			desc = name;
		}
		return desc;
	}

	public final void setDesc(String desc) {
		this.desc = desc;
	}
}
