/*
 * Delivers BroadcastEvent objects to listeners registered per event class, including listeners
 * registered for its superclasses that are BroadcastEvent subtypes. Listeners are grouped into one
 * MessageBusEntry per class in context. For each event class an ordered array of entries (the
 * class first, then its ancestors) is built lazily and cached in entries, and that cache is
 * cleared whenever an entry is added or removed. Synchronous events are delivered on the caller's
 * thread; asynchronous ones go to a lazily opened ExecutorPool, whose registered invoker calls
 * back into delever. The entry maps are guarded by the context lock and each listener list by its
 * own entry's lock.
 */
package com.melrebex.broker.event;

import com.melrebex.broker.async.ExecutorPool;
import com.melrebex.broker.async.ExecutorPoolInvoker;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.HashedObjectContainer;

import java.util.ArrayList;
import java.util.List;

/***
 * Subscriberのトランザクション保証はしない。 <br/>
 * 
 */
public final class BroadcastEventBroker {

    /**
     * Created eagerly when the class initialises, so the constructor registers the pool invoker
     * once.
     */
    private static final BroadcastEventBroker instance = new BroadcastEventBroker();

    public static final BroadcastEventBroker getInstance() {
        return instance;
    }

    /**
     * Set by lookupEntry (on create) and removeEntry, and read and reset by getEntryStruct, always
     * under the context lock.
     */
    private boolean entryModify = false;

    private BroadcastEventBroker() {
        // Routes events that the pool dispatches back into delever, and labels each one with its
        // event name.
        ExecutorPoolInvoker.registInvoker(new ExecutorPoolInvoker<BroadcastEvent>(BroadcastEvent.class) {

            @Override
            public void invoke(BroadcastEvent obj) {
                BroadcastEventBroker.getInstance().delever(obj);
            }

            @Override
            protected String getDescription(BroadcastEvent obj) {
                return obj.getEventName();
            }
        });
    }

    /**
     * Creates the entry for listener.getType() if needed; adding a listener already in the list
     * leaves the list unchanged.
     */
    public final void registMessageListener(BroadcastEventListener listener) {
        Class type = listener.getType();
        MessageBusEntry entry = lookupEntry(type, true);
        entry.addListener(listener);
    }

    public final void removeMessageListener(BroadcastEventListener listener) {
        if (listener == null) {
            return;
        }
        Class type = listener.getType();
        MessageBusEntry entry = lookupEntry(type, false);
        if (entry == null) {
            return;
        }
        // Held while removing so that an emptied entry is dropped from context, which forces the
        // cached arrays to be rebuilt.
        synchronized (entry) {
            if (entry.removeListener(listener)) {
                removeEntry(type);
            }
        }
    }

    // ////////////////////////////
    // エントリ構造キャッシュ
    // ////////////////////////////
    private static final Class MESSAGE_BASE_CLASS = BroadcastEvent.class;
    /**
     * For example, C extends B extends BroadcastEvent yields [C, B, BroadcastEvent]; the walk
     * stops at the first superclass not assignable to BroadcastEvent, such as Object.
     */
    private final HashedObjectContainer<Class<? extends BroadcastEvent>, List<Class>> hierachy = new HashedObjectContainer<Class<? extends BroadcastEvent>, List<Class>>() {

        @Override
        protected List<Class> make(Class<? extends BroadcastEvent> key) {
            List<Class> list = new ArrayList<Class>();
            list.add(key);

            Class superCls = key.getSuperclass();
            while (superCls != null && MESSAGE_BASE_CLASS.isAssignableFrom(superCls)) {
                list.add(superCls);
                superCls = superCls.getSuperclass();
            }
            return list;
        }
    };

    public final boolean isAcceptable(Class<? extends BroadcastEvent> clazz) {
        // Builds and caches the entry array as a side effect; true only if some class in the
        // hierarchy has an entry.
        if (getEntryStruct(clazz).length > 0) {
            return true;
        }
        return false;
    }

    // broadcaster
    private ExecutorPool pool = null;

    public final void broadcast(BroadcastEvent obj) {
        switch (obj.getMode()) {
        case BroadcastEvent.MODE_SYNCHONOUS:
            delever(obj);
            break;
        case BroadcastEvent.MODE_ASYNCHONOUS:
            // The pool is created and opened once under the broker's own lock; dispatch then runs
            // outside that lock.
            synchronized (this) {
                if (pool == null) {
                    pool = new ExecutorPool();
                    pool.setName("async-event-broadcaster-pool");
                    pool.open();
                }
            }
            pool.dispatch(obj);
            break;
        default:
            // Any mode other than the two handled ones fails here, naming the mode.
            throw new RuntimeException(new StringBuilder("invalid event mode:").append(obj.getModeName()).toString());
        }
    }

