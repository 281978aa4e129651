/*
 * Routes message objects to receivers that are registered per event class, through one shared
 * instance. Registering a broker or listener adds it to a MessageBusEntry for each class its
 * getType returns, creating entries in the context map on demand. Removal drops an entry once it
 * holds neither brokers nor listeners. deliver and broke walk the message's class chain from its
 * event class up to just below MessageFoundation. deliver calls the listeners on each matching
 * entry, broke collects the broker replies into a MessageResponse, and both close the message
 * afterwards.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.HashedObjectContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * メッセージ集配センター<br>
 * <br>
 * メッセージの集配や多重ブロードキャストを行う。
 */
@Deprecated
public final class MessageBrokeStation {


    // 単一インスタンス
    private static final MessageBrokeStation instance = new MessageBrokeStation();

    /**
     * プライベートなコンストラクタ
     */
    private MessageBrokeStation() {
    }

    /**
     * インスタンス取得
     * 
     * @return MessageBrokeStation
     */
    public static final MessageBrokeStation getInstance() {
        // The instance is created when the class is initialized, so every caller gets the same
        // station.
        return instance;
    }



    /**
     * post 箱
     */
    private final ArrayMap<Class, MessageBusEntry> context = ArrayMap.getInstance();
    /**
     * Cached snapshot of the context values, rebuilt by getEntry only when entryModify is set.
     */
    private MessageBusEntry[] entries = new MessageBusEntry[0];
    private boolean entryModify = false;

    /**
     * An entry is created for every class the broker names. A broker already present in an entry
     * is not added again.
     */
    public final void registMessageBroker(MessageBroker bus) {
        Class[] clazz = bus.getType();

        for (int i = 0, length = clazz.length; i < length; i++) {
            final MessageBusEntry entry = this.lookup(clazz[i], true);
            entry.addBroker(bus);
        }
    }

    public final void removeMessageBroker(MessageBroker bus) {
        Class[] clazz = bus.getType();

        for (int i = 0, length = clazz.length; i < length; i++) {
            // create is false, so removal never makes an entry, and classes with no entry are
            // skipped.
            final MessageBusEntry entry = this.lookup(clazz[i], false);

            if (entry != null) {
                // The entry lock is held while removeEntry takes the context lock, so this path
                // locks the entry before the context. removeBroker returns true only when the
                // entry has no brokers and no listeners left, and only then is the class key
                // dropped.
                synchronized (entry) {
                    if (entry.removeBroker(bus)) {
                        this.removeEntry(clazz[i]);
                    }
                }
            }
        }
    }

    /**
     * イベントリスナー登録
     * 
     * @param listener
     */
    public final void registMessageListener(MessageListener listener) {
        Class[] clazz = listener.getType();

        for (int i = 0, length = clazz.length; i < length; i++) {
            final MessageBusEntry entry = this.lookup(clazz[i], true);
            entry.addListener(listener);
        }
    }

    public final void removeMessageListener(MessageListener listener) {
        // A null listener is ignored before getType is read.
        if (listener == null) {
            return;
        }

        Class[] clazz = listener.getType();

        for (int i = 0, length = clazz.length; i < length; i++) {
            final MessageBusEntry entry = this.lookup(clazz[i], false);

            if (entry != null) {
                synchronized (entry) {
                    if (entry.removeListener(listener)) {
                        this.removeEntry(clazz[i]);
                    }
                }
            }
        }
    }



    private static final Class MESSAGE_BASE_CLASS = MessageFoundation.class;
    /**
     * make lists the key first and then each superclass, stopping at MessageFoundation or at the
     * top of the chain, so MessageFoundation itself is never included. For C extends B extends A
     * extends MessageFoundation, key C gives [C, B, A].
     */
    private final HashedObjectContainer<Class<? extends MessageFoundation>, List<Class>> hierachy = new HashedObjectContainer<Class<? extends MessageFoundation>, List<Class>>() {
        @Override
        protected List<Class> make(Class<? extends MessageFoundation> key) {
            ArrayList<Class> list = new ArrayList<Class>();

            list.add(key);

            for (Class clazz = key.getSuperclass(); clazz != null
                    && !clazz.equals(MESSAGE_BASE_CLASS); clazz = clazz.getSuperclass()) {
                list.add(clazz);
            }

            return list;
        }
    };

    /**
     * メッセージポスト<br>
     * <br>
     * リスナークラスがイベントクラスのスーパークラスの場合でも有効になる。<br>
     * 
     * @param obj
     */
    public final void deliver(MessageFoundation obj) {
        try {
            // Listeners on superclass entries also receive the message, in class-chain order. With
            // the list [C, B, A], C's listeners run first, then B's, then A's, and within one
            // entry they run in priority order.
            final List<Class> list = this.hierachy.getInstance(obj.getEventClassType());
            for (int i = 0, length = list.size(); i < length; i++) {
                Class clazz = list.get(i);

                final MessageBusEntry entry = this.lookup(clazz, false);

                if (entry != null) {
                    entry.arrive(obj);
                }
            }
        } finally {
            // The message is closed even when a listener throws, so receivers must not keep it
            // past arrive.
            ObjectFinalizer.close(obj);
        }
    }

