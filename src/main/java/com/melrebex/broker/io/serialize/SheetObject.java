/*
 * Keeps a table of named columns and records as one encoded byte image in a buffered random-access
 * stream, not as objects. Writing runs initTable or openAppend, then one appendRecord or addError
 * per row, then endAppend, which patches the real record count into the first four bytes. Reading
 * runs open or rewind to parse the header, then loops hasNext and next, each of which decodes one
 * row into the shared current-row map; endRead, or hasNext at the end of the data, closes the read
 * cursor. The out and in fields are the write and read cursors, and only one of each may be open
 * at a time. The same byte image, prefixed by its length, is what serialize, deserialize and Java
 * serialization move.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.BufferedRandomAccessStreamUtil;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.DebugStack;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.AbstractSheet;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SheetObject
    extends AbstractSheet
{
    private static final long serialVersionUID = -616316155853404203L;

    private static final boolean INNER_DEBUG = false;

    public static final int DEFAULT_DEPTH = 4;

    /**
     * Holds the whole encoded table: an int record count, an int column count, the column names,
     * then per row a Boolean marker followed by either one value per column (TRUE) or one error
     * message (FALSE).
     */
    transient BufferedRandomAccessStream stream = null;
    /**
     * The write and read cursors over stream. Each is non-null only while its session is open, and
     * the open methods check them to refuse a second session.
     */
    transient OutputStream out = null;
    transient InputStream in = null;
    protected int iColumnCount = 0;
    /**
     * Incremented by each row written and reloaded from the stream header on rewind, so during
     * writing it counts the rows written so far.
     */
    protected int iRecordCount = 0;

    /**
     * Reused when a new header has the same length, otherwise reallocated; transient because
     * readObject rebuilds it by parsing the stream header.
     */
    transient String[] arrayColumnName = null;

    /**
     * Values of the current row keyed by column name, or the message under ERROR_INDEX for an
     * error row; also the store behind getObject, setObjectDel and removeObjectDel.
     */
    transient ArrayMap<String, Object> map;

    /**
     * Byte offset just past the header where the first record starts; descript starts reading from
     * here.
     */
    private long bodyStartPoint = -1L;
    /**
     * Number of rows read by next since the last rewind, shown by generateCurrentRecord.
     */
    private int iRecordIndex = 0;

    public SheetObject()
    {
        super(true);

        initializeResource();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ISheet)
        {
            if (SheetComparator.compare(this, (ISheet) obj) == 0)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    @Override
    public final byte getCacheType()
    {
        return 1;
    }

    /**
     * Any stream already held is closed before a new one is created. The capacity is read from the
     * "sheet.object.default.limit" setting that the static block registers.
     */
    private final void initializeResource()
    {
        map = new ArrayMap<>();
        ObjectFinalizer.close(stream);
        stream = BufferedRandomAccessStream
            .getInstance(CommonConfigure.getInteger("sheet.object.default.limit"));
    }

    @Override
    public String getTargetClassName()
    {
        return SheetObject.class.getName();
    }

    @Override
    public final int getColumnCnt()
    {
        return iColumnCount;
    }

    @Override
    public final int getRecordCnt()
    {
        return iRecordCount;
    }

    @Override
    public final int size()
    {
        return iRecordCount;
    }

    @Override
    public void initTable(String... header) throws Exception
    {
        initTable(header, header.length);
    }

    @Override
    public final void initTable(List<String> header) throws Exception
    {
        // The list is copied into an array and its size is passed as the column count.
        initTable( (String[]) header.toArray(new String[header.size()]),
                  header.size());
    }

    @Override
    public final synchronized void initTable(String[] header, int length) throws
        Exception
    {
        final StreamSerializer serializer = StreamSerializer.getSerializer();

        if (out != null)
        {
            ExceptionGW.filterMessage(StringUtils
                                      .getSequenceMappedMessage("already.open.write.mode"));
            return;
        }

        //初期化
        stream.reset();
        out = stream.getOutputStream();
        iColumnCount = length;

        // Example: a second table with 3 columns after one with 3 reuses the array; 4 columns
        // after 3 allocates a new one.
        if ( (arrayColumnName == null) || (arrayColumnName.length != length))
        {
            arrayColumnName = new String[length];
        }

        try
        {
            // If header holds fewer than length names, the copy throws and the failure is reported
            // through the gateway; the column count has already been set by then.
            System.arraycopy(header, 0, arrayColumnName, 0, iColumnCount);
        }
        catch (Throwable thw)
        {
            ExceptionGW.filterThrowable(StringUtils
                                        .getSequenceMappedMessage("header.copy.fail",
                Descripter.makeDescription(header), String.valueOf(iColumnCount)), thw);
        }

        // The record count field must be the first thing written, because endAppend later
        // overwrites exactly the first four bytes at offset 0 with the real count.
        SerializeCodecs.encodeInteger( -1, out); //レコード数ダミー
        SerializeCodecs.encodeInteger(iColumnCount, out);

        //ヘッダ
        for (int i = 0; i < iColumnCount; i++)
        {
            serializer.encode(out, arrayColumnName[i]);
        }

        bodyStartPoint = stream.getCurrentWritePoint();

        //post-work
        if (errorStack.size() > 0)
        {
            for (String message : errorStack)
            {
                appendError(message);
            }

            errorStack.clear();
        }
    }

    @Override
    public void openAppend(String... header) throws Exception
    {
        openAppend(header, header.length);
    }

    @Override
    public void openAppend(String[] header, int length) throws Exception
    {
        if (out != null)
        {
            ExceptionGW.filterMessage(StringUtils
                                      .getSequenceMappedMessage("already.open.write.mode"));
            return;
        }

        if (length != iColumnCount)
        {
            ExceptionGW.filterMessage(StringUtils
                                      .getSequenceMappedMessage("different.header.size.cannot.append",
                String.valueOf(length), String.valueOf(iColumnCount)));
            return;
        }

        for (int i = 0; i < length; i++)
        {
            if (arrayColumnName[i].equals(header[i]) == false)
            {
                ExceptionGW.filterMessage(StringUtils
                                          .getSequenceMappedMessage("different.header.index.cannot.append",
                    arrayColumnName[i], header[i]));
                return;
            }
        }

        out = stream.getOutputStream();
    }

    @Override
    public final void appendRecord(Object... record) throws IOException
    {
        appendRecord(record, record.length);
    }

    /**
     * レコードを追加します
     * @param record 追加レコード(キーの指定順はヘッダと同じ)
     * @throws IOException
     */
    @Override
    protected final void addRecord(Object[] record, int count) throws IOException
    {
        if (out == null)
        {
            ExceptionGW.filterMessage(StringUtils
                                      .getSequenceMappedMessage("init.table.first"));
            return;
        }

        final StreamSerializer serializer = StreamSerializer.getSerializer();

        try
        {
            serializer.encode(out, Boolean.TRUE);

            // The loop runs over the header's columns, not the record's, so every data row has the
            // same number of encoded values and next can decode it.
            for (int i = 0; i < iColumnCount; i++)
            {
                Object value = ( (i < count) && (record[i] != null)) ? record[i] :
                    Constant.BLANK_STRING;

                serializer.encode(out, value);
                ObjectFinalizer._finalize(value);
            }
        }
        catch (Exception e)
        {
            ExceptionGW.filterThrowable(StringUtils
                                        .getSequenceMappedMessage("append.recored.error"),
                                        e);
            return;
        }

        // The count is raised only after the whole row encodes without an exception, but bytes
        // already written for a failed row stay in the stream.
        iRecordCount++;
    }

    //OutputStreamをオープンする前にエラーが発生した場合のStack用
    final ArrayList<String> errorStack = new ArrayList<String> ();

    /**
     * エラーを追加します
     * @param message エラーメッセージ
     * @throws IOException
     */
    @Override
    protected final void addError(String message) throws IOException
    {
        if (out == null)
        {
            errorStack.add(message);
            return;
        }

        final StreamSerializer serializer = StreamSerializer.getSerializer();

        try
        {
            serializer.encode(out, Boolean.FALSE);
            serializer.encode(out, message);
        }
        catch (Exception e)
        {
            ExceptionGW.filterThrowable(StringUtils
                                        .getSequenceMappedMessage("append.recored.error"),
                                        e);
            return;
        }

        iRecordCount++;
    }

    @Override
    public synchronized void endAppend() throws Exception
    {
        if (errorStack.size() > 0)
        {
            initTable("error"); //再設定
        }

        if (out == null)
        {
            ExceptionGW.filterMessage(StringUtils
                                      .getSequenceMappedMessage("init.table.first"));
            return;
        }

        byte[] b = null;
        try
        {
            // A pooled buffer is borrowed, filled with the record count and written over the -1
            // placeholder at offset 0. The finally block returns the buffer and closes the write
            // cursor even if the patch fails.
            b = ResourceContext.getByteArray(2);
            //レコード数セット
            BitsUtil.putInt(b, 0, iRecordCount);
            BufferedRandomAccessStreamUtil.writeRandomPosition(stream, 0L, b, 0,
                4);
        }
        finally
        {
            ResourceContext.recycleByteArray(b);
            ObjectFinalizer.close(out);
            out = null;
        }
    }

    @Override
    public void open() throws IOException
    {
        //初期化
        rewind();
    }

    String rewindStack = null;
    /**
     * Registers the capacity setting, with its default, that initializeResource reads.
     */
    static
    {
        CommonConfigure.regist("sheet.object.default.limit",
                               "25",
                               "sheet.object.default.limit.desc");
    }

    @Override
    public void rewind() throws IOException
    {
        if (in != null)
        {
            ExceptionGW
                .filterMessage(StringUtils.getSequenceMappedMessage("already.open.read.mode", rewindStack));
            return;
        }

        final StreamSerializer serializer = StreamSerializer.getSerializer();
        ObjectFinalizer.finalizeMap(map);

        stream.setReadPoint(0L);
        in = stream.getInputStream();

        iRecordCount = SerializeCodecs.decodeInteger(in);

        // A negative count is the -1 placeholder that initTable writes when endAppend has not run
        // yet; reading stops here.
        if (iRecordCount < 0)
        {
            ExceptionGW.filterMessage(StringUtils
                                      .getSequenceMappedMessage("negative.column.count",
                String.valueOf(iRecordCount)));
            return;
        }

        iColumnCount = SerializeCodecs.decodeInteger(in);

        if ( (arrayColumnName == null) ||
            (arrayColumnName.length != iColumnCount))
        {
            arrayColumnName = new String[iColumnCount];
        }

        for (int i = 0; i < iColumnCount; i++)
        {
            arrayColumnName[i] = (String) serializer.decode(in);
        }

        // After the names are decoded, the read point marks the start of the body, which descript
        // reuses.
        bodyStartPoint = stream.getCurrentReadPoint();
        iRecordIndex = 0;
    }

    @Override
    public int getParameterLength()
    {
        return getColumnCnt();
    }

    @Override
    public String[] getParameterList()
    {
        return arrayColumnName;
    }

    @Override
    public boolean hasNext() throws IOException
    {
        if (in == null)
        {
            return false;
        }

        if (in.available() < 1)
        {
            endRead();
            return false;
        }

        return true;
    }

    @Override
    public boolean next(Map recordMap) throws IOException
    {
        if (!hasNext())
        {
            return false;
        }

        final StreamSerializer serializer = StreamSerializer.getSerializer();
        final Object obj = serializer.decode(in);

        // Every row must begin with a Boolean marker; anything else means the byte layout is out
        // of step, and reading stops.
        if (obj instanceof Boolean == false)
        {
            ExceptionGW.filterMessage(StringUtils
                                      .getSequenceMappedMessage("protocol.broken.unexpected.object.return",
                obj.getClass().getName()));
            return false;
        }

        ObjectFinalizer.finalizeMap(map);
        Boolean bool = (Boolean) obj;

        if (bool.booleanValue())
        {
            map.remove(ERROR_INDEX);

            if (recordMap != null)
            {
                recordMap.remove(ERROR_INDEX);
            }

            for (int i = 0; i < iColumnCount; i++)
            {
                final Object value = serializer.decode(in);

                map.put(arrayColumnName[i],
                        (value == null) ? Constant.BLANK_STRING : value);

                if (recordMap != null)
                {
                    recordMap.put(arrayColumnName[i],
                                  (value == null) ? Constant.BLANK_STRING :
                                  value);
                }
            }
        }
        else
        {
            final Object message = serializer.decode(in);

            map.put(ERROR_INDEX, message);

            if (recordMap != null)
            {
                recordMap.put(ERROR_INDEX, message);
            }
        }

        iRecordIndex++;
        return true;
    }

    @Override
    public SequenceMap<String, Object> getCurrentAsMap()
    {
        return map.getGhostMap();
    }

    @Override
    public void endRead()
    {
        ObjectFinalizer.close(in);
        in = null;
    }

    @Override
    public boolean containKey(String key)
    {
        return map.containsKey(key);
    }

    @Override
    public final Object getObject(String key, Object defaultValue)
    {
        Object value = map.get(key);
        return (value == null) ? defaultValue : value;
    }

    @Override
    protected final Object removeObjectDel(String key)
    {
        return map.remove(key);
    }

    @Override
    protected void setObjectDel(String key, Object value, boolean force)
    {
        if (map.containsKey(key) && (force == false))
        {
            return;
        }

        map.put(key, value);
    }

    @Override
    public final void generateCurrentRecord(int indent, StringBuffer buffer) throws IOException
    {
        final String[] names = getParameterList();
        final int length = getParameterLength();

        Descripter.makeIndent(buffer, indent);
        buffer.append("[record:");
        buffer.append(String.valueOf(iRecordIndex));
        buffer.append('/');
        buffer.append(String.valueOf(iRecordCount));

        for (int i = 0; i < length; i++)
        {
            buffer.append(Constant.NEW_LINE_SEQUENCE);
            Descripter
                .generateMapEntryDescription(buffer, indent + 1, names[i],
                                             getObject(names[i]));
        }

        buffer.append(']');
    }

    @Override
    public final void descript(StringBuffer buffer, int depth)
    {
        final boolean pathFlag = ThreadAttribute
            .getBooleanAttribute(Descripter.DESCRIPTION_POLICY);

        final int patchCount = Math.min(size(),
                                        pathFlag ? Integer.MAX_VALUE :
                                        Descripter.DEFAULT_DESCRIPTION_LIMIT);
        final int columnCount = iColumnCount;
        Descripter.makeIndent(buffer, depth);
        buffer.append("[Sheet");
        buffer.append(':');
        buffer.append(String.valueOf(size()));
        buffer.append(']');

        Object obj;
        final StreamSerializer serializer = StreamSerializer.getSerializer();

        // After innerClose the stream is null, so only a warning is appended.
        if (stream == null)
        {
            buffer.append("WARN stream is null");
            return;
        }

        DummyInputStream dummy = null;

        try
        {
            dummy = new DummyInputStream(stream, bodyStartPoint); //読み込みないインナーオブジェクト利用により衝突回避

        // Reaching the end of this block means every requested row was decoded; the return inside
        // it skips the protocol diagnostics that follow.
        inner:
            {
                for (int i = 0; i < patchCount; i++)
                {
                    buffer.append(Constant.NEW_LINE_SEQUENCE);
                    Descripter.makeIndent(buffer, depth);
                    buffer.append("record");
                    buffer.append(':');
                    buffer.append(String.valueOf(i));

                    //1件レコード
                    obj = serializer.decode(dummy);

                    if (obj instanceof Boolean == false)
                    {
                        // A missing or non-Boolean marker breaks out of the labeled block to the
                        // diagnostics below, which tell a null result apart from an unexpected
                        // type.
                        break inner;
                    }

                    Boolean bool = (Boolean) obj;

                    if (bool.booleanValue())
                    {
                        for (int index = 0; (index < columnCount); index++)
                        {
                            buffer.append(Constant.NEW_LINE_SEQUENCE);

                            Object value = null;

                            try
                            {
                                value = serializer.decode(dummy);
                                Descripter.generateMapEntryDescription(buffer,
                                    (depth + 1), arrayColumnName[index], value);
                            }
                            finally
                            {
                                ObjectFinalizer._finalize(value);
                            }
                        }
                    }
                    else
                    {
                        buffer.append(Constant.NEW_LINE_SEQUENCE);

                        Object message = null;

                        try
                        {
                            message = serializer.decode(dummy);

                            Descripter
                                .generateDescription(buffer, depth + 1, message);
                        }
                        finally
                        {
                            ObjectFinalizer._finalize(message);
                        }
                    }
                }

                //正常着
                return;
            }

            if (obj == null)
            {
                buffer.append(StringUtils
                              .getSequenceMappedMessage("protocol.broken.null.object.return",
                    DebugStack.make("invalid header")));
                return;
            }

            buffer.append(StringUtils
                          .getSequenceMappedMessage("protocol.broken.unexpected.object.return",
                obj.getClass().getName(),
                DebugStack.make("invalid header")));
            return;
        }
        catch (Throwable thw)
        {
            buffer.append(Constant.NEW_LINE_SEQUENCE);
            Descripter.generateDescription(buffer, depth + 1, thw);
        }
        finally
        {
            ObjectFinalizer.close(dummy);
        }
    }

    /**
     * An InputStream over the shared buffer that keeps its own position, starting at the given
     * offset. It reads by sampling at that position, so it never moves the stream's own read
     * point.
     */
    private static class DummyInputStream
        extends InputStream
    {
        final BufferedRandomAccessStream source;
        final byte[] single = new byte[1];
        long currentPoint = -1L;

        DummyInputStream(BufferedRandomAccessStream sourceStream,
                         long startPoint)
        {
            source = sourceStream;
            currentPoint = startPoint;
        }

        @Override
        public int read() throws IOException
        {
            BufferedRandomAccessStreamUtil.sampling(source, currentPoint, single,
                0, 1);
            currentPoint++;

            return (int) (single[0] & 0xFF);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            // The position advances by the count sampling reports, so the next read continues from
            // there.
            int size = BufferedRandomAccessStreamUtil.sampling(source, currentPoint, b,
                off, len);
            currentPoint += size;

            return size;
        }
    }

    @Override
    protected final void innerClose()
    {
        endRead();

        ObjectFinalizer.close(stream);
        stream = null;

        ObjectFinalizer.finalizeMap(map);
        map = null;
    }

    @Override
    public void deserialize(InputStream inStream) throws IOException
    {
        final long totalSize = SerializeCodecs.decodeLong(inStream);

        if (totalSize == 0)
        {
            iColumnCount = 0;
            iRecordCount = 0;
            arrayColumnName = new String[0];

            return;
        }

        try
        {
            stream.reset();

            out = stream.getOutputStream();

            IOUtil.copyStreamFixedLength(inStream, out, totalSize);
        }
        finally
        {
            ObjectFinalizer.close(out);
            out = null;
        }

        try
        {
            // Opening parses the header so the counts and column names are filled from the copied
            // bytes; endRead in finally ensures no read cursor stays open, even when parsing
            // fails.
            open();
        }
        finally
        {
            endRead();
        }
    }

    @Override
    public void serialize(OutputStream baseOutputStream) throws IOException
    {
        boolean openStream = false;

        long beforeReadPoint = -1L;

        try
        {
            long length = stream.getBufferSize();

            SerializeCodecs.encodeLong(length, baseOutputStream);

            if (length == 0)
            {
                CommonLogGW
                    .warn(ResourceContext.getBundledMessage("empty.sheet.serialize.detected"));

                return;
            }

            beforeReadPoint = stream.getCurrentReadPoint();
            stream.setReadPoint(0L);

            if (in == null)
            {
                openStream = true;

                in = stream.getInputStream();
            }

            IOUtil.copyStreamFixedLength(in, baseOutputStream, length);
        }
        finally
        {
            stream.setReadPoint(beforeReadPoint);

            if (openStream)
            {
                ObjectFinalizer.close(in);
                in = null;
            }
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        s.defaultWriteObject();

        serialize(s);

        checkFinalize = false;
    }

    private void readObject(ObjectInputStream s) throws
        IOException, ClassNotFoundException
    {
        s.defaultReadObject();

        initializeResource(); //適切な再構築

        deserialize(s);
    }
}
