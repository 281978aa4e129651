/*
 * Dumps buffer contents to files around the rest of the filter chain. An incoming buffer is
 * written to a ".in.00." file before the parent chain runs, and to a ".in.99." file afterwards
 * only if bytes remain. An outgoing buffer is dumped to ".out.00." and ".out.99." files only when
 * flush is true. Each name joins the current time, formatted with the configured pattern, and the
 * session's hash code. The validation method must run before any fire call, because it sets the
 * base directory and formatter. Every dump saves the stream's read point and restores it in a
 * finally block, so the copy leaves the data unconsumed for later filters.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.IoFilterChainAdapter;
import com.melrebex.broker.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

public final class SessionDumpFilterChain extends IoFilterChainAdapter
{
	@Override
	public final void fireIncomming(IoSession session, final CommunicationBuffer buffer) throws Exception
	{
		File				 		file	= null;
		InputStream					in		= null;
		OutputStream				out		= null;
		// A value of -1 marks that the read point was never captured, so the finally block
		// restores only after a real capture.
		long						tempReadPoint	= -1L;
		final BufferedRandomAccessStream	stream	= buffer.getStream();
		try
		{
			// A second dump for the same session within one formatted time unit gets the same
			// name, and FileOutputStream truncates the earlier file.
			file				= IOUtil.getPathValidateFile(base
					, DateUtil.getFormatDate(format) + ".in.00." + String.valueOf(session.hashCode()));
			
			out					= new FileOutputStream(file);
			tempReadPoint		= stream.getCurrentReadPoint();
			in					= stream.getInputStream();
			IOUtil.copyStream(in, out);
		}
		finally
		{
			ObjectFinalizer.close(out);
			ObjectFinalizer.close(in);
			if (tempReadPoint >= 0)
			{
				stream.setReadPoint(tempReadPoint);
			}
		}
		
		super.fireIncomming(session, buffer);
		
		// If the chain consumed the whole buffer there is nothing left over to dump.
		if (buffer.getRemain() == 0)
		{
			return;
		}
		
		try
		{
			file				= IOUtil.getPathValidateFile(base
					, DateUtil.getFormatDate(format) + ".in.99." + String.valueOf(session.hashCode()));
			
			out					= new FileOutputStream(file);
			tempReadPoint		= stream.getCurrentReadPoint();
			in					= stream.getInputStream();
			IOUtil.copyStream(in, out);
		}
		finally
		{
			ObjectFinalizer.close(out);
			ObjectFinalizer.close(in);
			if (tempReadPoint >= 0)
			{
				stream.setReadPoint(tempReadPoint);
			}
		}
		
	}
	
	@Override
	public final void fireOutgoing(final IoSession session, CommunicationBuffer buffer, final boolean flush) throws Exception
	{
		// Non-flushing writes pass through without any dump files.
		if (flush)
		{
			File				 		file	= null;
			InputStream					in		= null;
			OutputStream				out		= null;
			long						tempReadPoint	= -1L;
			final BufferedRandomAccessStream	stream	= buffer.getStream();
			try
			{
				file				= IOUtil.getPathValidateFile(base
						, DateUtil.getFormatDate(format) + ".out.00." + String.valueOf(session.hashCode()));
				
				out					= new FileOutputStream(file);
				tempReadPoint				= stream.getCurrentReadPoint();
				in					= stream.getInputStream();
				IOUtil.copyStream(in, out);
			}
			finally
			{
				ObjectFinalizer.close(out);
				ObjectFinalizer.close(in);
				if (tempReadPoint >= 0)
				{
					stream.setReadPoint(tempReadPoint);
				}
			}
		}
		
		super.fireOutgoing(session, buffer, flush);
		
		if (flush)
		{
			File				 		file	= null;
			InputStream					in		= null;
			OutputStream				out		= null;
			long						tempReadPoint	= -1L;
			final BufferedRandomAccessStream	stream	= buffer.getStream();
			try
			{
				file				= IOUtil.getPathValidateFile(base
						, DateUtil.getFormatDate(format) + ".out.99." + String.valueOf(session.hashCode()));
				
				out					= new FileOutputStream(file);
				tempReadPoint				= stream.getCurrentReadPoint();
				in					= stream.getInputStream();
				IOUtil.copyStream(in, out);
			}
			finally
			{
				ObjectFinalizer.close(out);
				ObjectFinalizer.close(in);
				if (tempReadPoint >= 0)
				{
					stream.setReadPoint(tempReadPoint);
				}
			}
		}
	}
	
	File			base				= null;
	SimpleDateFormat			format				= null;
	@ValidationMethod
	public final void validateSessionDumpFilterChain()
	{
		// Both values are derived from the configured strings here, so changing those fields later
		// has no effect until validation runs again.
		base								= IOUtil.getMustDirectory(dumpBaseDirectory);
		format								= new SimpleDateFormat(dumpFilePrefixFormat);
	}

	
	@MemberField(elementName="dump-base-directory", nullable=false)
	String			dumpBaseDirectory				= null;
	@MemberField(elementName="dump-file-prefix-format", nullable=false)
	String 			dumpFilePrefixFormat			= null;

}
