/*
 * Contract for event receivers: getType gives the class the broker files the listener under,
 * arrive receives events, and priority orders listeners within one class, lower values first.
 */
package com.melrebex.broker.event;

import java.util.Comparator;

public interface BroadcastEventListener<T extends BroadcastEvent> {

    /**
     * Shared comparator that the broker uses to sort each class's listeners.
     */
    public static Comparator<BroadcastEventListener> comparator = new Comparator<BroadcastEventListener>() {

        /**
         * 小さい数字を昇順とする。
         */
        @Override
        public int compare(BroadcastEventListener o1, BroadcastEventListener o2) {
            return o1.priority() - o2.priority();
        }
    };

    public Class<? extends BroadcastEvent> getType();

    public void arrive(T data);

    // 小さい値が優先順位が高い
    public int priority();

}
