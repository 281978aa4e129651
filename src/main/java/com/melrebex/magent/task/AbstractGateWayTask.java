/*
 * Base for gateway-style scheduled tasks that carries only configured wait settings and logging
 * hooks. It stores times for an empty buffer, for retrying after server and authentication errors,
 * and for end-of-file handling, plus an end-of-file wait count, each readable and writable through
 * final getters and setters. The hooks do no work beyond logging, and ready() always returns true.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.magent.MessageResource;

import org.apache.log4j.Logger;

public abstract class AbstractGateWayTask extends MelrebexTask {
	private static final MessageResource resource = MessageResource
			.getResource(AbstractGateWayTask.class);
	private static final Logger logger = Logger.getLogger("common");		
	
	@MemberField(elementName = "empty-buffer-wait")
	long emptyBufferWait = 10000L;
	public final long getEmptyBufferWait() {
        return emptyBufferWait;
    }
    public final void setEmptyBufferWait(long emptyBufferWait) {
        this.emptyBufferWait = emptyBufferWait;
    }
    
	/**
	 * Declared non-nullable, unlike the empty-buffer and end-of-file settings.
	 */
	@MemberField(nullable = false, elementName = "server-error-wait-interval")
	long serverErrorWaitInterval = 1000L;
	/**
	 * 접속 오류 발생 시 재 접속전 대기 시간
	 */
	public final long getServerErrorWaitInterval() {
        return serverErrorWaitInterval;
    }
    public final void setServerErrorWaitInterval(long serverErrorWaitInterval) {
        this.serverErrorWaitInterval = serverErrorWaitInterval;
    }
    
    @MemberField(nullable = false, elementName = "auth-error-wait-interval")
    long authErrorWaitInterval = 10000L;
	/**
	 * 인증 오류 발생 시 재 접속전 대기 시간
	 */
	public final long getAuthErrorWaitInterval() {
        return this.authErrorWaitInterval;
    }
    public final void setAuthErrorWaitInterval(long authErrorWaitInterval) {
        this.authErrorWaitInterval = authErrorWaitInterval;
    }    
    
    @MemberField(elementName = "eof-wait-interval")
	long eofWaitInterval = 1000L;
    public final long getEofWaitInterval() {
        return eofWaitInterval;
    }
    public final void setEofWaitInterval(long eofWaitInterval) {
        this.eofWaitInterval = eofWaitInterval;
    }
        
    /**
     * A count, not a time, unlike the other wait settings here; defaults to 3.
     */
    @MemberField(elementName = "eof-wait-count")
	int eofWaitCount = 3;
	public final int getEofWaitCount() {
		return eofWaitCount;
	}
	public final void setEofWaitCount(int eofWaitCount) {
		this.eofWaitCount = eofWaitCount;
	}
        
    @MemberField(elementName = "eof-delay-time")
	long eofDelayTime = 1000L;
	public final long getEofDelayTime() {
		return eofDelayTime;
	}
	public final void setEofDelayTime(long eofDelayTime) {
		this.eofDelayTime = eofDelayTime;
	}
	
	@Override
	protected void prepareResource() throws Throwable {
		// do nothing
	}

	@Override
	public void processSuccess() {
		if(DebugEchoEvent.isEnable()) {
			// Logged at info level, yet only when debug echo is enabled.
			logger.info(resource.getBundle("process.execute.success",
					getDesc()));
		}
	}

	@Override
	public void processError(Throwable thw) {
		// Errors are logged unconditionally with the task description and the throwable.
		logger.error(
				resource.getBundle("process.execute.error", getDesc()), thw);
	}

	@Override
	protected boolean ready() {
		// Overrides the base false so the task reports itself ready.
		return true;
	}

	@Override
	public void release() {
		// do nothing
	}
}
