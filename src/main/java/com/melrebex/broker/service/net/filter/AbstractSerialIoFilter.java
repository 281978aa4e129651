/*
 * Base for length-framed filters that buffer bytes per session and release only complete frames.
 * filterIncomming appends received bytes to the session's read stream. It then asks the subclass
 * for each frame size and copies every complete frame back into the buffer, while an incomplete
 * tail waits for the next call. filterOutgoing collects data in the write stream and emits it only
 * on flush. The dumper sees the stream before each frame and each flush.
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.BufferedRandomAccessStreamUtil;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.BitsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractSerialIoFilter extends IoFilterAdapter implements IoFilterAdviser {

	private static final boolean INNER_DEBUG = false;
	
	@Override
	public IoFilterAdviser getAdvisor() {

		return this;
	}

	@Override
	public final void dumpStream(InputStream in, CommunicationBuffer array) throws Exception {
	    
	    OutputStream outBuffer = null;
	    byte[] buffer = null;
	    
	    try {
	        buffer = ResourceContext.getStreamCopyBuffer();
	        // The subclass may load header bytes into array itself and returns how many more bytes
	        // follow; with getRequireSizeHeader4Bytes, a header of 100 puts 4 bytes in array and
	        // then copies 100 more, 104 in all.
	        int remain = getRequireSize(in, buffer, array);
	        if (remain > 0) {
	            outBuffer = array.getOutputStream();
	            IOUtil.copyStreamFixedLength(in, outBuffer, remain);
	        }
	        // An empty buffer after the read means nothing arrived, and that is reported as end of
	        // stream.
	        if (array.getRemain() <= 0) {
	            throw new IOException(ResourceContext.getBundledMessage("stream.meet.EOF.maybe.disconnect"));
	        }
	    } finally {
	        ObjectFinalizer.close(outBuffer);
        }
	}

	String remainIncomeIndex = null;

	@Override
	public final void filterIncomming(IoSession session, CommunicationBuffer array) throws Exception {

		// Nothing is buffered or released while the session is closing.
		if (session.isClosing() == true) {
			return;
		}
		session.removeAttribute(this.remainIncomeIndex);

		BufferedRandomAccessStream stream = getReadBufferStream(session);
		stream.crop();
		
		// 수신된 버퍼가 있다면 현재의 버퍼에 모두 붙여넣는다.
		dumpBuffer(stream, array);
		// array is reset once its contents have moved into the stream, so afterwards it holds only
		// the frames released below.
		array.reset();

		do {
			int remain = stream.getRemain();
			if (remain < 1) {
				break;
			}
			int size = getRequireSize(session, stream);
			// A negative size or a frame not yet fully received ends the loop. With 10 bytes
			// buffered and a size of 8, one frame is copied; the 2 leftover bytes stay buffered if
			// their size reads larger than 2.
			if (size < 0 || remain < size) {
				break;
			}

			this.dumper.input(stream);
			{
				InputStream in = null;
				OutputStream out = null;
				try {
					in  = stream.getInputStream();
					out = array.getOutputStream();
					copyIncomingContents(in, out, size);
				} finally {
					ObjectFinalizer.close(in);
					ObjectFinalizer.close(out);
				}
			}
			stream.crop();
		} while (true);
	}
	
	@Override
	public final void filterOutgoing(IoSession session, CommunicationBuffer array, boolean isFlush) throws Exception {
	
	    BufferedRandomAccessStream stream = getWriteBufferStream(session);
	    dumpBuffer(stream, array);
	    array.reset();
	    
        // Without flush the data only accumulates in the write stream, and array is left empty.
        if (isFlush == false) {
            return;
        }
        this.dumper.output(stream);

        int sourceLength = stream.getRemain();
        InputStream in = null;
        OutputStream out = null;
        
        try {
            in  = stream.getInputStream();
            out = array.getOutputStream();
            this.copyOutgoingContents(in, out, sourceLength);
        } finally {
            ObjectFinalizer.close(in);
            ObjectFinalizer.close(out);
        }
	}

	public final boolean remainFilterResult(IoSession session) {

		return session.containsAttribute(this.remainIncomeIndex);
	}

	@MemberField(elementName="dump")
	PacketDumpInf dumper = AbstractSerialIoFilter.NULL_DUMP;

	protected final void dumpBuffer(BufferedRandomAccessStream stream, CommunicationBuffer array) throws Exception {
		
	    dumpBuffer(stream, array, -1L);
	}
	
    /**
     * Appends array's remaining bytes to stream, and an empty array opens no streams. The
     * overloads without a length pass -1L, leaving its meaning to IOUtil.copyStreamFixedLength.
     */
    protected final void dumpBuffer(BufferedRandomAccessStream stream, CommunicationBuffer array, long length) throws Exception {
		
		if (array.getRemain() == 0) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in  = array.getInputStream();
			out = stream.getOutputStream();
			IOUtil.copyStreamFixedLength(in, out, length);
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}
	}

	protected final void dumpStream(BufferedRandomAccessStream stream, CommunicationBuffer array) throws Exception {
	    
	    dumpStream(stream, array, -1L);
	}
	
	/**
	 * Copies the other way from dumpBuffer, from stream into array, and has no early return for an
	 * empty source.
	 */
	protected final void dumpStream(BufferedRandomAccessStream stream, CommunicationBuffer array, long length) throws Exception {
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in  = stream.getInputStream();
			out = array.getOutputStream();
			IOUtil.copyStreamFixedLength(in, out, length);
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}
	}
	
	/**
	 * @param session
	 * @param stream
	 * @return 패킷의 처음부터 정해진 길이를 음수포함 4 바이트로 읽어 들임.
	 * @throws Exception
	 */
    protected final int peekHeadSize(IoSession session, BufferedRandomAccessStream stream) throws Exception {

    	byte[] buffer = null;
        try {
            buffer = ArrayContainer.getByteArray(4);
	        // Fewer than 4 available bytes gives -1, which filterIncomming treats as a size not
	        // yet known, so it waits. The pooled array is recycled in finally on every path.
	        if (BufferedRandomAccessStreamUtil.sampling(stream, 0L, buffer, 0, 4) != 4) {
	            return -1;
	        }
	        return BitsUtil.getInt(buffer, 0);
        } finally {
            ArrayContainer.recycleByteArray(buffer);
        }
    }
	
	private static final PacketDumpInf NULL_DUMP = new PacketDumpInf() {
		
		@Override public void input(BufferedRandomAccessStream stream) { }
		@Override public void output(BufferedRandomAccessStream stream) { }
	};

	protected abstract int getRequireSize(IoSession session, BufferedRandomAccessStream stream) throws Exception;
	
	protected abstract int getRequireSize(InputStream in, byte[] buffer, CommunicationBuffer array) throws Exception;
	
    /**
     * Reads exactly 4 bytes, keeps them in array as part of the frame, and returns them decoded as
     * the int size of what follows.
     */
    protected static final int getRequireSizeHeader4Bytes(InputStream in, byte[] buffer, CommunicationBuffer array) throws Exception {
        
        IOUtil.readFully(in, buffer, 0, 4);
        array.loadByteArray(buffer, 0, 4);
        
        return BitsUtil.getInt(buffer, 0);
    }
}
