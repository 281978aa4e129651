/*
 * Handles any StreamSerializable implementation by passing it to the shared codec's
 * StreamSerializable encoder and decoder, decoding against the interface type held in target. JSON
 * output is not supported; that method always throws a SerializeException.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class StreamSerializableDigester
    extends IDigester<StreamSerializable>
{
    static final Class target = StreamSerializable.class;

    public StreamSerializableDigester()
    {
        super(127, 14);
    }

    @Override
    public final StreamSerializable decode(InputStream in) throws IOException
    {
        return SerializeCodecs.decodeStreamSerializable(in, target);
    }

    @Override
    public final void encode(OutputStream out, StreamSerializable obj) throws IOException
    {
        SerializeCodecs.encodeStreamSerializable(obj, out);
    }

    @Override
    public final void json(Writer out, StreamSerializable obj) throws IOException
    {
        throw new SerializeException(ResourceContext.getBundledMessage("cannot.convert.json.StreamSerializable"));
    }

    @Override
    public boolean accept(Class clazz)
    {
        // Accepts the interface itself and every class that implements it.
        return target.isAssignableFrom(clazz);
    }
}
