/*
 * Converts sheet objects to and from byte streams. Decoding asks the factory for a new sheet and
 * lets the sheet read its own contents; encoding calls the sheet's own serialize method; JSON
 * output goes through the shared codec. Every class assignable to ISheet is accepted.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class SheetDigester
    extends IDigester<ISheet>
{
    public SheetDigester()
    {
        super(10, 15);
    }

    @Override
    public final ISheet decode(InputStream in) throws IOException
    {
        ISheet sheet = null;
        try
        {
            // The concrete sheet class comes from whichever factory is currently installed, so a
            // replaced factory changes what this method returns.
            sheet = StreamDigesterObjectFactory.getSheetInstance();

            sheet.deserialize(in);
            return sheet;
        }
        catch (Throwable thw)
        {
            // A failure while creating or reading the sheet is routed through the exception
            // gateway; if the gateway returns without throwing, the caller gets null instead of a
            // partly read sheet.
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("sheet.instance.load.fail"),
                                        thw);
            return null;
        }
    }

    @Override
    public final void encode(OutputStream out, ISheet obj) throws IOException
    {
        obj.serialize(out);
    }

    @Override
    public final void json(Writer out, ISheet obj) throws IOException
    {
        SerializeCodecs.jsonSheet(obj, out);
    }

    @Override
    public final boolean accept(Class clazz)
    {
        return ISheet.class.isAssignableFrom(clazz);
    }
}
