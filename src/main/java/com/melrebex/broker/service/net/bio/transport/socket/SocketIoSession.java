/*
 * Blocking session over one java.net.Socket. The constructor precomputes a description string,
 * doOpen captures the addresses and wraps the socket streams in buffers, and the inner feature
 * object performs the reads, writes and closing on those streams. Read and write failures are
 * reported to the config's event listener instead of being thrown.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.bio.BlockedIoFeature;
import com.melrebex.broker.service.net.bio.BlockedIoFeatureAdapter;
import com.melrebex.broker.service.net.bio.BlockedIoSessionImpl;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoService;
import com.melrebex.broker.service.net.core.IoServiceConfig;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.IoFilterAdviser;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.InetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public final class SocketIoSession extends BlockedIoSessionImpl
{
	private static final boolean INNER_DEBUG = false;
	final Socket socket;
	SocketAddress localAddress, remoteAddress;
	InputStream in;
	OutputStream out;
	final String desc;

	public SocketIoSession(IoService ioService, IoServiceConfig cfg, Socket soc) throws Exception
	{
		super(ioService, cfg, soc.toString());
		this.socket = soc;

		StringBuffer stringBuffer = null;

		String description = null;

		try
		{
			// A pooled buffer is borrowed and returned in finally; if building the text fails, the
			// plain Socket text is used instead.
			stringBuffer = ResourceContext.getAppendable();
			stringBuffer.append("SocketIoSession[");
			InetUtil.appendSocketDescription(soc, stringBuffer);
			stringBuffer.append("]");
			description = stringBuffer.toString();
		}
		catch(Throwable thw) {
			description = soc.toString();
		}
		finally
		{
			ResourceContext.recycleAppendable(stringBuffer);
			stringBuffer = null;
		}

		desc = description;
	}

	public final String getDestinationDescription() {
		return(InetUtil.getSocketAddressInfo(socket.getLocalSocketAddress()));
	}

	public final String getSourceDescription()
	{
		return(InetUtil.getSocketAddressInfo(socket.getRemoteSocketAddress()));
	}

	protected BlockedIoFeature createIoFeature() {
		return(new SocketIoFeature(this));
	}

	protected void doOpen() throws Exception
	{
		// doOpen must run before any read or write, because in and out stay null until this point.
		localAddress = socket.getLocalSocketAddress();
		remoteAddress = socket.getRemoteSocketAddress();

		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());

		super.doOpen();
	}

	public SocketAddress getLocalAddress() {
		return(localAddress);
	}

	public SocketAddress getRemoteAddress() {
		return(remoteAddress);
	}

	public final String toString() {
		return(desc);
	}

	protected class SocketIoFeature extends BlockedIoFeatureAdapter
	{
		SocketIoFeature(IoSession session) {
			super(session);
		}

		/**
		 * Interrupting closes the streams and the socket, which makes a blocked read end with an
		 * exception.
		 */
		public void interrupt()
		{
			close();
		}

		public void close()
		{
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
			ObjectFinalizer.close(socket);
		}

		public boolean isClosed() {
			return(socket.isClosed());
		}

		public final boolean isConnected() {
			return(socket.isConnected());
		}

		public final CommunicationBuffer read(long timeout) throws Exception
		{
			IoFilterAdviser adviser = session.getConfig().getIoFilterChain().getAdviser();
			CommunicationBuffer array = null;
			OutputStream outBuffer = null;

			try
			{
				// Each read takes a fresh buffer sized by the config's buffer depth.
				array = CommunicationBuffer.getArrayInstance(session.getConfig().getBufferDepth());

				if(adviser == null)
				{
					outBuffer = array.getOutputStream();
					// Without an adviser, the stream is copied as is; a count of zero or less is
					// treated as end of stream and raised as an IOException.
					int cnt = BitsUtil.getInteger(IOUtil.copyStream(in, outBuffer, 0, 0L));

					if(cnt <= 0)
					{
						throw(new IOException(ResourceContext.getBundledMessage("stream.meet.EOF.maybe.disconnect")));
					}
				}
				else {
					adviser.dumpStream(in, array);
				}

				return(array);
			}
			catch(Throwable thw)
			{
				// On any failure the buffer is closed, the listener is told, and null is returned,
				// so callers must treat null as a failed read.
				ObjectFinalizer.close(array);
				SocketIoSession.this.getConfig().getEventListener().exceptionCaught(SocketIoSession.this, thw);
				return(null);
			}
			finally {
				// The buffer's output stream is closed in every case; on success the buffer itself
				// passes to the caller.
				ObjectFinalizer.close(outBuffer);
			}
		}

		public final void write(CommunicationBuffer array) throws Exception
		{
			int depth = SocketIoSession.this.getConfig().getBufferDepth();
			InputStream in = null;
			byte[] buf = null;

			try
			{
				in = array.getInputStream();
				// The copy buffer is borrowed at the config's depth and returned in finally.
				buf = ResourceContext.getByteArray(depth);

				IOUtil.copyStream(in, out, buf, 0, 0L, true);
				// Flushed at once, so the message leaves the BufferedOutputStream instead of
				// waiting for more data.
				out.flush();
			}
			catch(Throwable thw) {
				SocketIoSession.this.getConfig().getEventListener().exceptionCaught(SocketIoSession.this, thw);
			}
			finally
			{
				ObjectFinalizer.close(in);
				// The written buffer is always closed here, so the caller must not use it after
				// write.
				ObjectFinalizer.close(array);
				ResourceContext.recycleByteArray(buf);
			}
		}

		public OutputStream getOutputStream() {
			return(out);
		}

		public InputStream getInputStream() {
			return(in);
		}

		public void flush() {
			try {
				out.flush();
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
