/*
 * Replays saved byte files through a configured filter chain and decoder as a validation step. The
 * validation method picks each file in the working directory whose name ends with the configured
 * extension and loads it into a fresh buffer. It pushes that buffer through the io-filter-chain
 * and decodes what the chain leaves behind with the codec factory's decoder, printing each
 * result's description. One dummy session is shared by every file and closed once all are done.
 * The codec factory, filter chain and extension must all be set before validation runs.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.middleware.connector.CommandData;
import com.melrebex.broker.service.net.codec.ProtocolCodecFactory;
import com.melrebex.broker.service.net.codec.ProtocolDecoder;
import com.melrebex.broker.service.net.codec.ProtocolEncoder;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.impl.DummySession;
import com.melrebex.broker.service.net.filter.IoFilterChain;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;

public final class ProtocolDecodeTest
{
	@ValidationMethod
	public final void  validateProtocolDecodeTest() throws Throwable
	{		
		final DummySession		session	= new DummySession();
		// Copied into a final local so the anonymous filter below can capture it.
		final String			ext		= extendsion;
		final File 				dir		= new File(".");
		for( final File file : dir.listFiles(
								 new FilenameFilter()
								 {
									 public boolean accept(final File dir, final String name)
									 {
										 return name.endsWith(ext);
									 }
								 }
								 )
			)
		{
			process(session, file);
		}
		
		session.close();
	}
	
	private final void process(final IoSession session, final File file) throws Throwable
	{
		System.out.println(">> " + file.getName()+ " <<");
		
		final CommunicationBuffer	buffer	= CommunicationBuffer.getArrayInstance(12);
		
		buffer.loadFile(file);
		
		// The chain runs first and may consume or rewrite bytes, so the remain printed next and
		// the decoder's input reflect the buffer after filtering.
		ioFilterChain.fireIncomming(session, buffer);
		
		System.out.println("buffer size > " + buffer.getRemain());
		
		final InputStream			in		= buffer.getInputStream();
		// The cast requires the configured decoder to produce a CommandData.
		final CommandData			data	= (CommandData)getDecoder().decode(session, in);
		System.out.println(">"	 + data.getDescription());
		// Each decoded object is released once printed, before the next file is processed.
		ObjectFinalizer._finalize(data);
	}
	
	@MemberField(elementName="codec-factory", nullable = false)
	ProtocolCodecFactory codecFactory			= null;
	public final ProtocolCodecFactory getCodecFactory()
	{
		return codecFactory;
	}
	public final void setCodecFactory(ProtocolCodecFactory codecFactory)
	{
		this.codecFactory = codecFactory;
	}
	public final ProtocolDecoder getDecoder()
	{
		return codecFactory.getDecoder();
	}
	public final ProtocolEncoder getEncoder()
	{
		return codecFactory.getEncoder();
	}
	
	@MemberField(elementName="io-filter-chain", nullable = false)
	protected IoFilterChain			ioFilterChain	= null;
	
	public final void setIoFilterChain(final IoFilterChain ioFilterChain)
	{
		this.ioFilterChain = ioFilterChain;
	}
	
	public final IoFilterChain getIoFilterChain()
	{
		return ioFilterChain;
	}
	
	@MemberField(elementName = "extension", nullable = false)
	String extendsion			= null;
	public final String getExtendsion()
	{
		return extendsion;
	}

	public final void setExtendsion(final String extendsion)
	{
		this.extendsion = extendsion;
	}

}
