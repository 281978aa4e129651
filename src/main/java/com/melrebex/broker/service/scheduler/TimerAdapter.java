/*
 * Builds scheduler timers from selector parameters and holds per-timer attributes and lifecycle
 * state. createTimerBySelector reads CRON_TYPE and hands off either to the calendar-field (period)
 * builder or to the fixed-interval builder. Both builders run DigestUtil's initialize methods
 * before setting fields and its validation methods after. The caller then decodes CRON_PROP into
 * the timer's attribute map. Lifecycle state lives in one volatile byte, with bit 1 for type, 2
 * for activated, 4 for suspended and 8 for stopped; resume, suspend, stop and activate also wake
 * threads waiting on the instance's monitor.
 */
package com.melrebex.broker.service.scheduler;

import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.StringUtils;

import java.util.Calendar;
import java.util.Map;

public abstract class TimerAdapter implements ITimer {
  protected static final Calendar calendar = Calendar.getInstance();
  public static final int CRON_TYPE_PERIOD = 0;
  public static final int CRON_TYPE_INTERVAL = 1;

  /**
   * Per-timer attributes, filled from CRON_PROP when the timer is built; getAttr hands out this
   * same map object rather than a copy.
   */
  private ArrayMap<String, Object> attr = ArrayMap.getInstance();

  public final Map<String, Object> getAttr() {
    return attr;
  }

  public final Object getAttribute(String key) {
    return attr.get(key);
  }

  public final void setAttribute(String key, Object value) {
    attr.put(key, value);
  }

  public static final ITimer createTimerBySelector(final ISelector selector) {
    final String sCronType = selector.getParameter("CRON_TYPE");
    // A null or non-numeric CRON_TYPE makes parseInt throw NumberFormatException, which is not
    // caught here.
    final int iCronType = Integer.parseInt(sCronType);

    ITimer timer = null;
    switch(iCronType) {
      case CRON_TYPE_PERIOD: {
        timer = createCronTimer(selector);
        break;
      }
      case CRON_TYPE_INTERVAL: {
        timer = createIntervalTimer(selector);
        break;
      }
    }
    // Any CRON_TYPE other than 0 or 1 leaves timer null, so the message is passed to ExceptionGW
    // and the caller receives null instead of a timer.
    if(timer == null) {
      ExceptionGW.filterMessage(131071,
        ResourceContext.getBundledMessage("unregist.cron.type", sCronType));
      return null;
    }
    // CRON_PROP 中记录的属性值
    SerializeCodecs.decodeMap(timer.getAttr(), selector.getParameter("CRON_PROP"));

    return timer;
  }

  private static final ITimer createCronTimer(final ISelector selector) {
    final String sCronMonth = selector.getParameter("CRON_MONTH");
    final String sCronWeek  = selector.getParameter("CRON_WEEK");
    final String sCronDay   = selector.getParameter("CRON_DAY");
    final String sCronHour  = selector.getParameter("CRON_HOUR");
    final String sCronMin   = selector.getParameter("CRON_MIN");

    final PeriodTimer timer = new PeriodTimer();
    // Initialize methods run before the five CRON_* strings are set, and validation runs only
    // after all five are set, so validation sees the full set.
    DigestUtil.executeInitializeMethods(timer);
    {
      timer.setMonthStr(sCronMonth);
      timer.setWeekStr(sCronWeek);
      timer.setDayStr(sCronDay);
      timer.setHourStr(sCronHour);
      timer.setMinuteStr(sCronMin);
    }
    DigestUtil.executeValidationMethods(timer);

    return timer;
  }

  private static final ITimer createIntervalTimer(final ISelector selector) {
    final HeartBeatTimer timer = new HeartBeatTimer();
    DigestUtil.executeInitializeMethods(timer);
    try {
      // A blank or "*" value gives a one-second period, and a number of seconds is scaled to
      // milliseconds, so "30" becomes 30000; anything that throws, such as "abc", lands in the
      // catch and sets a ten-second period.
      final String sCronSec = StringUtils.trim(selector.getParameter("CRON_SEC")); // in seconds.
      if(sCronSec.length() < 1 || sCronSec.equals("*")) {
        timer.setPeriod(1000L);
      } else {
        final long lCronSec = Long.parseLong(sCronSec)*1000L;
        timer.setPeriod(lCronSec);
      }
    } catch(Throwable thw) {
      timer.setPeriod(10*1000L);
    }
    DigestUtil.executeValidationMethods(timer);
    return timer;
  }

  /**
   * Bit 1 selects the type, 2 marks activated, 4 marks suspended and 8 marks stopped; several bits
   * can be set together.
   */
  volatile byte flag = 0x00;
  protected long currentTime = 0L;

  /**
   * Records the time and clears the suspend bit, but unlike resume it does not notify waiting
   * threads.
   */
  public void commit(final long current) {
    this.currentTime = current;
    offBitwize((byte) 4);
  }
  public long getCurrentTime() {
    return currentTime;
  }

  /**
   * Returns 1 only while bit 1 is set; no method in this class sets that bit, so it must be set
   * through onBitwize from a subclass.
   */
  public final short getType() {
    return (isMarked((byte) 1) ? (short) 1 : (short) 0);
  }

  public boolean isSuspend() {
    return isMarked((byte) 4);
  }
  public void resume() {
    offBitwize((byte) 4);
    synchronized(this) {
      this.notifyAll();
    }
  }
  public void suspend() {
    onBitwize((byte) 4);
    synchronized(this) {
      this.notifyAll();
    }
  }

  public final void stop() {
    onBitwize((byte) 8);
    synchronized(this) {
      this.notifyAll();
    }
  }
  /**
   * The argument is ignored here; the result depends only on the stop bit.
   */
  public boolean isStopped(final long current) {
    return isMarked((byte) 8);
  }


  /**
   * Activating twice throws, and deActivate throws unless the timer is active, so the two calls
   * must alternate.
   */
  public void activate() {
    if(isMarked((byte) 2)) {
      throw new RuntimeException(ResourceContext.getBundledMessage("aready.activated.timer"));
    }
    onBitwize((byte) 2);
    synchronized(this) {
      this.notifyAll();
    }
  }
  public void deActivate() {
    if(isMarked((byte) 2) == false) {
      throw new RuntimeException(ResourceContext.getBundledMessage("not.activated.timer"));
    }
    offBitwize((byte) 2);
  }

  public boolean isActivated() {
    return isMarked((byte) 2);
  }
  /*
   * Underlying value methods.
   * */
  protected synchronized void onBitwize(byte source) {
    // The read-modify-write is synchronized so that concurrent setting and clearing of different
    // bits cannot lose each other's update; isMarked reads the volatile field without locking.
    this.flag |= source;
  }
  protected synchronized void offBitwize(byte source) {
    this.flag &= (~source);
  }
  protected boolean isMarked(byte source) {
    // Tests whether any of the given bits is set: with flag 0x06, a mask of 4 gives 4, which is
    // true, and a mask of 8 gives 0, which is false.
    if((flag&source) > 0) {
      return true;
    }
    return false;
  }
}
