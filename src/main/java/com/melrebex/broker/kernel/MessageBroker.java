/*
 * A receiver that answers a message; MessageBrokeStation.broke gathers each non-null return.
 */
package com.melrebex.broker.kernel;

/**
 * リスナー新規バインダサービスインターフェース
 */
@Deprecated
public interface MessageBroker<T extends MessageFoundation> extends MessageReceiver<T> {

    Object broke(T obj);

}
