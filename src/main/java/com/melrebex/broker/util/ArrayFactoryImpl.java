/*
 * Pooled ArrayContainer installed by load. For each array kind it keeps one bounded queue per size
 * depth, created lazily under a lock on that kind's handler array. A get pops a pooled array of
 * length 1 << depth, or allocates one when the queue yields null. A recycle clears the array by
 * copying from a blank block and pushes it onto the queue for its length's depth.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.util.buffer.BufferFactory;
import com.melrebex.broker.util.buffer.IBuffer;

import java.lang.reflect.Array;
import java.util.jar.Attributes;

public final class ArrayFactoryImpl extends ArrayContainer {

    /**
     * Capacity given to every depth's queue; all four limit methods return it whatever the depth.
     */
    public static final int DEFAULT_LIMIT = 10;

    ///////////////////////////////////////////////////////
    // 以下implement
    ///////////////////////////////////////////////////////
    private static final int BLANK_ARRAY_LENGTH = 0x0100;
    /**
     * Blank 256-element blocks used as copy sources by erase; they hold default values and are
     * never written.
     */
    private static final Object[] BLANK_OBJECT = new Object[BLANK_ARRAY_LENGTH];
    private static final byte[] BLANK_BYTE = new byte[BLANK_ARRAY_LENGTH];
    private static final int[] BLANK_INT = new int[BLANK_ARRAY_LENGTH];
    private static final char[] BLANK_CHAR = new char[BLANK_ARRAY_LENGTH];

    private static ArrayFactoryImpl instance = null;

    public static final void load(Attributes attr) {
        // A fresh instance replaces any earlier one, and its pools start empty.
        instance = new ArrayFactoryImpl();
        ArrayContainer.setFactory(instance);
    }

    private ArrayFactoryImpl() {
    }

    /**
     * Indexed by depth. idxLimit is a compile-time constant, (1 << 5) - 4 = 28, so its later
     * declaration still sizes these arrays to 28. Depths 0 to 27 are valid; 28 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    final IBuffer<Object[]>[] objectHandler = new IBuffer[idxLimit];
    final IBuffer<String[]>[] stringHandler = new IBuffer[idxLimit];
    final IBuffer<byte[]>[] byteHandler = new IBuffer[idxLimit];
    final IBuffer<int[]>[] intHandler = new IBuffer[idxLimit];
    final IBuffer<char[]>[] charHandler = new IBuffer[idxLimit];

    @Override
    protected byte[] getByte(int idx) {
        IBuffer<byte[]> h = getByteHandler(idx);
        // A null from pop means the queue has nothing pooled.
        byte[] res = h.pop();
        if (res == null) {
            return new byte[1 << idx];
        }
        return res;
    }

    @Override
    protected void recycleByte(byte[] data) {
        if (data == null) {
            return;
        }
        // The queue is chosen from the array's own length through BitsUtil.getDepth, not from the
        // depth it was requested with.
        int idx = BitsUtil.getDepth(data.length);
        IBuffer<byte[]> h = getByteHandler(idx);
        // Cleared before pooling so the next borrower sees zeros or nulls and the pool keeps no
        // references to old objects.
        erase(data, BLANK_BYTE);
        h.push(data);
    }

    private IBuffer<byte[]> getByteHandler(int idx) {
        // The lock covers only lazy queue creation; pop and push run outside it and rely on the
        // queue itself.
        synchronized (byteHandler) {
            IBuffer<byte[]> h = byteHandler[idx];
            if (h == null) {
                h = BufferFactory.getQueue(getByteContainLimit(idx));
                byteHandler[idx] = h;
            }
            return h;
        }
    }

    @Override
    protected Object[] getObject(int idx) {
        IBuffer<Object[]> h = getObjectHandler(idx);
        Object[] res = h.pop();
        if (res == null) {
            return new Object[1 << idx];
        }
        return res;
    }

    @Override
    protected void recycleObject(Object[] data) {
        if (data == null) {
            return;
        }
        int idx = BitsUtil.getDepth(data.length);
        IBuffer<Object[]> h = getObjectHandler(idx);
        erase(data, BLANK_OBJECT);
        h.push(data);
    }

    /**
     * Copies in chunks of at most 256 elements: a 1024-element array takes four copies of 256, and
     * a 100-element array takes one copy of 100.
     */
    private static final void erase(Object dst, Object src) {
        int length = Array.getLength(dst);
        for (int idx = 0; idx < length; idx += BLANK_ARRAY_LENGTH) {
            int cl = Math.min(BLANK_ARRAY_LENGTH, length - idx);
            System.arraycopy(src, 0, dst, idx, cl);
        }
    }

    private IBuffer<Object[]> getObjectHandler(int idx) {
        synchronized (objectHandler) {
            IBuffer<Object[]> h = objectHandler[idx];
            if (h == null) {
                h = BufferFactory.getQueue(getObjectContainLimit(idx));
                objectHandler[idx] = h;
            }
            return h;
        }
    }

    @Override
    protected char[] getCharactor(int idx) {
        IBuffer<char[]> h = getCharactorHandler(idx);
        char[] res = h.pop();
        if (res == null) {
            return new char[1 << idx];
        }
        return res;
    }

    @Override
    protected void recycleCharactor(char[] data) {
        if (data == null) {
            return;
        }
        int idx = BitsUtil.getDepth(data.length);
        IBuffer<char[]> h = getCharactorHandler(idx);
        erase(data, BLANK_CHAR);
        h.push(data);
    }

    private IBuffer<char[]> getCharactorHandler(int idx) {
        synchronized (charHandler) {
            IBuffer<char[]> h = charHandler[idx];
            if (h == null) {
                h = BufferFactory.getQueue(getCharactorContainLimit(idx));
                charHandler[idx] = h;
            }
            return h;
        }
    }

    @Override
    protected int[] getInteger(int idx) {
        IBuffer<int[]> h = getIntegerHandler(idx);
        int[] res = h.pop();
        if (res == null) {
            return new int[1 << idx];
        }
        return res;
    }

    @Override
    protected void recycleInteger(int[] data) {
        if (data == null) {
            return;
        }
        int idx = BitsUtil.getDepth(data.length);
        IBuffer<int[]> h = getIntegerHandler(idx);
        erase(data, BLANK_INT);
        h.push(data);
    }

    private IBuffer<int[]> getIntegerHandler(int idx) {
        synchronized (intHandler) {
            IBuffer<int[]> h = intHandler[idx];
            if (h == null) {
                h = BufferFactory.getQueue(getIntegerContainLimit(idx));
                intHandler[idx] = h;
            }
            return h;
        }
    }

    // 配列サイズの深さごとのハンドラ数
    private final static int idxLimit = (1 << 5) - 4;

    private final int getByteContainLimit(int idx) {
        return DEFAULT_LIMIT;
    }

    private final int getObjectContainLimit(int idx) {
        return DEFAULT_LIMIT;
    }

    private final int getCharactorContainLimit(int idx) {
        return DEFAULT_LIMIT;
    }

    private final int getIntegerContainLimit(int idx) {
        return DEFAULT_LIMIT;
    }
}
