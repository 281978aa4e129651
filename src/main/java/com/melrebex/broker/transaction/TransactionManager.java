/*
 * Keeps, for each owner object, a stack of TransactionInfo entries. The bottom entry is the root
 * transaction made by createTransaction, and the entries above it are nested transactions pushed
 * by startTransaction and popped by completeTransaction. The owner is the object stored in the
 * thread attribute under KEY_TRANSACTION_OWNER, or the current Thread when none is stored, and
 * every no-owner overload resolves it through extractTransactionOwner. The root must exist before
 * any push, pop or lookup, and destroyTransaction removes the whole stack at the end. Each failure
 * path reports a crash through TransactionEvent, when events are available, before throwing.
 */
package com.melrebex.broker.transaction;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.ArrayMap;

import java.util.ArrayList;

public final class TransactionManager {

    /**
     * Single shared instance; the constructor is private, so getManager is the only way to reach
     * it.
     */
    private final static TransactionManager manager = new TransactionManager();

    public static final TransactionManager getManager() {
        return manager;
    }
    /**
     * Neither level constant is compared anywhere here; LOCAL_LEVEL_TRANSACTION has the value 1,
     * which equals ACT_GET, so passing it to getTransactionStruct reads the top of the stack.
     */
    public static final short GLOVAL_LEVEL_TRANSACTION = 0;
    public static final short LOCAL_LEVEL_TRANSACTION = 1;
    /**
     * Owner to transaction stack: index 0 holds the root entry, and the last index holds the
     * innermost open nested transaction.
     */
    protected final ArrayMap<Object,ArrayList<TransactionInfo>> hash = new ArrayMap<>();

    private TransactionManager() {
    }

    /**
     * Key is the class name plus ".tr.owner". It is registered with ThreadAttribute once, when the
     * class initializes.
     */
    private static final String KEY_TRANSACTION_OWNER;
    static {
        Class<?> manager = TransactionManager.class;
        KEY_TRANSACTION_OWNER = manager.getName().concat(".tr.owner");
        ThreadAttribute.regist(KEY_TRANSACTION_OWNER,
                "transaction.manager.tr.owner.desc");
    }

    /**
     * Falls back to Thread.currentThread() when no owner was registered, so threads without an
     * explicit owner each get their own stack.
     */
    public final Object extractTransactionOwner() {
        Object trOwner = ThreadAttribute
                .getAttribute(KEY_TRANSACTION_OWNER);
        if (trOwner == null) {
            trOwner = Thread.currentThread();
        }
        return trOwner;
    }

    public final void registTransactionOwner(final Object trOwner) {
        ThreadAttribute.setAttribute(KEY_TRANSACTION_OWNER, trOwner);
    }

    public final void removeTransactionOwner() {
        ThreadAttribute.removeAttribute(KEY_TRANSACTION_OWNER);
    }

    public void createTransaction() {
        createTransaction(extractTransactionOwner());
    }

    /**
     * The check and the put happen under the lock on hash, so two concurrent calls for one owner
     * cannot both create a root.
     */
    public void createTransaction(Object owner) {
        synchronized (hash) {
            // Creating a root twice for the same owner is an error; the existing stack is left as
            // it was.
            if (hash.containsKey(owner)) {
                String message = ResourceContext.getBundledMessage(
                        "already.regist.transaction", owner.toString());
                if (TransactionEvent.isAvailable()) {
                    TransactionEvent.transactionCrash(owner, message);
                }
                throw new TransactionCrashException(owner, message);
            }

            // The root is started before it is published in the map.
            TransactionInfo trInfo = createTransactionInfo(true, owner);
            trInfo.startTransaction();

            ArrayList<TransactionInfo> list = new ArrayList<>();
            list.add(trInfo);

            hash.put(owner, list);
        }
    }

    public final void destroyTransaction(boolean commit) {
        destroyTransaction(extractTransactionOwner(), commit);
    }

    /**
     * Example: with a stack of [root, A, B], B and then A are each reported as orphans and
     * completed with false, and then root is completed with the caller's commit flag.
     */
    public final void destroyTransaction(Object owner, boolean commit) {
        boolean event = TransactionEvent.isAvailable();
        // The stack is taken out of the map first, so the owner counts as no longer in a
        // transaction even while its entries are still being completed.
        ArrayList<TransactionInfo> list = hash.remove(owner);
        if (list == null) {
            String message = ResourceContext.getBundledMessage(
                    "transaction.not.found", owner.toString());
            if (event) {
                TransactionEvent.transactionCrash(owner, message);
            }
            throw new TransactionCrashException(owner, message);
        }

        TransactionInfo info;
        synchronized (list) {
            // Empties every entry above index 0. Each of these is reported and then rolled back,
            // whatever the commit argument says.
            while (list.size() > 1) {
                info = list.remove(list.size() - 1);
                // A root-flagged entry found above the bottom is only reported; it is still rolled
                // back like any other nested entry.
                if (info.root && event) {
                    TransactionEvent
                            .transactionCrash(
                                    owner,
                                    ResourceContext
                                            .getBundledMessage(
                                                    "sub.transaction.is.master.transaction",
                                                    owner.toString()));
                }

                if (event) {
                    TransactionEvent.foundOrphanTransaction(info);
                }

                info.completeTransaction(false);
            }

            // A non-root entry at the bottom is only reported; it still receives the caller's
            // commit flag.
            info = list.remove(0);
            if (!info.root && event) {
                TransactionEvent
                        .transactionCrash(
                                owner,
                                ResourceContext
                                        .getBundledMessage(
                                                "root.transaction.is.not.a.master.transaction",
                                                owner.toString()));
            }

            info.completeTransaction(commit);
        }
    }

