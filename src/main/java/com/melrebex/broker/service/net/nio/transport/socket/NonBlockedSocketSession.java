/*
 * Wraps one SocketChannel as a non-blocking I/O session with a readable description and a socket
 * I/O feature. Writing goes through a pooled ByteBuffer held by the feature. Bytes the channel
 * could not take stay in that buffer and are pushed first on the next write, and hasRemaining
 * reports whether output is still pending. Closing the feature closes the channel and returns the
 * buffer to the pool.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.CommBufferContainerService;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoConnector;
import com.melrebex.broker.service.net.core.IoService;
import com.melrebex.broker.service.net.core.IoServiceConfig;
import com.melrebex.broker.service.net.nio.NonBlockedIoFeature;
import com.melrebex.broker.service.net.nio.NonBlockedIoFeatureAdapter;
import com.melrebex.broker.service.net.nio.NonBlockedIoSessionImpl;
import com.melrebex.broker.service.net.nio.NonBlockedSessionProcessor;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.InetUtil;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class NonBlockedSocketSession extends NonBlockedIoSessionImpl {
	private static final boolean INNER_DEBUG = false;
	
	public final SocketChannel channel;
	String desc;
	final boolean serverMode;

	public NonBlockedSocketSession(IoService service, IoServiceConfig config, SocketChannel channel, NonBlockedSessionProcessor processor) {
		super(service, config, channel.toString(), processor);
		
		this.channel = channel;
		// True when the owning service is an IoConnector. The description then starts with
		// "Client", otherwise with "Server".
		this.serverMode = service instanceof IoConnector;
		
		StringBuffer sb = null;
		try{
			sb = ResourceContext.getAppendable();
			sb.append(this.serverMode ? "Client" : "Server").append("Session[");
       	 	InetUtil.appendSocketChannelDescription(channel, sb);
       	 	sb.append("]");
       	 	this.desc = sb.toString();
		}
		catch(Throwable  thw){
			this.desc = channel.toString();
		}
		finally{
			ResourceContext.recycleAppendable(sb);
		}
	}

	@Override
	public final String getDestinationDescription() {
        // The destination is this side's local address; the source is the peer's remote address.
        Socket client = this.channel.socket();
        SocketAddress destSockAddr = client.getLocalSocketAddress();
        
        return InetUtil.getSocketAddressInfo(destSockAddr);
	}
	
	@Override
	public final String getSourceDescription() {
        Socket client = this.channel.socket();
        SocketAddress srcSockAddr = client.getRemoteSocketAddress();
        
        return InetUtil.getSocketAddressInfo(srcSockAddr);
	}
	
    @Override
    public String toString() {
        return this.desc;
    }

	@Override
	protected NonBlockedIoFeature createIoFeature(){
		return new NonBlockedIoSocketFeature();
	}
	
	@Override
	protected void doOpen() throws Exception {
		// Rebuilds the description after the parent open, with the same prefix and fallback, so it
		// reflects the channel as it is once opened.
		super.doOpen();
		
		StringBuffer sb = null;
		try{
			sb = ResourceContext.getAppendable();
			sb.append(this.serverMode ? "Client" : "Server").append("Session[");
			InetUtil.appendSocketChannelDescription(channel, sb);
			sb.append("]");
			this.desc = sb.toString();
		}
		catch(Throwable thw){
			this.desc = this.channel.toString();
		}
		finally{
			ResourceContext.recycleAppendable(sb);
		}
	}
	
	public class NonBlockedIoSocketFeature extends NonBlockedIoFeatureAdapter {
		ByteBuffer byteBuffer = null;
		
		NonBlockedIoSocketFeature(){
			super(NonBlockedSocketSession.this);
		}
		
		@Override
		public final void close() {
			// The buffer is nulled after recycling, so a later write takes a fresh one from the
			// pool.
			interrupt();
			CommBufferContainerService.getService().recycleByteBuffer(byteBuffer);
			byteBuffer = null;
		}
		
		@Override
		public final void flush() {
		}

		@Override
		public final void interrupt() {
			ObjectFinalizer.close(channel);
		}
		
		@Override
		public final boolean isClosed() {
			// Closed means not connected, so a channel that never connected counts as closed.
			return !isConnected();
		}
		
		@Override
		public final boolean isConnected() {
			return channel.isConnected();
		}
		
		@Override
		public final void write(CommunicationBuffer commBuffer) throws Exception {
			final SocketChannel channel = NonBlockedSocketSession.this.channel;
			
			// The first call takes a pooled buffer. Later calls first push bytes left over from
			// the previous write, and return without touching commBuffer if the channel still
			// cannot take them all.
			if(byteBuffer == null)
				byteBuffer = CommBufferContainerService.getService().getByteBuffer();
			else{
				channel.write(byteBuffer);
				
				if(hasRemaining())
					return;
				
				byteBuffer.clear();
			}
			
			if(commBuffer.getRemain() == 0)
				return;
	
			InputStream is = null;
			byte[] ba = null;
			int rcv = -1;
			
			try {
				is = commBuffer.getInputStream();
				
				ba = ArrayContainer.getByteArray(BitsUtil.getDepth(byteBuffer.capacity()));
				
				// Each chunk is copied in, flipped and written. The loop stops at end of stream or
				// at the first partial write, whose leftover bytes wait in byteBuffer. Example:
				// with chunks of 8 and a channel that takes 8 and then 3 bytes, the second pass
				// stops with 5 bytes pending.
				do{
					rcv = is.read(ba);
					
					if(rcv <= 0)
						break;
					
					byteBuffer.clear();
					byteBuffer.put(ba, 0, rcv);
					byteBuffer.flip();
					channel.write(byteBuffer);
					
					if(hasRemaining())
						break;
					
				}while(true);
			}
			finally{
				ObjectFinalizer.close(is);
			}
		}

		@Override
		public final boolean hasRemaining() {
			// False until the first write has taken a buffer.
			return byteBuffer == null ? false : byteBuffer.hasRemaining();
		}
	}
}
