/*
 * Lets threads block until a shared level reaches an expected value. up and down change the level
 * under a private lock and wake every waiter, and waitFor re-checks the level after each wake or
 * wait timeout. The success and fail tallies are separate and guarded by the instance monitor, not
 * by that lock.
 */
package com.melrebex.broker.util;

public final class LevelCounter {

  // 레벨 카운터
  transient int level = 0;

  transient int success = 0;
  transient int fail = 0;

  // 락 객체
  private final Object lock = new Object();

  // -------------------------------------------------------------------------------
  public final void up() {
    synchronized (lock) {
      level++;
      lock.notifyAll();
    }
  }

  // -------------------------------------------------------------------------------
  public final void down() {
    synchronized (lock) {
      level--;
      lock.notifyAll();
    }
  }

  // -------------------------------------------------------------------------------
  public final boolean waitFor(int expect, long timeout) {
    // A negative timeout skips the deadline and waits in one-second slices until the level
    // matches; otherwise the method returns false once timeout ms, for example 500, have passed
    // since entry.
    long limit = System.currentTimeMillis() + timeout;

    // 완료되지 않았을 경우 실행
    boolean condition = false;
    while (true) {
      // 타임아웃 밸류가 지정되었을 경우에만 타임 아웃 수행
      // 음수로 지정되었을 경우 타임아웃 체크하지 않음
      if (timeout >= 0 && System.currentTimeMillis() >= limit) {
        condition = false;
        break;
      }

      synchronized (lock) {
        if (expect != level) {
          try {
            // The wait also ends on notifyAll from up or down; an interrupt is swallowed and the
            // loop simply checks again.
            lock.wait(timeout < 0 ? 1000 : timeout);
          } catch (final InterruptedException ex) {
            /* 무시 */
            ;
          }

          continue;
        }
      }

      condition = true;
      break;
    }

    return condition;
  }

  public synchronized final void success() {
    success++;
  }

  public synchronized final void fail() {
    fail++;
  }

  public synchronized final int getSuccess() {
    return success;
  }

  public synchronized final int getFail() {
    return fail;
  }

}
