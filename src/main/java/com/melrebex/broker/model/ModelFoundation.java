/*
 * Pairs destroy and identity support with a free-text description and with extra information
 * stored and read by string key.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.Destroyable;
import com.melrebex.broker.lang.HasIdentity;

/**
    * モデルの説明と付加情報を扱うための基礎インタフェースです。<br>
    *
    */
public interface ModelFoundation extends Destroyable, HasIdentity {
    public void setDescription(String description);
    public String getDescription();
    public Object getExtraInfo(String key);
    public void setExtraInfo(String key, Object value);
}
