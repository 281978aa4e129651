/*
 * Central point for creating the containers that stream digesters rebuild: lists, maps, sheets and
 * file objects. Each static getter delegates to one replaceable factory instance, which by default
 * is an anonymous implementation, so setFactory changes what every later call returns. It also
 * builds a one-row sheet from a map.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.IFile;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.MapDelegateSelector;
import com.melrebex.broker.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * オブジェクト生成時に処理をカスタマイズする必要が出てきた場合はこのクラスのサブクラスにより対処します。
 */
public abstract class StreamDigesterObjectFactory
{
    /**
     * Default behaviour: lists ignore the size hint, maps are ArrayMap, sheet type 2 gives a
     * MemorySheetObject and any other type a SheetObject, and the no-argument sheet getter uses
     * type 2.
     */
    private static final StreamDigesterObjectFactory DEFAULT_FACTORY = new StreamDigesterObjectFactory()
    {
        @Override
        protected List _getListInstance(int size)
        {
            //ArrayListはサイズなし
            return new ArrayList();
        }

        @Override
        protected Map _getMapInstance(int size)
        {
            return new ArrayMap();
        }

        @Override
        protected ISheet _getSheetInstance()
        {
            return _getSheetInstance((byte) 2);
        }

        @Override
        protected ISheet _getSheetInstance(byte type)
        {
            switch (type)
            {
                case 2:
                    return new MemorySheetObject();
                default:
                    return new SheetObject();
            }
        }

        @Override
        protected IFile _getFileInstance()
        {
            return new FileObject();
        }
    };

    /**
     * The static getters read this field on every call, so a factory passed to setFactory applies
     * to all callers from then on.
     */
    private static StreamDigesterObjectFactory factory = DEFAULT_FACTORY;

    public final static void setFactory(StreamDigesterObjectFactory
                                        newFactory)
    {
        StreamDigesterObjectFactory.factory = newFactory;
    }

    public final static Map getMapInstance(int size)
    {
        return StreamDigesterObjectFactory.factory._getMapInstance(size);
    }

    public final static List getListInstance(int size)
    {
        return StreamDigesterObjectFactory.factory._getListInstance(size);
    }

    public final static ISheet getSheetInstance(byte type)
    {
        return StreamDigesterObjectFactory.factory._getSheetInstance(type);
    }

    public final static ISheet getSheetInstance()
    {
        return StreamDigesterObjectFactory.factory._getSheetInstance();
    }

    public final static IFile getFileInstance()
    {
        return StreamDigesterObjectFactory.factory._getFileInstance();
    }

    /**
     * Creates a file object and binds it to target. On failure the partly built object is closed,
     * the error is reported through the gateway with the target's path, and null is returned if
     * the gateway does not throw.
     */
    public final static IFile getFileInstance(File target)
    {
        IFile file = null;

        try
        {
            file = StreamDigesterObjectFactory.factory._getFileInstance();
            file.setFile(target);

            return file;
        }
        catch (Throwable thw)
        {
            ObjectFinalizer.close(file);

            ExceptionGW
                .filterThrowable( -1,
                                 ResourceContext.getBundledMessage("resource.load.error", target.getPath()),
                                 thw);
            return null;
        }
    }

    protected abstract Map _getMapInstance(int size);

    protected abstract List _getListInstance(int size);

    protected abstract ISheet _getSheetInstance();

    protected abstract ISheet _getSheetInstance(byte type);

    protected abstract IFile _getFileInstance();

    /**
     * Turns a map into a sheet with one column per key and a single record, calling endAppend so
     * the stored count is 1. For example, {a=1, b=2} gives columns taken from the header helper,
     * such as a and b, and the row [1, 2]. A null map gives null; on failure the sheet is closed
     * and null is returned once the gateway has been told.
     */
    public final static ISheet convertMapToSheet(Map map)
    {
        if (map == null)
        {
            return null;
        }

        ISheet sheet = null;
        final int length = map.size();
        String[] headers = null;
        Object[] values = null;

        try
        {
            sheet = getSheetInstance();

            //initialize
            headers = MapDelegateSelector.handlerMapHeader(map);
            values = new Object[length];

            //append
            sheet.initTable(headers, length);

            for (int i = 0; i < length; i++)
            {
                // Values are looked up in header order so that each one lines up with its column.
                values[i] = map.get(headers[i]);
            }

            sheet.appendRecord(values, length);

            //complete
            sheet.endAppend();

            return sheet;
        }
        catch (Throwable thw)
        {
            ObjectFinalizer.close(sheet);

            ExceptionGW
                .filterThrowable(StringUtils.
                                 getSequenceMappedMessage("error.during.converting.map.to.sheet",
                                                          String.valueOf(map)),
                                 thw);
            return null;
        }
    }
}
