/*
 * Reads and writes Short values through the shared codec, with JSON written as a plain primitive.
 * Both the wrapper class and the primitive short class are accepted, and the output is flushed
 * after each encoded value.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class ShortDigester
    extends IDigester<Short>
{
    public ShortDigester()
    {
        super(6, 5);
    }

    @Override
    public final Short decode(InputStream in) throws IOException
    {
        return SerializeCodecs.decodeShort(in);
    }

    @Override
    public final void encode(OutputStream out, Short target) throws IOException
    {
        SerializeCodecs.encodeShort(target, out);
        out.flush();
    }

    @Override
    public final void json(Writer out, Short obj) throws IOException
    {
        SerializeCodecs.jsonPrimitive(obj, out);
    }

    @Override
    public final boolean accept(Class clazz)
    {
        // Identity comparison is enough here because Short is final; only Short.class and
        // short.class pass.
        if ( (clazz != Short.class) && (clazz != short.class))
        {
            return false;
        }

        return true;
    }
}
