/*
 * Pools reusable ByteBuffer and CommunicationBuffer objects in two queues so network reads and
 * writes can borrow one and hand it back instead of allocating each time. A get call pops from its
 * pool and allocates a new object when the pop yields null. A recycle call clears or resets the
 * object and pushes it back. The two capacity setters swap in a queue with a new limit under a
 * shared lock and move the pooled entries across.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.kernel.AbstractEndpointKernelService;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.util.buffer.BufferFactory;
import com.melrebex.broker.util.buffer.IBuffer;

import java.nio.ByteBuffer;

/**
 * CommunicationBuffer 단위로 한 번에 통신 시 ByteBuffer in/out이 이루어지기 때문에
 * in/out시 필요한 CommunicationBuffer, ByteBuffer의 개수는 제한적이라
 * 캐시 처리하여 재사용하기 위해 제공 됨
 */
public final class CommBufferContainerService extends AbstractEndpointKernelService implements NetChildService {
    /**
     * Eager singleton built at class load; the constructor passes the net master service to the
     * superclass as its parent.
     */
    private static final CommBufferContainerService service = new CommBufferContainerService();
    public static final String SERVICE_NAME = "buffer-container";
    public static final CommBufferContainerService getService() {
        return service;
    }
    private CommBufferContainerService() {
        super(NetMasterService.getService(), SERVICE_NAME, SERVICE_NAME);
        // Both pools start with a queue limit of 100 entries.
        byteBuffer = BufferFactory.getQueue(100);
        commBuffer = BufferFactory.getQueue(100);
    }

    private final Object lock = new Object();
    private IBuffer<ByteBuffer> byteBuffer;
    private IBuffer<CommunicationBuffer> commBuffer;

    private final ByteBuffer createByteBuffer(int cap) {
        return ByteBuffer.allocate(cap);
    }

    private final void finalizeByteBuffer(ByteBuffer value) {
        value.clear();
    }

    public final void setByteBufferCapacity(int cap) {
        synchronized (lock) {
            // An unchanged limit keeps the current queue and its contents.
            if(byteBuffer.getLimit() == cap) return;
            IBuffer<ByteBuffer> temp = BufferFactory.getQueue(cap);
            ByteBuffer remain = null;
            // Drains the old queue into the new one; any buffer the new queue refuses, for example
            // past the tenth when shrinking a full pool from 100 to 10, is cleared and dropped.
            while((remain = byteBuffer.pop()) != null) {
                if(temp.push(remain)) continue;
                finalizeByteBuffer(remain);
            }
            // The old queue is closed only after it has been emptied.
            ObjectFinalizer.close(byteBuffer);
            byteBuffer = temp;
        }
    }

    /**
     * Runs without the lock. A fallback buffer is always 1024 bytes, because setByteBufferCapacity
     * sets how many buffers are pooled, not their size.
     */
    public final ByteBuffer getByteBuffer() {
        ByteBuffer value = byteBuffer.pop();
        return value == null ? createByteBuffer(1024) : value;
    }

    /**
     * clear resets position and limit so the next borrower gets an empty buffer; the push result
     * is ignored, so a refused buffer is simply dropped.
     */
    public final void recycleByteBuffer(ByteBuffer value) {
        if(value == null) return;
        value.clear();
        byteBuffer.push(value);
    }

    /**
     * Used only for newly allocated CommunicationBuffers; pooled ones keep the depth they were
     * made with.
     */
    private int commBufferDepth = 12;
    public final int getCommBufferDepth() {
        return commBufferDepth;
    }
    public final void setCommBufferDepth(int commBufferDepth) {
        this.commBufferDepth = commBufferDepth;
    }

    private final CommunicationBuffer createCommBuffer(int depth) {
        return CommunicationBuffer.getArrayInstance(depth);
    }

    private final void finalizeCommBuffer(CommunicationBuffer value) {
        ObjectFinalizer.close(value);
    }

    public final void setCommBufferCapacity(int cap) {
        synchronized (lock) {
            if(commBuffer.getLimit() == cap) return;
            IBuffer<CommunicationBuffer> temp = BufferFactory.getQueue(cap);
            CommunicationBuffer remain = null;
            while((remain = commBuffer.pop()) != null) {
                if(temp.push(remain)) continue;
                finalizeCommBuffer(remain);
            }
            ObjectFinalizer.close(commBuffer);
            commBuffer = temp;
        }
    }

    /**
     * When the pool is empty, allocates a new buffer with the current commBufferDepth.
     */
    public final CommunicationBuffer getCommBuffer() {
        CommunicationBuffer value = commBuffer.pop();
        return value == null ? createCommBuffer(commBufferDepth) : value;
    }

    /**
     * reset runs before the push, so a buffer waiting in the pool holds no earlier state.
     */
    public final void recycleCommBuffer(CommunicationBuffer value) {
        if(value == null) return;
        value.reset();
        commBuffer.push(value);
    }
}
