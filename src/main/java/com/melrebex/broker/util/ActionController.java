/*
 * Runs actions either inline or on a shared cached thread pool with a timeout.
 * ActionAdapter.result calls action directly when timeout <= 0. Otherwise it submits itself to the
 * executor, waits until run starts, then polls about once a second until setValue stores a result
 * or the deadline passes. On timeout it stores and throws an ActionTimeoutException. A null result
 * is stored as BLANK_STRING so that a null value can mean "not finished yet".
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ActionController {

    private static final Executor executor = Executors.newCachedThreadPool();

    public static final <T> T doAction(Action action, Class<T> resClazz) {
        // The raw result is converted to resClazz by TypeConvertUtil.convert.
        return TypeConvertUtil.convert(doAction(action), resClazz);
    }

    public static final Object doAction(Action action) {
        return action.result();
    }

    public static interface Action extends Runnable {

        long timeout();

        Object result();
    }

    public static abstract class ActionAdapter implements Action {

        final long timeout;

        protected ActionAdapter() {
            this(-1L);
        }

        protected ActionAdapter(long to) {
            this.timeout = to;
        }

        @Override
        public final long timeout() {
            return timeout;
        }

        Object value = null;

        volatile Throwable failure = null;

        final void setValue(Object ret) {
            synchronized (this) {
                // Once result has stored the timeout marker, a late result is only logged; the
                // caller has already received the exception.
                if (value != null && value instanceof ActionTimeoutException) {
                    // 既にタイムアウトしている
                    CommonLogGW.warn(
                        ResourceContext.getBundledMessage(
                            "timeout.response.received",
                            Descripter.makeDescription(ret)
                        )
                    );
                    return;
                }

                this.value = ret == null ? Constant.BLANK_STRING : ret;
                notifyAll();
            }
        }

        @Override
        public final Object result() {
            // Inline path: exceptions thrown by action propagate directly, and a null return is
            // returned as null.
            if (timeout <= 0) {
                return action();
            }

            synchronized (this) {
                // Submitting while holding the monitor means run's notifyAll cannot fire before
                // this thread is waiting, because run blocks on the same monitor until wait
                // releases it.
                executor.execute(this);
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            // The deadline counts from when run has started, so time queued in the pool is
            // excluded; a timeout of 3000 sets end to the current time plus 3000 ms.
            long end = System.currentTimeMillis() + timeout;

            while (value == null) {
                if (System.currentTimeMillis() > end) {
                    // timeout
                    synchronized (this) {
                        value = new ActionTimeoutException();
                        throw ((ActionTimeoutException) value);
                    }
                }

                // Subclass hook, called once per loop before each wait of up to one second.
                doWaitForResult();

                synchronized (this) {
                    try {
                        wait(1000L);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // A stored throwable is rethrown only when it is the current value: RuntimeException
            // and Error as they are, anything else wrapped in a RuntimeException.
            if (failure != null && value == failure) {
                if (failure instanceof RuntimeException) {
                    throw (RuntimeException) failure;
                }
                if (failure instanceof Error) {
                    throw (Error) failure;
                }
                throw new RuntimeException(failure);
            }

            // Turns the BLANK_STRING marker back into null, by reference comparison.
            return value == Constant.BLANK_STRING ? null : value;
        }

        @Override
        public final void run() {
            // Wakes result, which is waiting after submitting this task.
            synchronized (this) {
                notifyAll();
            }
            try {
                setValue(action());
            } catch (Throwable thw) {
                // failure is set before setValue so that result recognises the throwable once it
                // becomes the value.
                failure = thw;
                setValue(thw);
            }
        }

        protected abstract Object action();

        protected void doWaitForResult() {
        }
    }
}
