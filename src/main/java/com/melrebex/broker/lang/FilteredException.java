/*
 * Carries an error code through layers of exception handling, collecting the messages added on the
 * way while keeping the message and cause it was first created with. FilteredException.filter
 * either extends an existing FilteredException with a new message or creates one for the root
 * cause, asking registered ExceptionMessageFilters first and then falling back to codes chosen by
 * exception type. getMessage is produced by a replaceable static formatter, while toString prints
 * the chain of added messages.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.List;

public final class FilteredException extends RuntimeException {

    private static final long serialVersionUID = 1402870245203095679L;

    private static ExceptionMessageFormatter formatter = new ExceptionMessageFormatter() {

        @Override
        public String format(FilteredException e) {

            StringBuffer buffer = null;
            try {
                buffer = ResourceContext.getAppendable();
                // Before any addMessage call only the root message is shown; afterwards the output
                // reads current caused by [root], for example "load config caused by [open
                // failed:disk]".
                if (e.currentMessage == null)
                    buffer.append(e.rootMessage);
                else {
                    buffer.append(e.currentMessage);
                    buffer.append(" caused by [");
                    buffer.append(e.rootMessage);
                    buffer.append(']');
                }

                return buffer.toString();
            } finally {
                ResourceContext.recycleAppendable(buffer);
            }
        }
    };

    static public final void setFormatter(ExceptionMessageFormatter arg) {
        formatter = arg;
    }

    /**
     * Fixed at construction, so an existing instance keeps its code when it is filtered again.
     */
    final int errorCode;
    final String rootMessage;
    final Throwable rootCause;

    /**
     * Newest-first chain of all messages on CRLF-separated lines, each earlier one prefixed with
     * ">> ".
     */
    String compositeMessage = null;
    String currentMessage = null;

    public FilteredException(int errorCode, String message, Throwable rootCause) {
        super(message, rootCause);
        this.errorCode = errorCode;
        this.rootCause = rootCause;
        // Example: message " open failed " with an IOException whose message is "disk" gives "open
        // failed:disk"; a cause without a message gives "open failed:null". The message must not
        // be null because it is trimmed.
        this.rootMessage = rootCause == null ? message.trim() : message.trim().concat(":").concat(String.valueOf(rootCause.getMessage()));
        this.compositeMessage = message.trim();
    }

    public final Throwable getRootCause() {
        return rootCause;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getRootMessage() {
        return this.rootMessage;
    }

    public final String getCurrentMessage() {
        return this.currentMessage;
    }

    @Override
    public String getLocalizedMessage() {
        String msg = ErrorCodeContext.getRepresendErrorMessage(this.errorCode);
        // When a constant name is registered for the code, it is prefixed with a dash, as in
        // CODE_CONTEXT_IO_COMMON- followed by the formatted message.
        return (msg == null) ? this.getMessage() : msg.concat("-").concat(this.getMessage());
    }

    @Override
    public String getMessage() {
        return formatter.format(this);
    }

    public final void addMessage(String message) {
        // Only a repeat of the most recent message is dropped; since the previous message was
        // stored trimmed, an untrimmed repeat is still added.
        if (this.currentMessage != null && this.currentMessage.equals(message))
            return;

        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            // Example: composite "open failed" plus addMessage("load config") becomes "load
            // config\r\n>> open failed".
            buffer.append(message.trim());
            buffer.append('\r');
            buffer.append('\n');
            buffer.append(">> ");
            buffer.append(compositeMessage);
            compositeMessage = buffer.toString();

            this.currentMessage = message.trim();

        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append(getClass().getName());
            buffer.append(':');
            buffer.append(' ');
            buffer.append(compositeMessage);
            return buffer.toString();
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    // ExceptionMessageFilter New Handler
    private static final ArrayMap<Object, ExceptionMessageFilter> hash = ArrayMap.getInstance();

    /**
     * ExceptionMessageFilter を登録します. 同じ type の filter が既に登録されていた場合は debug ログを出力します
     *
     * @param filter 登録する filter
     */
    public static final void registFilter(ExceptionMessageFilter filter) {
        // Filters are keyed by getType; a non-null result from put means a filter of that type was
        // already present, which is logged at debug level.
        synchronized (hash) {
            ExceptionMessageFilter dummy = hash.put(filter.getType(), filter);
            if (dummy != null) {
                CommonLogGW.debug(ResourceContext.getBundledMessage("duplicate.message.fillter.assign", filter.getType().toString(),
                        filter.toString()));
            }
        }
    }

    public static final String extractRootMessage(Throwable thw) {
        // Gives "empty" for null and, for a FilteredException, its first message joined to its
        // cause's message.
        return thw == null ? "empty" : thw instanceof FilteredException ? ((FilteredException) thw).rootMessage : thw.getMessage();
    }

    public static final FilteredException filter(int errorCode, String message, Throwable thw) {
        // A missing cause still yields a new exception with the given code; every other branch
        // ignores errorCode and takes the code from the existing instance or from classification.
        if (thw == null)
            return new FilteredException(errorCode, message, thw);
        if (thw instanceof FilteredException) {
            FilteredException fe = (FilteredException) thw;
            fe.addMessage(message);
            return fe;
        } else {
            Throwable before = thw;
            Throwable current = null;
            while (true) {
                // Unwraps to the deepest cause, following getTargetException for reflection
                // wrappers, so classification sees the innermost failure.
                if (before instanceof InvocationTargetException) {
                    current = ((InvocationTargetException) before).getTargetException();
                } else {
                    current = before.getCause();
                }
                if (current == null) {
                    break;
                }
                before = current;
            }
            return filter(message, before);
        }
    }

    public static final Throwable filter(Throwable thw, Class type) {
        Throwable before = thw;
        Throwable current = null;
        while (true) {
            // Returns the first throwable in the chain, starting at thw, that is an instance of
            // type, or null when none is.
            if (type.isInstance(before)) {
                return before;
            }
            if (before instanceof InvocationTargetException) {
                current = ((InvocationTargetException) before).getTargetException();
            } else {
                current = before.getCause();
            }
            if (current == null) {
                return null;
            }
            before = current;
        }
    }

    /**
     * ランタイムフィルターの実行後の例外を生成します
     *
     * @param message 例外メッセージ
     * @param thw 元例外
     *
     * @return filter された例外、または、例外種別に応じた新しい例外
     */
    public static final FilteredException filter(String message, Throwable thw) {

        List<ExceptionMessageFilter> filters = hash.getValueList();
        // Filters are asked in the ArrayMap's value order and the first non-null result wins.
        for (int i = 0, length = filters.size(); i < length; i++) {
            ExceptionMessageFilter filter = filters.get(i);

            FilteredException msg = filter.filterException(thw);
            if (msg != null)
                return msg;
        }

        // SocketException is tested before IOException because it is a subclass and would
        // otherwise get the IO code.
        if (thw instanceof SocketException)
            return new FilteredException(ErrorCodeContext.CODE_CONTEXT_NETWORK_COMMON, message, thw);
        if (thw instanceof IOException)
            return new FilteredException(ErrorCodeContext.CODE_CONTEXT_IO_COMMON, message, thw);
        if (thw instanceof SQLException)
            return new FilteredException(ErrorCodeContext.CODE_CONTEXT_JDBC_COMMON, message, thw);

        // Unclassified throwables get 0xffff_ffff, which ErrorCodeContext.getCatagory masks to
        // 0xffff_0000, CATAGORY_CONTEXT.
        return new FilteredException(ErrorCodeContext.CATAGORY_UNDEFINE, message, thw);
    }

    /**
     * 登録された filter の判定結果のメッセージを生成します
     *
     * @param thw 元例外
     *
     * @return filter のメッセージ、または、元例外のメッセージ
     */
    public static final String filterMessage(Throwable thw) {
        List<ExceptionMessageFilter> filters = hash.getValueList();
        int length = filters.size();
        for (int i = 0; i < length; i++) {
            ExceptionMessageFilter filter = filters.get(i);

            String msg = filter.filterMessage(thw);
            if (msg != null)
                return msg;
        }

        // Without a matching filter the throwable's own message is used, which may be null.
        return thw.getMessage();
    }

    public static interface ExceptionMessageFormatter {
        public String format(FilteredException e);
    }

    public abstract static class ExceptionMessageFilter {

        /**
         * 例外メッセージを返却します
         *
         * @param thw 元例外
         *
         * @return 例外が filter された場合の、例外メッセージ、または null(例外が検知されなかった場合)
         */
        public abstract String filterMessage(Throwable thw);

        /**
         * 例外を filter します
         *
         * @param thw 元例外
         *
         * @return 新しい例外、または、filter されなかった場合は null
         */
        public abstract FilteredException filterException(Throwable thw);

        /**
         * By default a filter's type is its class, so registering a second instance of the same
         * class takes the first one's key.
         */
        protected Object getType() {
            return this.getClass();
        }

    }

}
