/*
 * Holds the fixed category string "scheduler" for monitoring data.
 */
package com.melrebex.broker.service.scheduler.monitoring;

public final class ScheduleMonitor {
  public static final String MONITOR_REPOSITORY_CATAGORY = "scheduler";
}
