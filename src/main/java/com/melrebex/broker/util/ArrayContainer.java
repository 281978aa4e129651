/*
 * Static entry point for obtaining and returning byte, Object, char and int arrays sized by depth,
 * where depth d yields length 1 << d. Every call goes to the factory currently installed. That
 * factory starts as a default that allocates fresh arrays and ignores recycling. setFactory
 * replaces it for all later calls.
 */
package com.melrebex.broker.util;

/**
 * 配列の取得と再利用を担うファクトリ
 */
public abstract class ArrayContainer {

    /**
     * Default: each get allocates a new array and each recycle does nothing, so returning arrays
     * is optional with this factory.
     */
    private static final ArrayContainer DEFAULT_FACTORY = new ArrayContainer() {

        @Override
        protected byte[] getByte(int depth) {
            return new byte[1 << depth];
        }

        @Override
        protected void recycleByte(byte[] buf) {
        }

        @Override
        protected Object[] getObject(int depth) {
            return new Object[1 << depth];
        }

        @Override
        protected void recycleObject(Object[] buf) {
        }

        @Override
        protected char[] getCharactor(int depth) {
            return new char[1 << depth];
        }

        @Override
        protected void recycleCharactor(char[] buf) {
        }

        @Override
        protected int[] getInteger(int depth) {
            return new int[1 << depth];
        }

        @Override
        protected void recycleInteger(int[] buf) {
        }
    };

    /**
     * Shared by all callers; swapping it between a get and the matching recycle sends the array to
     * a different factory.
     */
    private static ArrayContainer factory = DEFAULT_FACTORY;

    public static final void setFactory(ArrayContainer f) {
        factory = f;
    }

    public static final byte[] getStreamCopyBuffer() {
        // Depth 10 gives 1 << 10 = 1024 bytes.
        return getByteArray(10); // size == 1KB
    }

    public static final byte[] getByteArray(int depth) {
        return factory.getByte(depth);
    }

    public static final void recycleByteArray(byte[] buf) {
        factory.recycleByte(buf);
    }

    public static final Object[] getObjectArray(int depth) {
        return factory.getObject(depth);
    }

    public static final Object[] getObjectArrayByLength(int value) {
        // The requested length is turned into a depth by BitsUtil.getDepth, and the returned array
        // has length 1 << that depth.
        return getObjectArray(BitsUtil.getDepth(value));
    }

    public static final void recycleObjectArray(Object[] buf) {
        factory.recycleObject(buf);
    }

    public static final char[] getCharactorArray(int depth) {
        return factory.getCharactor(depth);
    }

    public static final void recycleCharactorArray(char[] buf) {
        factory.recycleCharactor(buf);
    }

    public static final int[] getIntegerArray(int depth) {
        return factory.getInteger(depth);
    }

    public static final void recycleIntegerArray(int[] buf) {
        factory.recycleInteger(buf);
    }

    // abstracts

    protected abstract byte[] getByte(int depth);

    protected abstract void recycleByte(byte[] buf);

    protected abstract Object[] getObject(int depth);

    protected abstract void recycleObject(Object[] buf);

    protected abstract char[] getCharactor(int depth);

    protected abstract void recycleCharactor(char[] buf);

    protected abstract int[] getInteger(int depth);

    protected abstract void recycleInteger(int[] buf);
}
