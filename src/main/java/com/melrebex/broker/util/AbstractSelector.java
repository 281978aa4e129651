/*
 * Implements the ISelector convenience overloads on top of subclass hooks for reading, setting and
 * removing objects, listing parameters and advancing records. String parameters are stored as
 * plain objects and read back as text through Descripter.makeDescription. The text from
 * getDescription is cached in desc. Every set or remove goes through a final wrapper that clears
 * the cache in a finally block, so the next read rebuilds it even after a failed change. toString
 * renders the current record as one map-entry line per parameter.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;

public abstract class AbstractSelector extends CloseAdapter implements ISelector {

    protected AbstractSelector() {
        this(true);
    }

    protected AbstractSelector(boolean autoClosable) {
        super(autoClosable);
    }

    @Override
    public Object getObject(String key) {
        return getObject(key, null);
    }

    @Override
    public final String getParameter(String key) {
        return getParameter(key, null);
    }

    @Override
    public final String getParameter(String key, String defValue) {
        // A null result stays null; any other stored object, not only a String, is rendered as
        // text by Descripter.
        Object ret = getObject(key, defValue);
        return ret == null ? null : Descripter.makeDescription(ret);
    }

    @Override
    public void setParameter(String key, String value, boolean overwrite) {
        setObject(key, value, overwrite);
    }

    @Override
    public void setParameter(String key, String value) {
        setParameter(key, value, true);
    }

    @Override
    public void setObject(String key, Object value) {
        setObject(key, value, true);
    }

    @Override
    public boolean next() throws IOException {
        return next(null);
    }

    @Override
    public final String toString() {
        try {
            return getCurrentRecordInfo();
        } catch (IOException e) {
            // If the record cannot be rendered, falls back to the identity string followed by a
            // slash and the exception text.
            return super.toString() + "/" + e.toString();
        }
    }

    @Override
    protected void innerClose() {
    }

    @Override
    public final String getCurrentRecordInfo() throws IOException {
        // The buffer is borrowed from ResourceContext and handed back in finally, whether
        // rendering succeeds or throws.
        StringBuffer buf = null;
        try {
            buf = ResourceContext.getAppendable();
            generateCurrentRecord(0, buf);
            return buf.toString();
        } finally {
            ResourceContext.recycleAppendable(buf);
        }
    }

    @Override
    public void generateCurrentRecord(int indent, StringBuffer buf) throws IOException {
        // The loop is bounded by getParameterLength, not keys.length, so the two must agree. For
        // example, keys {a, b} with length 2 give entry a, a newline, then entry b, with no
        // trailing newline.
        String[] keys = getParameterList();

        int length = getParameterLength();
        if (length == 0) {
            Descripter.makeIndent(buf, indent);
            buf.append("EMPTY");
            return;
        }
        Descripter.generateMapEntryDescription(buf, indent, keys[0], getObject(keys[0]));
        for (int i = 1; i < length; i++) {
            buf.append(Constant.NEW_LINE_SEQUENCE);
            Descripter.generateMapEntryDescription(buf, indent, keys[i], getObject(keys[i]));
        }
    }

    @Override
    public final void remove(String name) {
        // Unlike removeObject, the removed value is passed to ObjectFinalizer._finalize instead of
        // being returned.
        ObjectFinalizer._finalize(removeObject(name));
    }

    /**
     * 削除の処理
     */
    protected abstract Object removeObjectDel(String name);

    /**
     * 情報再構築するため 必ず呼び出す
     */
    @Override
    public final Object removeObject(String name) {
        try {
            return removeObjectDel(name);
        } finally {
            resetDescription();
        }
    }

    /**
     * 設定の処理
     */
    protected abstract void setObjectDel(String name, Object data, boolean overwrite);

    /**
     * 情報再構築するため 必ず呼び出す
     */
    @Override
    public final void setObject(String name, Object data, boolean overwrite) {
        try {
            setObjectDel(name, data, overwrite);
        } finally {
            resetDescription();
        }
    }

    /**
     * Cached description; null means the next getDescription call rebuilds it.
     */
    private String desc = null;

    protected final void resetDescription() {
        desc = null;
    }

    @Override
    public final String getDescription() {
        if (desc == null) {
            StringBuffer buf = null;
            try {
                buf = ResourceContext.getAppendable();
                descript(buf, 0);
                desc = buf.toString();
            } catch (Throwable thw) {
                // On failure desc stays null, so the next call tries to build the description
                // again.
                return super.toString();
            } finally {
                ResourceContext.recycleAppendable(buf);
            }
        }
        return desc;
    }

    @Override
    public void descript(StringBuffer buf, int indent) {
        Descripter.SELECTOR.descriptInstance(buf, indent, this);
    }
}
