/*
 * Adds record and error appending to the selector base. Each append goes through a final wrapper
 * that runs the subclass hook and then clears the cached description in finally. This keeps the
 * description in step with the sheet's contents, even when the hook throws.
 */
package com.melrebex.broker.util;

import java.io.IOException;

public abstract class AbstractSheet extends AbstractSelector implements ISheet {

    private static final long serialVersionUID = -3341105225579501622L;

    protected AbstractSheet() {
        this(true);
    }

    protected AbstractSheet(boolean autoClosable) {
        super(autoClosable);
    }

    /**
     * 追加の処理
     */
    protected abstract void addRecord(Object[] datas, int row) throws IOException;

    /**
     * 情報再構築するため 必ず呼び出す
     */
    @Override
    public final void appendRecord(Object[] datas, int row) throws IOException {
        try {
            addRecord(datas, row);
        } finally {
            resetDescription();
        }
    }

    /**
     * 追加の処理
     */
    protected abstract void addError(String msg) throws IOException;

    /**
     * 情報再構築するため 必ず呼び出す
     */
    @Override
    public final void appendError(String msg) throws IOException {
        try {
            addError(msg);
        } finally {
            resetDescription();
        }
    }
}
