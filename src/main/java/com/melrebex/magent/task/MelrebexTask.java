/*
 * Base for the agent's scheduled tasks, giving every lifecycle hook an empty body and marking
 * tasks as never finishing, since isFinishTask() returns false.
 */
package com.melrebex.magent.task;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.service.scheduler.AbstractScheduleTask;

public abstract class MelrebexTask extends AbstractScheduleTask {
    
    @Override
    public void startTask() {
     // do nothing
    }
    @Override
    public void endTask() {
     // do nothing
    }
    /**
     * Task는 반복 가능함
     */
    @Override
    public boolean isFinishTask() {
        return false;
    }

    @Override
    public void processSuccess() {
     //do nothing
    }
    @Override
    public void processError(Throwable thw) {
        // do nothing
    }
    @Override
    public void release() {
        // do nothing
    }
    @Override
    protected boolean ready() {
        // False by default, so a subclass must override this to become ready.
        return false;
    }
    @Override
    protected void prepareResource() throws Throwable {
        // do nothing
    }

    @ValidationMethod
    private final void validateMelrebexTask() {
        // Runs as this class's validation method and calls the inherited registContainer().
        this.registContainer();
    }
}
