/*
 * Represents one broker message: a command type, a target URI, a request payload and a timeout.
 * Plain requests are built with a payload, which must be encodable by the shared stream
 * serializer. Transaction commands are built from their type alone. The stream methods and the
 * Java serialization hooks write and read the fields in the same order. Closing the message
 * finalizes only its payload.
 */
package com.melrebex.broker.util.param;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.Descripter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public final class LetterOfRequest implements StreamSerializable, Serializable, Closeable{
	private static final long serialVersionUID = 4522989093762929747L;
	
	public final static byte COMMAND_REQUEST = 1;
	public final static byte COMMAND_TRAN_BEGIN = 2;
	public final static byte COMMAND_TRAN_COMMIT = 3;
	public final static byte COMMAND_TRAN_ROLLBACK = 4;

	/**
	 * These shared instances carry only a command type, so their uri and request stay null and
	 * their timeout stays -1.
	 */
	public final static LetterOfRequest REQ_TRAN_BEGIN = new LetterOfRequest(LetterOfRequest.COMMAND_TRAN_BEGIN);	//transaction begin request
	public final static LetterOfRequest REQ_TRAN_COMMIT = new LetterOfRequest(LetterOfRequest.COMMAND_TRAN_COMMIT);	//transaction commit request
	public final static LetterOfRequest REQ_TRAN_ROLLBACK = new LetterOfRequest(LetterOfRequest.COMMAND_TRAN_ROLLBACK);	//transaction rollback request
	
	private byte type = COMMAND_REQUEST;
	private String uri = null;
	private Object request = null;
	/**
	 * Stays -1 unless the three-argument constructor sets it, and it is written and read
	 * unchanged.
	 */
	private long timeout = -1;
	
	public LetterOfRequest() {}
	
	public LetterOfRequest(byte type) {
		this.type = type;
	}
	
	public LetterOfRequest(String uri, Object request, long timeout) {
		this(COMMAND_REQUEST);
		// The payload is checked up front, so one the serializer cannot encode fails at
		// construction rather than later in serialize.
		if(!StreamSerializer.getSerializer().canEncode(request))throw new RuntimeException(ResourceContext.getBundledMessage("invalid.request", Descripter.makeDescription(request)));
		
		this.uri = uri;
		this.request = request;
		
		this.timeout = timeout;
	}

	public final byte getType() {
		return type;
	}

	public final String getUri() {
		return uri;
	}
	public final Object getRequest() {
		return request;
	}
	public final long getTimeout() {
		return timeout;
	}

	public void close() throws IOException {
		// Only the payload is released; type, uri and timeout keep their values.
		ObjectFinalizer._finalize(request);
	}

	@Override
	public final String getTargetClassName() {
		return LetterOfRequest.class.getName();
	}

	@Override
	public final void serialize(OutputStream out) throws IOException {
		// The write order is type, uri, timeout, then payload, and deserialize must read them in
		// exactly this order.
		SerializeCodecs.encodeByte(type, out);
		SerializeCodecs.encodeString(uri, out);
		SerializeCodecs.encodeLong(timeout, out);
		
		StreamSerializer.getSerializer().encode(out, request);
	}

	@Override
	public final void deserialize(InputStream in) throws IOException {
		type = SerializeCodecs.decodeByte(in);
		uri = SerializeCodecs.decodeString(in);
		timeout = SerializeCodecs.decodeLong(in);
		
		request = StreamSerializer.getSerializer().decode(in);
	}
	
	//serializable method
	private void readObject(ObjectInputStream in) throws IOException {
		// Java serialization goes through the same field encoding as the stream methods.
		deserialize(in);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		serialize(out);
	}
}
