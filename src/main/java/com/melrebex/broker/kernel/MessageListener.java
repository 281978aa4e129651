/*
 * A receiver that is called with each message whose class chain matches, and returns nothing.
 */
package com.melrebex.broker.kernel;

/**
 * イベントリスナー新規バインダーサービスインターフェース
 */
@Deprecated
public interface MessageListener<T extends MessageFoundation> extends MessageReceiver<T> {

    void arrive(T obj);

}
