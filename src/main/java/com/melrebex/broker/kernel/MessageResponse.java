/*
 * Collects one entry for each broker that gave a non-null reply to a broke call, in the order the
 * brokers were called.
 */
package com.melrebex.broker.kernel;

import java.util.ArrayList;

/**
 * メッセージレスポンスエントリ
 */
@Deprecated
public final class MessageResponse {


    /**
     * コンストラクタ
     */
    public MessageResponse() {
        this.entries = new ArrayList<Entry>();
    }


    final ArrayList<Entry> entries;

    public final void addResponse(MessageBroker bus, Object response) {
        // Null replies are dropped, so a broker that returns null leaves no entry.
        if (response == null) {
            return;
        }

        this.entries.add(new Entry(bus, response));
    }


    static public class Entry {

        final MessageBroker bus;

        final Object response;

        public Entry(MessageBroker bus, Object response) {
            this.bus = bus;
            this.response = response;
        }

    }

}
