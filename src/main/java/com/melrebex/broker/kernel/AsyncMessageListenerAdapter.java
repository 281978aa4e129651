/*
 * Decouples message arrival from processing. arrive serializes each event into a
 * StreamSerializableMessage and pushes it onto a bounded buffer. A daemon worker thread, begun by
 * start, pops each message, restores it as the listener's type and hands it to talk. Nothing is
 * processed until start is called, and stop ends the worker.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.digest.serialize.StreamSerializableMessage;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ControledThread;
import com.melrebex.broker.util.buffer.BufferFactory;
import com.melrebex.broker.util.buffer.IBuffer;

@Deprecated
public abstract class AsyncMessageListenerAdapter<T extends MessageFoundation> implements MessageListener<T> {

    /**
     * Created with the constructor's limit; what push does when the buffer is full depends on the
     * buffer implementation.
     */
    private final IBuffer<StreamSerializableMessage> queue;
    private final ControledThread monitor = new ControledThread(true) {
        @Override
        protected void doStart() {
        }

        @Override
        protected void doStop() {
        }

        @Override
        protected void execute() throws Throwable {
            AsyncMessageListenerAdapter.this.queueProcess();
        }
    };

    private final Class<T> clazz;

    protected AsyncMessageListenerAdapter(final Class<T> type, final int limit) {
        this.queue = BufferFactory.getQueue(limit);
        this.clazz = type;
    }

    @Override
    public final void arrive(final T event) {
        StreamSerializableMessage message = null;
        try {
            message = new StreamSerializableMessage(event);
            this.queue.push(message);
        } catch (Throwable thw) {
            ObjectFinalizer.close(message);
            CommonLogGW.error(ResourceContext.getBundledMessage("event.convert.error", String.valueOf(event)), thw);
        }
    }

    protected final void start(final String name) {
        this.monitor.setName(name);
        // Daemon, so this worker does not keep the JVM alive.
        this.monitor.setDeamon(true);
        this.monitor.setTransaction(false);
        this.monitor.start();
    }

    protected final void stop() {
        this.monitor.stop();
    }

    protected abstract void talk(final T event);

    private final void queueProcess() {
        StreamSerializableMessage message = null;
        // Drains until pop returns null. Each message and its restored event are closed in
        // finally, even when talk throws, and the error is logged so the remaining messages still
        // run.
        while ((message = this.queue.pop()) != null) {
            T event = null;
            try {
                final Class<T> clazz = this.clazz;
                event = (T) message.recover(clazz);
                this.talk(event);
            } catch (Throwable thw) {
                CommonLogGW.error("event.queue.relay.error", thw);
            } finally {
                ObjectFinalizer.close(event);
                ObjectFinalizer.close(message);
            }
        }
        // The worker waits up to 1000 ms for a push only when the queue is empty, then returns.
        if (this.queue.size() == 0) {
            this.queue.waitOnPush(1000L);
        }
    }

}
