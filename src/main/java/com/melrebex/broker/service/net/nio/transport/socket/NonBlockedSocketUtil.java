/*
 * Static helpers that check socket channels and sessions before use, and build short channel
 * descriptions from a pooled appendable.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class NonBlockedSocketUtil {
		public static final boolean isValideChannel(SelectableChannel sc){
			// A channel is invalid when it is not open or, for a SocketChannel, when its socket is
			// closed. An invalid channel is closed here, which does nothing if it is already
			// closed, and a close failure is only logged at debug level.
			if((sc instanceof SocketChannel && ((SocketChannel) sc).socket().isClosed()) || !sc.isOpen()){
				try{
					sc.close();
				}
				catch(Throwable thw){
					CommonLogGW.debug(ResourceContext.getBundledMessage("channel.close.error", String.valueOf(((SocketChannel) sc).socket())), thw);
				}
			
				return false;
			}
			return true;
		}
		
		public static final boolean checkSession(SocketChannel channel, NonBlockedSocketSession session){
			// If the session's channel differs from the given one, this is logged as fatal and
			// both the channel and the session are closed. Otherwise the result is the channel's
			// validity.
			if(!session.channel.equals(channel)){
				CommonLogGW.fatal(ResourceContext.getBundledMessage("channel.constraint.error", String.valueOf(session.channel), String.valueOf(channel)));
				
				ObjectFinalizer.close(channel);
				ObjectFinalizer.close(session);
				
				return false;
			}
			else if(channel.isOpen() && isValideChannel(channel))
				return true;
			else
				return false;
		}
		
		public static final String toString(SelectableChannel sc){
			if(sc instanceof SocketChannel)
				return toString((SocketChannel) sc);
			else if(sc instanceof ServerSocketChannel)
				return toString((ServerSocketChannel) sc);
			else
				return sc.toString();
		}
		
		public static final String toString(SocketChannel sc){
			StringBuffer sb = null;
			
			// The appendable is recycled in finally, even when building the text throws.
			try{
				sb = ResourceContext.getAppendable();
				sb.append("SocketChannel[");
				sb.append(String.valueOf(sc.socket()));
				sb.append(']');
				
				return sb.toString();
			}
			finally{
				ResourceContext.recycleAppendable(sb);
			}
		}
		
		public static final String toString(ServerSocketChannel sc){
			StringBuffer sb = null;
			
			try{
				sb = ResourceContext.getAppendable();
				sb.append("ServerSocketChannel[");
				sb.append(String.valueOf(sc.socket()));
				sb.append(']');
				
				return sb.toString();
			}
			finally{
				ResourceContext.recycleAppendable(sb);
			}
		}
}
