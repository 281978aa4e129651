/*
 * Deprecated abstract base for archive child services. archive runs only when the status is 20. It
 * then packs the message id, type and time, plus a serialized copy of the message, into a
 * MapDelegateSelector and queues it. In any other status it only logs a debug skip. A daemon
 * ControledThread, started in doStart and stopped in doStop, drains the queue in process and
 * closes each map. The search overloads default the type to 0 and the window to defaultSearchRange
 * milliseconds before now, then delegate to the abstract four-argument search.
 */
package com.melrebex.broker.service.messaging;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.async.MonitorTarget;
import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.kernel.MessageFoundation;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ControledThread;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.MapDelegateSelector;
import com.melrebex.broker.util.buffer.BufferFactory;
import com.melrebex.broker.util.buffer.IBuffer;

import java.io.OutputStream;

@Deprecated
public abstract class MessageArchiveChildService extends KernelServiceImpl implements MonitorTarget{
	private static final boolean INNER_DEBUG = false;

	public final boolean monitor() {
		return false;
	}
	
	/**
	 * Queue shared between archive, which pushes, and the worker thread, which pops.
	 */
	private final IBuffer<MapDelegateSelector> buffer = BufferFactory.getQueue(-1);
	
	/**
	 * The thread field is declared further down, but field initializers run before this
	 * constructor body, so it is already built here.
	 */
	protected MessageArchiveChildService(){
		this.thread.setDeamon(true);
		this.thread.setTransaction(false);
	}
	
	public final void archive(MessageFoundation message){
		switch(this.getStatus()){
		case 20	:
			{
				BufferedRandomAccessStream stream = null;
				MapDelegateSelector map = null;
				
				OutputStream out = null;
				try{
					map = MapDelegateSelector.getInstance(null);
					map.setObject("MESSAGE_ID", message.getMessageID());
					map.setObject("MESSAGE_TYPE", Integer.valueOf(message.getMessageType()));
					map.setObject("MESSAGE_TIME", Long.valueOf(message.getMessageTime()));
						
					stream = BufferedRandomAccessStream.getInstance(14);
					map.setObject("MESSAGE_CONTENT", stream);
					
					out = stream.getOutputStream();
					StreamSerializer.getSerializer().encode(out, message);
					
					// The map is queued only after encoding succeeds.
					this.buffer.push(map);
				}catch(final Throwable thw){
					// On failure the stream is closed and the map is not queued.
					ObjectFinalizer.close(stream);
					ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("archive.error", message.toString()), thw);
				}finally{
					// Closes the writer in both cases; the stream itself stays referenced from the
					// queued map.
					ObjectFinalizer.close(out);
				}
			}
			break;
		default 		:
			{
				if(CommonLogGW.isValidLevel((byte) 8)) CommonLogGW.debug(ResourceContext.getBundledMessage("archive.skip", message.toString()));
			}
			break;
		}
	}
	
	private final void process(){
		MapDelegateSelector selector = null;
		
		// Drains until pop returns null, closing each entry.
		while((selector = this.buffer.pop()) != null){
			ObjectFinalizer.close(selector);
		}
	}
	
	private final ControledThread thread = new ControledThread(true) {
		
		@Override
		protected void execute() throws Throwable {
			MessageArchiveChildService.this.process();
		}
		
		@Override
		protected void doStop() {
			
		}
		
		@Override
		protected void doStart() {
			
		}
	};
	
	/**
	 * 
	 * archive message
	 * @param message
	 */
	protected abstract void store(final MessageFoundation message);
	
	/**
	 * 
	 * search archived message
	 * @param id
	 * @return ISheet
	 */
	public ISheet search(final String id){
		// With the default range, a call at time now searches from now minus 60000 to now with
		// type 0.
		long endTime = System.currentTimeMillis();
		return search(id, 0, endTime - this.defaultSearchRange, endTime);
	}
	
	/**
	 * 
	 * search archived message
	 * @param id
	 * @param startTime
	 * @param endTime
	 * @return ISheet
	 */
	public ISheet search(final String id, long startTime, long endTime){
		return search(id, 0, startTime, endTime);
	}
	
	/**
	 * 
	 * search archived message
	 * @param id
	 * @param type
	 * @return ISheet
	 */
	public ISheet search(final String id, final int type){
		long endTime = System.currentTimeMillis();
		return search(id, type, endTime - this.defaultSearchRange, endTime);
	}
	
	/**
	 * 
	 * search archived message
	 * @param query
	 * @param type
	 * @param startTime
	 * @param endTime
	 * @return ISheet
	 */
	public abstract ISheet search(final String query, final int type, final long startTime, final long endTime);
	
	/**
	 * Window length in milliseconds used by the overloads that take no start time, set from
	 * "default-search-range"; the default is 60000.
	 */
	@MemberField(elementName = "default-search-range")
	long defaultSearchRange 	= 60000;
	
	/**
	 * The worker is named after the service URN with "-monitor" appended, and it starts before the
	 * superclass start.
	 */
	protected void doStart() throws Throwable {
		this.thread.setName(this.getServiceURN().concat("-monitor"));
		this.thread.start();
		
		super.doStart();
	}
	
	protected void doStop() throws Throwable {
		// The worker stops before the superclass stop runs.
		this.thread.stop();
		
		super.doStop();
	}
}
