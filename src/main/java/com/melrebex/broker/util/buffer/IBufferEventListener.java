package com.melrebex.broker.util.buffer;

/**
 * Callback for buffer events. The event argument is one of the IBuffer EVENT_ codes.
 */
public interface IBufferEventListener {
    /**
     * 
     * @param queue
     *            : a buffer instance cause event
     * @param event
     *            : a event
     */
    public void event(IBuffer queue, int event);

    /**
     * 
     * @param queue
     *            : a buffer instance cause event
     * @param event
     *            : a event
     * @param obj
     *            : a impacted item
     */
    public void eventWithMessage(IBuffer queue, int event, Object obj);

}
