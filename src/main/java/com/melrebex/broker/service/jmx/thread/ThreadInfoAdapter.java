/*
 * Copies a java.lang.management.ThreadInfo snapshot into plain fields so it can be written to and
 * read back from a stream with SerializeCodecs. The static wrap methods build adapters from live
 * ThreadInfo objects. The public no-arg constructor followed by deserialize rebuilds one from
 * bytes. serialize and deserialize share one fixed field order: name, id, blocked time and count,
 * waited time and count, lock name, owner id, owner name, native flag, suspended flag, state, then
 * the stack frames. toString renders the adapter through ThreadMXBeanUtil.printThreadInfo and
 * caches the text.
 */
package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.io.ExtendedByteArrayOutputStream;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.jmx.ThreadMXBeanUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;

public final class ThreadInfoAdapter implements StreamSerializable {
	private static final String CLASS_NAME = ThreadInfoAdapter.class.getName();
	/**
	 * One shared list is returned by wrap(ThreadInfo[]) for every null or empty input, so all such
	 * callers get the same instance.
	 */
	private static final ArrayList<ThreadInfoAdapter> BLANK = new ArrayList<>();
	private String threadName;
	private long threadId;
	private long blockedTime;
	private long blockedCount;
	private long waitedTime;
	private long waitedCount;
	private String lockName;
	private long lockOwnerId;
	private String lockOwnerName;
	private boolean inNative;
	private boolean suspended;
	private String threadState;
	private StackTraceElement[] stackTrace;
	
	/**
	 * A null argument throws a RuntimeException carrying the bundled "cannot.wrap.null.info"
	 * message instead of failing later in the constructor.
	 */
	public static final ThreadInfoAdapter wrap(ThreadInfo info) {
		if(info == null) throw new RuntimeException(ResourceContext.getBundledMessage("cannot.wrap.null.info"));
		return new ThreadInfoAdapter(info);
	}
	
	/**
	 * Null elements are skipped, so the result can be shorter than the input: an array of three
	 * with one null entry gives a list of two.
	 */
	public static final List<ThreadInfoAdapter> wrap(ThreadInfo[] info){
		if(info == null || info.length == 0) return BLANK;
		
		int length = info.length;
		ArrayList<ThreadInfoAdapter> adapter = new ArrayList<ThreadInfoAdapter>();
		for(int i = 0 ; i < length ; i ++){
			if(info[i] != null) adapter.add(wrap(info[i]));
		}
		return adapter;
	}
	
	/**
	 * Needed so an empty adapter can be created and then filled by deserialize.
	 */
	public ThreadInfoAdapter(){}
	
	private ThreadInfoAdapter(ThreadInfo info){
		this();
		
		this.threadId			= info.getThreadId();
	    this.threadName			= info.getThreadName();
	    // The state enum is kept as text so it can be encoded with encodeString like the other
	    // names.
	    this.threadState		= String.valueOf(info.getThreadState());
	    this.suspended			= info.isSuspended();
	    this.inNative			= info.isInNative();
	    this.blockedCount		= info.getBlockedCount();
	    this.blockedTime		= info.getBlockedTime();
	    this.waitedCount		= info.getWaitedCount();
	    this.waitedTime			= info.getWaitedTime();
	    this.lockName			= info.getLockName();
	    this.lockOwnerId		= info.getLockOwnerId();
	    this.lockOwnerName		= info.getLockOwnerName();
	    this.stackTrace			= info.getStackTrace();
	}
	
	public final String getThreadName(){
		return threadName;
	}
	
	public final long getThreadId(){
		return threadId;
	}
	
	public final long getBlockedTime(){
		return blockedTime;
	}
	
	public final long getBlockedCount(){
		return blockedCount;
	}
	
	public final long getWaitedTime(){
		return waitedTime;
	}
	
	public final long getWaitedCount(){
		return waitedCount;
	}
	
	public final String getLockName(){
		return lockName;
	}
	
	public final long getLockOwnerId(){
		return lockOwnerId;
	}
	
	public final String getLockOwnerName(){
		return lockOwnerName;
	}
	
	public final boolean isInNative(){
		return inNative;
	}
	
	public final boolean isSuspended(){
		return suspended;
	}
	
	public final String getThreadState(){
		return threadState;
	}
	
	public final StackTraceElement[] getStackTrace(){
		return stackTrace;
	}

