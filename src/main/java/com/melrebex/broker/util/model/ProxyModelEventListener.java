package com.melrebex.broker.util.model;

/**
 * このリスナーはアトリビュート変更時のイベント通知のためのリスナーです<br>
 */
public interface ProxyModelEventListener {

    /**
     * 
     * アトリビュートの変更を受けて呼び出されます
     */
    public void valueChanged(Object event, String name, int group, Object oldValue, Object newValue, Object handback, Object handback2);
}
