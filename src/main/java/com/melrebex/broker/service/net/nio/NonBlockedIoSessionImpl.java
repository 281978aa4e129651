/*
 * Queues outgoing buffers and writes them when the session processor calls back. transferWrite
 * pushes a buffer under the queue lock and registers the session for writing. asyncWrite then
 * drains the queue from its head through the I/O feature. A buffer that is only partly written
 * stays at the head for the next call. A fully written buffer is reported through messageSent,
 * popped and closed. Closing the session hands cleanup to the processor.
 */
package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoService;
import com.melrebex.broker.service.net.core.IoServiceConfig;
import com.melrebex.broker.service.net.core.IoSessionImpl;
import com.melrebex.broker.util.buffer.BufferFactory;
import com.melrebex.broker.util.buffer.IBuffer;

public abstract class NonBlockedIoSessionImpl extends IoSessionImpl
											  implements NonBlockedIoSession
{
	private final IBuffer<CommunicationBuffer>	queue;

	/**
	 * This initializer calls an abstract method while this class's constructor runs, so an
	 * implementation cannot rely on its own subclass's fields being set yet.
	 */
	private final NonBlockedIoFeature					feature						= createIoFeature();
	
	private final NonBlockedSessionProcessor		processor;

	protected NonBlockedIoSessionImpl(final IoService service,
									  final IoServiceConfig config
								  , final String id, final NonBlockedSessionProcessor processor)
	{
		super(service, config, false);
		queue								= BufferFactory.getQueue(-1);
		this.processor						= processor;
	}
	
	public final NonBlockedSessionProcessor getProcessor()
	{
		return processor;
	}
	
	@Override
	public NonBlockedIoFeature getIoFeature()
	{
		return feature;
	}

	@Override
	protected final void transferWrite(final CommunicationBuffer buffer)
	{
		synchronized (queue)
		{
			queue.push(buffer);
			processor.registWriteOperation(this);
		}
	}

	@Override
	public void asyncWrite() throws Exception
	{
		CommunicationBuffer					buffer			= null;
		while ((buffer = queue.peek()) != null)
		{
			mask.startWriteComm();
			
			feature.write(buffer);
			
			// When a partial write happens, the loop stops with the buffer still queued and the
			// write-communication mark still open, and the next asyncWrite resumes with the same
			// buffer.
			if (feature.hasRemaining())
			{
				break;
			}
			
			mask.endWriteComm();
			try
			{
				// A failing listener is only printed, so the written buffer is still popped and
				// closed.
				getConfig().getEventListener().messageSent(this, buffer.getAttach());
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			try
			{
				buffer								= queue.pop();
			}
			finally
			{
				ObjectFinalizer.close(buffer);
			}
		}
		

		// The check runs under the same lock as transferWrite, so a buffer pushed during the drain
		// always ends with a registration.
		synchronized (queue)
		{
			if (queue.size() > 0)
			{
				processor.registWriteOperation(this);
			}
		}
	}
	
	@Override
	public final boolean hasWriteItem()
	{
		if (queue.size() > 0)
		{
			return true;
		}
		return false;
	}
	@Override
	protected void doClose()
	{
		processor.clearSession(this);
	}

	/**
	 * NonBlockedIoFeature 객체를 생성
	 * @return NonBlockedIoFeature 객체를 생성
	 */
	protected abstract NonBlockedIoFeature createIoFeature();
}
