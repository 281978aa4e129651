/*
 * Result of the status command, which adds one status string to the base fields. That string is
 * the last value in the stream, written after id, lookup state and timer. It is null when the task
 * was not found, because monitor then skips _monitor.
 */
package com.melrebex.broker.service.scheduler.monitoring.command;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.service.scheduler.monitoring.ScheduleCommandResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StatusMonitorResult extends ScheduleCommandResult {
  /*********************************************************************/
  /************************以下为序列化/反序列化实现*****************************/
  /*********************************************************************/
  protected final void _deserialize(InputStream in) throws IOException {
    // Reads the single extra field, mirroring _serialize, which writes statusDesc alone after the
    // base fields.
    statusDesc = SerializeCodecs.decodeString(in);
  }

  protected void _serialize(OutputStream out) throws IOException {
    SerializeCodecs.encodeString(statusDesc, out);
  }
  /*********************************************************************/
  /****************以下为属性成员的属性读写方法和辅助方法********************************/
  /*********************************************************************/
  private String statusDesc = null;
  public final String getStatusDesc() {
    return statusDesc;
  }

  public final void setStatusDesc(final String statusDesc) {
    this.statusDesc = statusDesc;
  }
}
