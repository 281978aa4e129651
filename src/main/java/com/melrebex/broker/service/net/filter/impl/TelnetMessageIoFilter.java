package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.AbstractSerialIoFilter;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.BitsUtil;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serial filter that frames data as lines ending in '\n'. Incoming bytes are copied unchanged.
 * Outgoing bytes have their line endings rewritten as Constant.NEW_LINE_BYTES, with a newline
 * appended when the output does not already end in one.
 */
public final class TelnetMessageIoFilter extends AbstractSerialIoFilter
{
	@Override
	public final void copyIncomingContents(final InputStream in,
										   final OutputStream out,
										   final int length) throws Exception
	{
		IOUtil.copyStreamFixedLength(in, out, length);
	}
	
	@Override
	public final void copyOutgoingContents(final InputStream in,
										   final OutputStream out,
										   final int length) throws Exception
	{
		// newlineFlag is true while the last byte emitted was content rather than a line break. It
		// starts true, so a zero-length message still produces one newline. For example, "a\r\nb"
		// gives a, newline, b, newline: the '\r' is held and then dropped at '\n', and the final
		// newline is added after the loop.
		boolean				newlineFlag		= true;
		// A '\r' is not written at once. It becomes a newline only if a content byte follows, so a
		// CR LF pair yields a single newline.
		boolean				crOccur			= false;
		byte[]				array			= null;
		int					arrayLength		= -1;
		try
		{
			array							= ArrayContainer.getStreamCopyBuffer();
			arrayLength						= array.length;
			int				retain			= length;
			while (retain > 0)
			{
				// Never requests more than the bytes still owed, so reading stops at the message
				// length even when the stream holds more.
				final int		read		= in.read(array, 0, Math.min(arrayLength, retain));
				if (read < 0)
				{
					throw new EOFException();
				}
				for( int index = 0; index < read; index ++ )
				{
					switch(array[index])
					{
						case '\n':
							out.write(Constant.NEW_LINE_BYTES);
							out.flush();
							newlineFlag			= false;
							crOccur				= false;
							break;
						case '\r':
							crOccur				= true;
							break;
						default:
							if (crOccur)
							{
								out.write(Constant.NEW_LINE_BYTES);
								out.flush();
								crOccur			= false;
							}
							out.write(array[index]);
							newlineFlag			= true;
							break;
					}
				}
				retain							-= read;
			}
			
			
			if (newlineFlag)
			{
				out.write(Constant.NEW_LINE_BYTES);
				out.flush();
			}
		}
		finally
		{
			// The output stream is closed here, so callers cannot write to it after this method
			// returns.
			ObjectFinalizer.close(out);
			ArrayContainer.recycleByteArray(array);
		}
					
	}
	
	public static final byte[]		FIND_PATTERN							= new byte[] {'\n'};
	public static final int		PATTERN_LENGTH							= FIND_PATTERN.length;
	@Override
	protected final int getRequireSize(final IoSession session,
			   					 final BufferedRandomAccessStream stream) throws Exception
	{
		final int					index	= stream.findPattern(0, FIND_PATTERN);
		// Counts bytes through the terminator. A '\n' at index 4 gives 5, and a negative result
		// means no full line is buffered yet.
		return (index < 0 ? index : index + PATTERN_LENGTH);
	}
	/**
	 * Reads one byte at a time, passing everything up to and including the first '\n' into the
	 * communication buffer, then returns 0. Reaching end of stream before a '\n' raises
	 * EOFException.
	 */
	@Override
	protected int getRequireSize(final InputStream in, final byte[] buffer,
			final CommunicationBuffer communicationBuffer) throws Exception
	{
		int				count = 0;
		for ( ; ; )
		{
			final int		read = in.read();
			if (read < 0)
			{
				throw new EOFException();
			}
			
			// a line longer than the buffer is loaded in parts
			if (count >= buffer.length)
			{
				communicationBuffer.loadByteArray(buffer, 0, count);
				count			= 0;
			}
			
			buffer[count ++]	= BitsUtil.getByte(read);
			
			// a line ends with '\n'; load it including the terminator
			if (read == '\n')
			{
				communicationBuffer.loadByteArray(buffer, 0, count);
				return 0;
			}
		}
	}

}
