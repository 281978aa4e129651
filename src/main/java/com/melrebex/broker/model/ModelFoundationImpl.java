/*
 * Keeps extra information in an ArrayMap created on the first setExtraInfo call, so getExtraInfo
 * returns null for any key until then. destroy passes that map, possibly still null, to
 * ObjectFinalizer. getDescription falls back to getId while no description has been set.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.ArrayMap;

/**
    * モデルの最基礎となる処理パッケージです。<br>
    * 
    */
public abstract class ModelFoundationImpl implements ModelFoundation {

    private ArrayMap<String, Object> attr = null;
    public final Object getExtraInfo(String key) { return attr == null ? null : attr.getValue(key); }

    public final void setExtraInfo(String key, Object value) {
        if (attr == null) { attr = ArrayMap.getInstance(); }
        attr.put(key, value);
    }

    public void destroy() {
        ObjectFinalizer.finalizeMap(attr);
    }

    String description = null;
    public void setDescription(String description) { this.description = description; }
    public final String getDescription() { return description == null ? getId() : description; }
}
