/*
 * Routes error reporting through one replaceable gateway instance, and the static filter and
 * ignore methods forward to whichever instance setInstance last installed. The default instance
 * turns every message and throwable call into a thrown FilteredException built by
 * FilteredException.filter, rethrows a plain Throwable unchanged, and reports ignored exceptions
 * only as debug events. The static getErrorCatagory and getRoot helpers walk cause chains directly
 * without the instance.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.StringUtils;

import java.lang.reflect.InvocationTargetException;

public abstract class ExceptionGW {

    private static ExceptionGW instance = new ExceptionGW() {

        @Override
        public final void ignoreException(Throwable thw) {
            // The enablement check skips building the description when debug events are off.
            if (DebugEchoEvent.isEnable())
                DebugEchoEvent.fire(ResourceContext.getBundledMessage("bypass.exception", Descripter.makeDescription(thw)));
        }

        @Override
        public void ignoreException(Throwable thw, String message) {
            if (DebugEchoEvent.isEnable())
                DebugEchoEvent.fire(ResourceContext.getBundledMessage("bypass.exception", message, Descripter.makeDescription(thw)));
        }

        @Override
        public Exception convertException(Throwable thw) {
            if (thw instanceof Exception)
                return (Exception) thw;

            // Errors and other non-Exception throwables are wrapped, keeping their message and the
            // original as cause.
            return new Exception(thw.getMessage(), thw);
        }

        @Override
        public void message(int code, String message) throws RuntimeException {
            // With no cause, filter returns a new FilteredException carrying code and message,
            // which is then thrown.
            throwable(code, message, null);
        }

        @Override
        public void message(String message) throws RuntimeException {
            // CATAGORY_UNDEFINE, 0xffff_ffff, is used as the code when none is given.
            message(ErrorCodeContext.CATAGORY_UNDEFINE, message);
        }

        @Override
        public void message(String message, String... strings) throws RuntimeException {
            message(ErrorCodeContext.CATAGORY_UNDEFINE, StringUtils.getSequenceMappedMessage(message, strings));
        }

        @Override
        public void message(int code, String message, String... strings) throws RuntimeException {
            message(code, StringUtils.getSequenceMappedMessage(message, strings));
        }

        @Override
        public void throwable(int code, String message, Throwable thw) throws RuntimeException {
            // An existing FilteredException comes back with this message added, and anything else
            // is classified by its root cause, so this call always ends by throwing.
            FilteredException fe = FilteredException.filter(code, message, thw);
            if (fe != null) {
                throw fe;
            }
            throw new FilteredException(code, message, thw);
        }

        @Override
        public void throwable(Throwable thw) throws Throwable {
            throw thw;
        }

        @Override
        public String extractRootMessage(Throwable thw) {
            // The default has no root message and returns null.
            return null;
        }

        @Override
        public void throwable(String message, Throwable thw) throws RuntimeException {
            throwable(ErrorCodeContext.CATAGORY_UNDEFINE, message, thw);
        }

    };

    /**
     * Replaces the gateway for all later static calls; the new instance must implement every
     * abstract method.
     */
    public static final void setInstance(ExceptionGW arg) {
        instance = arg;
    }

    public static final ExceptionGW getInstance() {
        return instance;
    }

    public static final void filterMessage(String message) throws RuntimeException {
        instance.message(message);
    }

    public static final void filterMessage(String message, String... strings) throws RuntimeException {
        instance.message(message, strings);
    }

    public static final void filterMessage(int code, String message) throws RuntimeException {
        instance.message(code, message);
    }

    public static final void filterMessage(int code, String message, String... strings) throws RuntimeException {
        instance.message(code, message, strings);
    }

    public static final void filterThrowable(Throwable thw) throws Throwable {
        instance.throwable(thw);
    }

    /**
     * Throwable(thw) を filter した例外を送出します
     *
     * @param message  例外メッセージ
     * @param thw      元例外obj
     */
    public static final void filterThrowable(String message, Throwable thw) throws RuntimeException {
        instance.throwable(message, thw);
    }

    public static final void filterThrowable(int errorCode, String message, Throwable thw) throws RuntimeException {
        instance.throwable(errorCode, message, thw);
    }

    /**
     * 必要なら、handling exception
     *
     * @param thw handling exception
     */
    public static final Exception filterException(Throwable thw) {
        return instance.convertException(thw);
    }

    public static final void ignore(Throwable thw) {
        instance.ignoreException(thw);
    }

    public static final void ignore(Throwable thw, String message) {
        instance.ignoreException(thw, message);
    }

    public static final String getRootMessage(Throwable thw) {
        return instance.extractRootMessage(thw);
    }

    /**
     * retrun exception catagory code
     *
     * @param thw
     * @return ErrorCode-Catagory or ErrorCodeContext.CATAGORY_UNDEFINE
     */
    public static final int getErrorCatagory(Throwable thw) {
        // Example: a RuntimeException whose cause is a FilteredException coded
        // CODE_CONTEXT_IO_COMMON gives 0xffff_0000, CATAGORY_CONTEXT, while a chain without any
        // FilteredException gives CATAGORY_UNDEFINE.
        Throwable before = thw;
        Throwable current = null;
        while (true) {
            if (before instanceof FilteredException) {
                return ErrorCodeContext.getCatagory(((FilteredException) before).getErrorCode());
            }
            current = before.getCause();
            if (current == null) {
                return ErrorCodeContext.CATAGORY_UNDEFINE;
            }
            before = current;
        }
    }

    public static final Throwable getRoot(Throwable thw) {
        Throwable before = thw;
        Throwable current = null;
        while (true) {
            // Reflection wrappers are looked through via getTargetException; the last throwable
            // without a further cause is returned, which is thw itself when it has none.
            if (before instanceof InvocationTargetException) {
                current = ((InvocationTargetException) before).getTargetException();
            } else {
                current = before.getCause();
            }
            if (current == null) {
                return before;
            }
            before = current;
        }
    }

    public abstract void message(String message) throws RuntimeException;

    public abstract void message(String message, String... strings) throws RuntimeException;

    public abstract void message(int code, String message) throws RuntimeException;

    public abstract void message(int code, String message, String... strings) throws RuntimeException;

    public abstract void throwable(Throwable thw) throws Throwable;

    public abstract void throwable(String message, Throwable thw) throws RuntimeException;

    public abstract void throwable(int code, String message, Throwable thw) throws RuntimeException;

    public abstract Exception convertException(Throwable thw);

    public abstract void ignoreException(Throwable thw);

    public abstract void ignoreException(Throwable thw, String message);

    public abstract String extractRootMessage(Throwable thw);

}