    private final void delever(BroadcastEvent obj) {
        // Entries arrive most specific class first, then ancestors; the array is a cached
        // snapshot, so registrations made during delivery do not affect this loop.
        MessageBusEntry[] struct = getEntryStruct(obj.getEventClassType());
        int length = struct.length;
        for (int i = 0; i < length; i++) {
            MessageBusEntry link = struct[i];
            link.arrive(obj);
        }
    }

    // ////////////////////////////
    // エントリ管理
    // ////////////////////////////
    private final ArrayMap<Class, MessageBusEntry> context = new ArrayMap<Class, MessageBusEntry>();
    /**
     * Cache from event class to its ordered entry array; cleared as a whole rather than per key.
     */
    private final ArrayMap<Class, MessageBusEntry[]> entries = new ArrayMap<Class, MessageBusEntry[]>();

    // 一度の処理でエントリーを作成・登録する
    private final MessageBusEntry lookupEntry(Class arg, boolean create) {
        // The lookup and the creation share one lock, so two registrations for the same class get
        // the same entry.
        synchronized (context) {
            MessageBusEntry contained = context.getValue(arg);
            if (contained != null) {
                return contained;
            }

            if (!create) {
                return null;
            }

            contained = new MessageBusEntry(arg);
            context.put(arg, contained);
            entryModify = true;
            return contained;
        }
    }

    private final void removeEntry(Class arg) {
        synchronized (context) {
            context.removeByKey(arg);
            entryModify = true;
        }
    }

    private final MessageBusEntry[] getEntryStruct(Class type) {
        synchronized (context) {
            // Any add or remove since the last call empties the whole cache before this lookup.
            if (entryModify) {
                entries.clear();
                entryModify = false;
            }
            MessageBusEntry[] struct = entries.get(type);
            if (struct != null) {
                return struct;
            }

            // generateStruct calls lookupEntry, which takes the context lock again; Java monitors
            // are reentrant, so this thread does not block itself.
            struct = generateStruct(type);
            entries.put(type, struct);
            return struct;
        }
    }

    private final MessageBusEntry[] generateStruct(Class type) {
        List<MessageBusEntry> optList = null;
        try {
            // The list is borrowed and handed back in finally; toArray copies the entries out
            // before the list is recycled.
            optList = ResourceContext.getList();
            List<Class> elms = hierachy.getInstance(type);
            int length = elms.size();
            for (int i = 0; i < length; i++) {
                Class elmType = elms.get(i);
                MessageBusEntry entry = lookupEntry(elmType, false);
                if (entry != null) {
                    optList.add(entry);
                }
            }
            return optList.toArray(new MessageBusEntry[optList.size()]);
        } finally {
            ResourceContext.recycleList(optList);
        }
    }

    // ////////////////////////////
    // 内部エントリクラス
    // ////////////////////////////
    static final class MessageBusEntry {

        final Class clazz;
        final ArrayList<BroadcastEventListener> listenerList = new ArrayList<BroadcastEventListener>();
        /**
         * Sorted snapshot of listenerList that arrive reads; rebuilt only after a change.
         */
        BroadcastEventListener[] listenerArray = new BroadcastEventListener[0];

        MessageBusEntry(Class arg) {
            clazz = arg;
        }

        void arrive(BroadcastEvent obj) {
            BroadcastEventListener[] arr = getListenerArray();
            int length = arr.length;
            for (int i = 0; i < length; i++) {
                BroadcastEventListener bus = arr[i];
                // Each listener runs in its own try so that one failure does not skip the rest.
                try {
                    bus.arrive(obj);
                } catch (Throwable thw) {
                    // 一つのリスナーの失敗で残りへの配信は止めない
                    thw.printStackTrace();
                }
            }
        }

        int addListener(BroadcastEventListener listener) {
            synchronized (this) {
                if (listenerList.contains(listener)) {
                    // Returns the current count without adding, so duplicates (by equals) are
                    // ignored.
                    return listenerList.size();
                }

                listenerList.add(listener);
                listenerModify = true;
                return listenerList.size();
            }
        }

        boolean removeListener(BroadcastEventListener listener) {
            synchronized (this) {
                if (listenerList.remove(listener)) {
                    listenerModify = true;
                }

                // リスナーが空になったらtrue
                return (listenerList.size() == 0);
            }
        }

        private boolean listenerModify = false;

        BroadcastEventListener[] getListenerArray() {
            synchronized (this) {
                if (listenerModify) {
                    // A new array is built and sorted with BroadcastEventListener.comparator
                    // before it replaces the field, so a reader holding the old array still sees a
                    // complete, unchanged snapshot.
                    listenerArray = listenerList.toArray(new BroadcastEventListener[listenerList.size()]);
                    ArrayUtilities.sort(listenerArray, BroadcastEventListener.comparator);
                    listenerModify = false;
                }
            }
            return listenerArray;
        }
    }

}