    public final long startTransaction() {
        return startTransaction(extractTransactionOwner());

    }

    /**
     * Pushes a new non-root entry (action 2) onto the owner's stack, starts it, and returns its
     * key so the caller can later pass it to completeTransaction.
     */
    public final long startTransaction(Object owner) {
        TransactionInfo info = getTransactionStruct(owner, 2);
        info.startTransaction();
        return info.getTransactionKey();
    }

    public void completeTransaction(long trKey, boolean commit) {
        completeTransaction(extractTransactionOwner(), trKey, commit);
    }

    /**
     * Any negative key is ignored without touching the stack.
     */
    public void completeTransaction(Object owner, long trKey, boolean commit) {
        if (trKey < 0) {
            return;
        }

        // Action 3 removes the top nested entry. The root can never be removed this way, so it is
        // only completed by destroyTransaction.
        TransactionInfo info = getTransactionStruct(owner, 3);
        // The key must match the entry just taken off the top; a mismatch throws without
        // completing it.
        if (info.getTransactionKey() != trKey) {
            String message = ResourceContext
                    .getBundledMessage("different.transaction.key", owner
                            .toString(), String.valueOf(trKey), String
                            .valueOf(info.getTransactionKey()));
            if (TransactionEvent.isAvailable()) {
                TransactionEvent.transactionCrash(owner, message);
            }

            throw new TransactionCrashException(owner, message);
        }

        info.completeTransaction(commit);
    }

    /**
     * These attribute and control accessors all act on the innermost open transaction of the
     * current owner.
     */
    public final void registAttribute(String key, Object value) {
        TransactionInfo info = getTransactionStruct(LOCAL_LEVEL_TRANSACTION);
        info.setAttribute(key, value);
    }

    public final Object removeAttribute(String key) {
        TransactionInfo info = getTransactionStruct(LOCAL_LEVEL_TRANSACTION);
        return info.removeAttribute(key);
    }

    public final Object getAttribute(String key) {
        TransactionInfo info = getTransactionStruct(LOCAL_LEVEL_TRANSACTION);
        return info.getAttribute(key);
    }

    public final void registTransactionControl(ITransactionControl control) {
        TransactionInfo info = getTransactionStruct(LOCAL_LEVEL_TRANSACTION);
        info.registTransactionControl(control);
    }

    public final ITransactionControl removeTransactionControl(String key) {
        TransactionInfo info = getTransactionStruct(LOCAL_LEVEL_TRANSACTION);
        return info.removeTransctionControl(key);
    }

    public final ITransactionControl getTransactionControl(String key) {
        TransactionInfo info = getTransactionStruct(LOCAL_LEVEL_TRANSACTION);
        return info.getTransctionControl(key);
    }

    public final boolean isInTransaction() {
        return isInTransaction(extractTransactionOwner());
    }

    /**
     * Reads the map without taking the lock on hash.
     */
    public final boolean isInTransaction(Object owner) {
        return hash.containsKey(owner);
    }

    public final TransactionInfo getTransactionStruct() {
        return getTransactionStruct(LOCAL_LEVEL_TRANSACTION);
    }

    private final TransactionInfo getTransactionStruct(final int type) {
        Object owner = extractTransactionOwner();
        return getTransactionStruct(owner, type);
    }

    /**
     * Action codes for getTransactionStruct: 1 reads the top entry, 2 pushes a new nested entry,
     * and 3 pops the top nested entry.
     */
    private final static int ACT_GET = 1;

    private final static int ACT_PUSH = 2;

    private final static int ACT_POP = 3;

    /**
     * With no stack for the owner this throws TransactionNotFoundException; every other failure
     * here throws TransactionCrashException.
     */
    private final TransactionInfo getTransactionStruct(Object owner, int type) {
        boolean event = TransactionEvent.isAvailable();

        ArrayList<TransactionInfo> tran = hash.get(owner);
        if (tran == null) {
            String message = ResourceContext.getBundledMessage(
                    "current.transaction.does.not.exist", owner.toString());
            if (event) {
                TransactionEvent.transactionCrash(owner, message);
            }
            throw new TransactionNotFoundException(owner, message);
        }

        TransactionInfo child;
        synchronized (tran) {
            // Guards against a stack left empty.
            if (tran.size() < 1) {
                String message = ResourceContext.getBundledMessage(
                        "there.is.only.master.transaction.or.not", owner
                                .toString());
                if (event) {
                    TransactionEvent.transactionCrash(owner, message);
                }
                throw new TransactionCrashException(owner, message);
            }

            switch (type) {
            case ACT_GET:
                child = tran.get(tran.size() - 1);
                break;
            case ACT_PUSH:
                child = createTransactionInfo(false, owner);
                tran.add(child);
                break;
            case ACT_POP:
                // A stack holding only the root refuses the pop, so the root stays at index 0.
                if (tran.size() == 1) {
                    String message = ResourceContext.getBundledMessage(
                            "cannot.popup.master.transaction", owner
                                    .toString());
                    if (event) {
                        TransactionEvent.transactionCrash(owner, message);
                    }
                    throw new TransactionCrashException(owner, message);
                }

                return tran.remove(tran.size() - 1);
            default:
                // Any code other than 1, 2 or 3 is rejected.
                throw new RuntimeException("unknown act type");
            }
        }

        return child;
    }

    /**
     * The creation event fires here for both root and nested entries, before the caller starts
     * them.
     */
    private final TransactionInfo createTransactionInfo(boolean root,
            Object owner) {
        TransactionInfo info = new TransactionInfo(root, owner);
        if (TransactionEvent.isAvailable()) {
            TransactionEvent.createTransaction(info);
        }
        return info;
    }

}
