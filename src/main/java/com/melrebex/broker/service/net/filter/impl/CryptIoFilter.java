/*
 * Encrypts packet bodies with TwoFish in 16-byte blocks, using the key derived from the key string
 * at validation. On the outgoing side it writes the padded size, each encrypted block, and a
 * trailing byte that counts the valid bytes in the last block. The incoming side reverses this and
 * uses that byte to trim the last block. The padded size written out is always a multiple of 16
 * plus one, so both size methods reject any other remainder.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.crypt.EncKey;
import com.melrebex.broker.crypt.TwoFish;
import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.AbstractSerialIoFilter;
import com.melrebex.broker.util.ArrayContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CryptIoFilter extends AbstractSerialIoFilter{
	private static final boolean INNER_DEBUG = false;
	private static final TwoFish twoFish = TwoFish.getInstance();
	// TwoFish block size in bytes
	private static final int BLOCK_SIZE = 16;
	/**
	 * Null until validationCryptIoFilter runs; both copy methods need it to be set.
	 */
	EncKey encKey = null;
	public final void copyIncomingContents(InputStream in, OutputStream out, final int length) throws Exception{
		byte[] source = null;
		int total = -1;
		try{
			total = SerializeCodecs.decodeInteger(in);
			source = ArrayContainer.getByteArray(4); // 16 bytes
			// The packet length covers the 4-byte size integer plus the padded body.
			if(length != total + 4)
				throw new IOException(ResourceContext.getBundledMessage("encrypt.size.violation", String.valueOf(length), String.valueOf(total)));
			// the stream may hold the next packets too: read this packet's bytes only
			for(int size=0;total > 0 && (size = in.read(source)) > 0;){
				if(size != BLOCK_SIZE) //remain
					break;
				total -= size;
				twoFish.blockDecrypt(source, 0, source, 0, encKey);
				// Only the count byte is left at this point. For example, a total of 33 leaves 1
				// after two blocks, and a count of 4 writes just 4 bytes of the last block; a
				// count of 0 means a full block.
				if(total == 1){
					int remain = in.read() & 0x000000FF;
					out.write(source, 0, remain == 0 ? BLOCK_SIZE : remain);
					--total; //last byte
				}else{
					out.write(source);
				}
			}
			if(total > 0)
				throw new IOException(ResourceContext.getBundledMessage("remain.read.block", String.valueOf(total)));
			
		}finally{
			ArrayContainer.recycleByteArray(source);
			source = null;
		}
	}

	public final void copyOutgoingContents(InputStream in, OutputStream out, final int length) throws Exception{
		// Pads to whole blocks plus one count byte: length 20 gives 12 + 1, so block is 33; length
		// 32 gives 0 + 1, which is also 33.
		final int expand = (length % BLOCK_SIZE > 0 ? BLOCK_SIZE - length % BLOCK_SIZE : 0) + 1;
		final int block = length + expand;
		byte[] source = null;
		try{
			SerializeCodecs.encodeInteger(block, out);
			
			source = ArrayContainer.getByteArray(4); //do not setZero
			int size = 0;
			for(;;){
				if((size = in.read(source)) <= 0)
					return;
				twoFish.blockEncrypt(source, 0, source, 0, encKey);
				out.write(source);
				// A short read marks the final block. A full block ends the loop only when the
				// input reports nothing more available, and the count byte is then 16.
				if(size != BLOCK_SIZE)
					break;
				else if(in.available() == 0)
					break;
			}
			// trailing byte: number of valid bytes in the last block
			out.write(size);
		}finally{
			ArrayContainer.recycleByteArray(source);
			source = null;
		}
	}
	
	@Override
	protected final int getRequireSize(IoSession session, BufferedRandomAccessStream readStream) throws Exception{
		int size = peekHeadSize(session, readStream);
		if(size < 0)
			return -1;
		// A header of 33 passes; a header of 32 or 34 throws.
		int remain = size % BLOCK_SIZE;
		if(remain != 1)
			throw new IOException(ResourceContext.getBundledMessage("crypt.indicate.byte.size.is.invalid", String.valueOf(remain)));
		return size + 4;
	}

	@Override
	protected final int getRequireSize(InputStream in, byte[] buffer, CommunicationBuffer array) throws Exception {
		int size = getRequireSizeHeader4Bytes(in, buffer, array);
		int remain = size % BLOCK_SIZE;
		if(remain != 1)
			throw new IOException(ResourceContext.getBundledMessage("crypt.indicate.byte.size.is.invalid", String.valueOf(remain)));
		return size;
	}
	
	@ValidationMethod
	public final void validationCryptIoFilter() throws Throwable{
		encKey = twoFish.generateKey(key);
	}
	
	@MemberField(nullable=false)
	String key = null;
	public final String getKey() {
		return key;
	}
	public final void setKey(String key) {
		this.key = key;
	}
}