    public final MessageResponse broke(MessageFoundation obj) {
        try {
            // One response collects the non-null replies from every broker on every matching
            // entry, in class-chain order.
            final MessageResponse response = new MessageResponse();

            final List<Class> list = this.hierachy.getInstance(obj.getEventClassType());
            for (int i = 0, length = list.size(); i < length; i++) {
                Class clazz = list.get(i);

                final MessageBusEntry entry = this.lookup(clazz, false);

                if (entry != null) {
                    entry.broke(response, obj);
                }
            }

            return response;

        } finally {
            // As in deliver, the message is closed in finally, after the replies have been
            // gathered.
            ObjectFinalizer.close(obj);
        }
    }

    public final boolean isAcceptableEvent(Class clazz) {
        // make always puts the key first, so any list it builds has at least one element.
        List<Class> list = this.hierachy.getInstance(clazz);

        if (list != null && list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private final MessageBusEntry lookup(Class clazz, boolean create) {
        synchronized (this.context) {
            // The check and the insert happen under one lock on context, so two callers for the
            // same class get the same entry.
            MessageBusEntry entry = this.context.getValue(clazz);

            if (entry != null) {
                // Entry 登録済み
                return entry;
            }

            if (!create) {
                return null;
            }

            MessageBusEntry create_entry = new MessageBusEntry(clazz);
            this.context.put(clazz, create_entry);
            // Setting entryModify makes the next getEntry rebuild its snapshot.
            this.entryModify = true;

            return create_entry;
        }
    }

    private final void removeEntry(Class clazz) {
        synchronized (this.context) {
            this.context.removeByKey(clazz);
            this.entryModify = true;
        }
    }

    protected MessageBusEntry[] getEntry() {
        synchronized (this.context) {
            // Readers get the same array until a lookup that creates an entry, or a removeEntry,
            // sets entryModify. The array is then replaced, not changed in place.
            if (this.entryModify) {
                this.entries = this.context.getValueList().toArray(
                        new MessageBusEntry[this.context.size()]);
                this.entryModify = false;
            }

            return this.entries;
        }
    }


    /**
     * Holds the brokers and listeners for one event class. Each kind is kept as a list guarded by
     * the entry's own lock, plus an array copy that dispatch reads while calling receivers without
     * holding the lock.
     */
    static final class MessageBusEntry {

        final Class clazz;
        final ArrayList<MessageBroker> brokerList;
        MessageBroker[] brokerArray;
        private boolean brokerModify;
        final ArrayList<MessageListener> listenerList;
        MessageListener[] listenerArray;
        private boolean listenerModify;

        MessageBusEntry(Class clazz) {
            this.brokerList = new ArrayList<MessageBroker>();
            this.brokerArray = new MessageBroker[0];
            this.brokerModify = false;
            this.listenerList = new ArrayList<MessageListener>();
            this.listenerArray = new MessageListener[0];
            this.listenerModify = false;

            this.clazz = clazz;
        }

        void arrive(MessageFoundation obj) {
            MessageListener[] array = this.getListenerArray();
            for (int i = 0, length = array.length; i < length; i++) {
                MessageListener bus = array[i];
                bus.arrive(obj);
            }
        }

        void broke(MessageResponse res, MessageFoundation obj) {

            MessageBroker[] buses = this.getBrokerArray();
            for (int i = 0, length = buses.length; i < length; i++) {
                MessageBroker bus = buses[i];

                res.addResponse(bus, bus.broke(obj));
            }

        }

        int addBroker(MessageBroker bus) {
            synchronized (this) {
                // Duplicates are ignored. The return value is the broker count after the call.
                if (this.brokerList.contains(bus)) {
                    return this.brokerList.size();
                } else {
                    this.brokerList.add(bus);
                    this.brokerModify = true;
                    return this.brokerList.size();
                }
            }
        }

        boolean removeBroker(MessageBroker bus) {
            synchronized (this) {
                if (this.brokerList.remove(bus)) {
                    this.brokerModify = true;
                }

                // Returns true when both lists are empty, even if this broker was not found.
                return this.brokerList.size() == 0 && this.listenerList.size() == 0;
            }
        }

        MessageBroker[] getBrokerArray() {
            synchronized (this) {
                if (this.brokerModify) {
                    this.brokerArray = this.brokerList.toArray(new MessageBroker[this.brokerList.size()]);
                    this.brokerModify = false;
                }

                return this.brokerArray;
            }
        }

        int addListener(MessageListener listener) {
            synchronized (this) {
                if (this.listenerList.contains(listener)) {
                    return this.listenerList.size();
                } else {
                    this.listenerList.add(listener);
                    this.listenerModify = true;
                    return this.listenerList.size();
                }
            }
        }

        boolean removeListener(MessageListener listener) {
            synchronized (this) {
                if (this.listenerList.remove(listener)) {
                    this.listenerModify = true;
                }

                return this.brokerList.size() == 0 && this.listenerList.size() == 0;
            }
        }

        MessageListener[] getListenerArray() {
            synchronized (this) {
                if (this.listenerModify) {
                    this.listenerArray = this.listenerList.toArray(new MessageListener[this.listenerList.size()]);
                    // Listeners are sorted by ascending priority, so priority 1 is called before
                    // priority 2.
                    ArrayUtilities.sort(this.listenerArray, MessageReceiver.comparator);
                    this.listenerModify = false;
                }

                return this.listenerArray;
            }
        }

    }


}
