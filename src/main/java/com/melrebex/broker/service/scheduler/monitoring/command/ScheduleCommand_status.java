/*
 * Status command that copies the found task's status text into a StatusMonitorResult; the base
 * class handles lookup and common fields.
 */
package com.melrebex.broker.service.scheduler.monitoring.command;

import com.melrebex.broker.service.scheduler.ITask;

public final class ScheduleCommand_status extends ScheduleCommand<StatusMonitorResult> {

  protected final void _monitor(final StatusMonitorResult result, ITask task) {
    result.setStatusDesc(task.getStatus());
  }

  protected StatusMonitorResult createResultInstance() {
    return new StatusMonitorResult();
  }
}
