/*
 * Template for commands that report on a single scheduled task. Commands are resolved by name
 * through one shared container that prefixes the name with this class's name and an underscore.
 * For example, "status" becomes the fully qualified name ending in ScheduleCommand_status, which
 * matches that subclass. monitor creates the subclass's result, looks the task up by the CONTAINER
 * and ID selector parameters, and fills in the common fields. It then calls _monitor for
 * subclass-specific data.
 */
package com.melrebex.broker.service.scheduler.monitoring.command;

import com.melrebex.broker.service.scheduler.ITask;
import com.melrebex.broker.service.scheduler.ITimer;
import com.melrebex.broker.service.scheduler.ScheduleMasterService;
import com.melrebex.broker.service.scheduler.monitoring.ScheduleCommandResult;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ServiceContextContainer;

public abstract class ScheduleCommand<T extends ScheduleCommandResult> {
  private static final String BASE_NAME = ScheduleCommand.class.getName().concat("_");
  private static final ServiceContextContainer<ScheduleCommand> cmdMap =
      new ServiceContextContainer<ScheduleCommand>() {
        @Override
        protected String convertTargetName(String obj) {
          return BASE_NAME.concat(obj);
        }
        @Override
        protected Class<ScheduleCommand> getTypeClass() {
          return ScheduleCommand.class;
        }
      };

  public static final ScheduleCommand getScheduleCommand(String command) {
    return cmdMap.getInstance(command);
  }

  protected ScheduleCommand() {}

  public final T monitor(ISelector selector) {
    final T result = createResultInstance();

    final String sContainer = selector.getParameter("CONTAINER");
    final String sId        = selector.getParameter("ID");

    final ITask task =
          ScheduleMasterService.getService().lookupTask(sContainer, sId);
    // When the task is missing, only the lookup state is set: id and timer stay null and _monitor
    // is skipped.
    if(task == null) {
      result.setLookupState(ScheduleCommandResult.CANNOT_FIND_IN_CONTAINER);
      return result;
    }
    result.setLookupState(ScheduleCommandResult.FIND_IN_CONTAINER);

    result.setId(task.getId());
    final ITimer timer = task.getTimer();
    // The timer is reported only through its toString text, which is the form the result
    // serializes.
    result.setTimer(timer.toString());

    _monitor(result, task);

    return result;
  }
  /**
   * 创建结果集实例，子类实现
   */
  protected abstract T createResultInstance();
  /**
   * 模板方法，子类实现，制定实际的Monitor命令
   * 将监控的任务信息映射到ScheduleCommandResult结果集中。
   */
  protected abstract void _monitor(final T result, final ITask task);
}