	/**
	 * Reads the fields in exactly the order serialize writes them; any change to one method must
	 * be mirrored in the other or every later field is misread.
	 */
	@Override
	public final void deserialize(InputStream in) throws IOException {
		this.threadName			= SerializeCodecs.decodeString(in);
		this.threadId			= SerializeCodecs.decodeLong(in);
		this.blockedTime		= SerializeCodecs.decodeLong(in);
		this.blockedCount		= SerializeCodecs.decodeLong(in);
		this.waitedTime			= SerializeCodecs.decodeLong(in);
		this.waitedCount		= SerializeCodecs.decodeLong(in);
		this.lockName			= SerializeCodecs.decodeString(in);
		this.lockOwnerId		= SerializeCodecs.decodeLong(in);
		this.lockOwnerName		= SerializeCodecs.decodeString(in);
		this.inNative			= SerializeCodecs.decodeBoolean(in);
		this.suspended			= SerializeCodecs.decodeBoolean(in);
		this.threadState		= SerializeCodecs.decodeString(in);
		
		// The frame count comes first and sizes the array; each frame is then four values: class,
		// method, file and line.
		int length = SerializeCodecs.decodeInteger(in);
		StackTraceElement[] stacks = new StackTraceElement[length];
		for(int i = 0 ; i < length ; i ++){
			String className		= SerializeCodecs.decodeString(in);
			String methodName	= SerializeCodecs.decodeString(in);
			String fileName		= SerializeCodecs.decodeString(in);
			int lineNumber		= SerializeCodecs.decodeInteger(in);
			
			// The StackTraceElement constructor rejects a null class or method name, so a stream
			// holding one fails here.
			stacks[i] = new StackTraceElement(className, methodName, fileName, lineNumber);
		}
		
		this.stackTrace = stacks;
	}

	@Override
	public final void serialize(OutputStream out) throws IOException {
		SerializeCodecs.encodeString(this.threadName, out);
		SerializeCodecs.encodeLong(this.threadId, out);
		SerializeCodecs.encodeLong(this.blockedTime, out);
		SerializeCodecs.encodeLong(this.blockedCount, out);
		SerializeCodecs.encodeLong(this.waitedTime, out);
		SerializeCodecs.encodeLong(this.waitedCount, out);
		SerializeCodecs.encodeString(this.lockName, out);
		SerializeCodecs.encodeLong(this.lockOwnerId, out);
		SerializeCodecs.encodeString(this.lockOwnerName, out);
		SerializeCodecs.encodeBoolean(this.inNative, out);
		SerializeCodecs.encodeBoolean(this.suspended, out);
		SerializeCodecs.encodeString(this.threadState, out);
		
		// stackTrace must already be set by wrap or deserialize; an adapter made only with the
		// no-arg constructor throws a NullPointerException at this line.
		int length = this.stackTrace.length;
		SerializeCodecs.encodeInteger(length, out);
		for(int i = 0 ; i < length ; i ++){
			StackTraceElement elm = this.stackTrace[i];
			SerializeCodecs.encodeString(elm.getClassName(), out);
			SerializeCodecs.encodeString(elm.getMethodName(), out);
			SerializeCodecs.encodeString(elm.getFileName(), out);
			SerializeCodecs.encodeInteger(elm.getLineNumber(), out);
		}
	}

	@Override
	public String getTargetClassName() {
		return CLASS_NAME;
	}
	
	public final void dumpInfo(OutputStream out) throws Exception{
		ThreadMXBeanUtil.printThreadInfo(this, out);
	}
	
	/**
	 * Cached rendering, null until the first toString call. It is never recomputed, even if
	 * deserialize later changes the fields.
	 */
	String description = null;

	/**
	 * Synchronized so concurrent callers fill the cache only once. If rendering fails, the text
	 * becomes the throwable's text, a colon, then Object.toString.
	 */
	@Override
	public synchronized String toString() {
		if(this.description != null) return this.description;
		
		ExtendedByteArrayOutputStream out = null;
		try{
			out = ExtendedByteArrayOutputStream.getInstance();
			ThreadMXBeanUtil.printThreadInfo(this, out);
			this.description = out.toString();
		}catch(final Throwable thw){
			this.description = thw.toString().concat(":").concat(super.toString());
		}finally{
			// Closes the stream on success and on failure alike.
			ObjectFinalizer.close(out);
		}
		
		return this.description;
	}
}
