/*
 * Keeps a FIFO queue of serializable records in a file, each record being a flag byte, a length
 * prefix and the serialized bytes, with one terminator byte marking the end. push appends a record
 * at the write point and only then turns the old terminator into an unread flag, while pop and
 * peek decode the record at the read point. A removal becomes permanent when commit overwrites
 * that record's flag as read, either inside pop under auto-commit or later by the popping thread.
 * loadStorage walks the file from the start to find the first unread record and the terminator,
 * emptying the file when the layout is not as expected. All file changes are serialized on the
 * stream's modify lock.
 */
package com.melrebex.broker.util.buffer;

import com.melrebex.broker.io.ExtendedByteArrayOutputStream;
import com.melrebex.broker.io.RandomAccessStream;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.io.StreamSerializableStub;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.BitsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * flag | 1byte -1: EOF 84: TERMINATED : NEXT POINTER 82: READ 85: UNREAD
 */
final public class StreamBaseQueue<T extends StreamSerializable> extends
        AbstractHandler<T> implements IStorageBuffer<T> {
    public static final int CACHE_DEPTH = 12;

    /**
     * Default size handed to the random access stream in the constructor, 32 KiB.
     */
    public static final long INITIAL_SIZE = 32 * 1024;

    private static final ClassLoader DEFAULT_LOADER = StreamBaseQueue.class
            .getClassLoader();

    public static final int FLAG_EOF = -1;

    public static final int FLAG_UNREAD = 0x55;

    public static final int FLAG_READ = 0x52;

    public static final int FLAG_TERMINATED = 0x54;

    /**
     * One-byte forms of the flags, used to overwrite a single flag byte in place.
     */
    public static final byte[] FLAG_UNREAD_ARRAY = { 0x55 };

    public static final byte[] FLAG_READ_ARRAY = { 0x52 };

    public static final byte[] FLAG_TERMINATED_ARRAY = { 0x54 };

    final File tmpFile;

    /**
     * Holds the file and the current read and write offsets; its modify lock guards push, pop,
     * scan and commit.
     */
    final RandomAccessStream accessFile;

    /**
     * Reused in-memory buffer that a record is serialized into first, so its length is known
     * before the prefix is written; shared by all pushes, so it is only touched under the modify
     * lock.
     */
    final ExtendedByteArrayOutputStream stream;

    /**
     * Validates pushed instances and supplies the empty instance each record is deserialized into.
     */
    final StreamSerializableStub<T> stremStub;

    /**
     * Byte offset compared with the write point before each push; reaching it triggers a crop.
     */
    long storageLimit = -1L;

    /**
     * When true, pop marks its record read at once; when false, the popping thread holds the
     * record until it calls commit.
     */
    boolean autoCommit = true;

    /**
     * Count of records pushed and not yet committed as read; pop returns null without touching the
     * file while it is zero.
     */
    private int size = 0;

    /**
     * Opens the stream on the file but neither reads nor lays it out; initialize or loadStorage
     * sets the read and write points.
     */
    protected StreamBaseQueue(StreamSerializableStub<T> stub, File file,
            long storeLimit) throws Exception {
        super(-1);
        tmpFile = file;
        stremStub = stub;
        stream = ExtendedByteArrayOutputStream.getInstance();
        accessFile = RandomAccessStream.getInstance(file);
        accessFile.setDefaultSize(INITIAL_SIZE);
        storageLimit = storeLimit;
    }

    ClassLoader classLoader = DEFAULT_LOADER;

    public void setClassLoader(ClassLoader loader) {
        this.classLoader = loader;
    }

    public final File getTmpFile() {
        return this.tmpFile;
    }

    public int size() {
        return this.size;
    }

    protected Object getModifyLock() {
        return this.accessFile.getModifyLock();
    }

    /**
     * Rewrites the file as an empty queue, a terminator at offset 0 with both points reset and
     * size zero, so the next pop meets the terminator and returns null.
     */
    synchronized public final void initialize() throws Exception {
        accessFile.reset();
        try {
            this.size = 0;
            accessFile.openWrite();
            accessFile.setCurrentWritePoint(0L);
            accessFile.setCurrentReadPoint(0L);
            accessFile.writeToFile(FLAG_TERMINATED_ARRAY, 0, 1);
        } finally {
            accessFile.closeWrite();
        }
    }

    /**
     * Reads a record's length prefix and skips that many content bytes, leaving the stream on the
     * next record's flag; a short skip means a truncated file and throws.
     */
    private final void skipSize(InputStream in) throws IOException {
        long _size = BitsUtil.getLong(SerializeCodecs.decodeInteger(in));
        long actual = in.skip(_size);
        if (_size != actual) {
            throw new RuntimeException(ResourceContext.getBundledMessage(
                    "skip.size.fail", String.valueOf(_size), String
                            .valueOf(actual)));
        }
    }

    /**
     * Records can only be consumed in order from the read point, so removal by value, contain and
     * dump are refused through ExceptionGW and report false or add nothing.
     */
    public boolean remove(T obj) {
        ExceptionGW
                .filterMessage(
                        1048575,
                        ResourceContext
                                .getBundledMessage("stream.base.cannot.support.remove.method"));
        return false;
    }

    public boolean contain(T obj) {
        ExceptionGW
                .filterMessage(
                        1048575,
                        ResourceContext
                                .getBundledMessage("stream.base.cannot.support.contain.method"));
        return false;
    }

    public void dump(List<Object> list) {
        ExceptionGW
                .filterMessage(
                        1048575,
                        ResourceContext
                                .getBundledMessage("stream.base.cannot.support.dump.method"));
    }

    /**
     * Reattaches to an existing file by scanning without validation, which may empty the file if
     * its layout is broken.
     */
    public final void loadStorage() throws Exception {
        scan(false);
    }

    /**
     * Walks records from offset 0, taking the first unread record as the read point, until it
     * meets the terminator, end of file or an unknown flag. With validate set, a read record or
     * missing terminator is reported through ExceptionGW instead of rebuilding the file.
     */
    private final void scan(boolean validate) throws Exception {
        validateOpen();
        synchronized (this.accessFile.getModifyLock()) {
            // find read point
            long readPoint = -1L;
            long writePoint = -1L;
            long currentPoint = -1L;
            InputStream in = null;
            try {
                accessFile.setCurrentReadPoint(0L);
                accessFile.setCurrentWritePoint(accessFile.getStoreFile()
                        .length());
                in = accessFile.getInputStream();
                while (true) {
                    // Offset of the flag byte about to be read, kept so the first unread record's
                    // start can be recorded.
                    currentPoint = accessFile.getCurrentReadPoint();
                    int flag = in.read();
                    switch (flag) {
                    // No terminator was found; a warning is logged if an unread record beyond
                    // offset 0 was seen, then the file is emptied.
                    case -1:
                        if (validate) {
                            ExceptionGW.filterMessage(
                                    1048575, ResourceContext
                                            .getBundledMessage("validate.meet.EOF"));
                            return;
                        } else {
                            if (readPoint > 0L || writePoint > 0L) {
                                CommonLogGW.warn(ResourceContext
                                        .getBundledMessage(
                                                "reach.abnormal.eof", accessFile
                                                        .getStoerFileDescription()));
                            }
                            initialize();
                        }
                        return;
                    // Only the first unread record sets the read point; later ones are skipped.
                    case FLAG_UNREAD:
                        if (readPoint < 0L) {
                            readPoint = currentPoint;
                        }
                        skipSize(in);
                        break;
                    case FLAG_TERMINATED:
                        // Nothing unread precedes the terminator, so the file is reset, which also
                        // drops every read record.
                        if (readPoint < 0L) {
                            initialize();
                            return;
                        }
                        // Example: a read record at 0 with 10 content bytes and an unread one at
                        // 15 with 10, terminator at 30: read point becomes 15 and write point 31,
                        // just past the terminator, where the next push starts its length prefix.
                        writePoint = accessFile.getCurrentReadPoint();
                        accessFile
                                .setCurrentReadPoint(readPoint < 0L ? 0L
                                        : readPoint);
                        accessFile.setCurrentWritePoint(writePoint);
                        return;
                    case FLAG_READ:
                        if (validate) {
                            ExceptionGW.filterMessage(
                                    1048575, ResourceContext
                                            .getBundledMessage("validate.meet.read.block"));
                            return;
                        }
                        // Records are consumed in file order, so a read record after an unread one
                        // means damaged data and the file is rebuilt empty.
                        if (readPoint > 0L) {
                            // error data, file should be regenerated
                            CommonLogGW
                                    .error(ResourceContext
                                            .getBundledMessage(
                                                    "find.read.block.after.unread.block",
                                                    accessFile.getStoreFile()
                                                            .getAbsolutePath()));
                            initialize();
                            return;
                        }
                        skipSize(in);
                        break;
                    default:
                        // Any other byte means the walk is off a record boundary; the flag is
                        // logged in hex and the file emptied.
                        String hexValue = BitsUtil.toHexaString(flag, 2);
                        CommonLogGW.error(ResourceContext.getBundledMessage(
                                "undefined.header", hexValue, String
                                        .valueOf(flag)));
                        initialize();
                        return;
                    }
                }
            } catch (Throwable thw) {
                ExceptionGW.filterThrowable(ResourceContext
                        .getBundledMessage("initailize.error"), thw);
            } finally {
                ObjectFinalizer.close(in);
            }
        }
    }

    public void clear() {
        validateOpen();
        try {
            accessFile.reset();
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(ResourceContext
                    .getBundledMessage("stream.clear.error"), thw);
        }
    }

    /**
     * Appends a record at the write point and publishes it by flipping the previous terminator, at
     * write point minus one, to an unread flag; that flip comes last, so a failed write leaves the
     * queue as it was.
     */
    public boolean push(T obj) {
        stremStub.validateInstance(obj);
        validateOpen();
        synchronized (this.accessFile.getModifyLock()) {
            OutputStream out = null;
            long currentWritePosition = -1;
            try {
                currentWritePosition = accessFile.getCurrentWritePoint();
                // Over the limit the stream is cropped and listeners told; if still over, an
                // exceed event fires but the record is written anyway.
                if (currentWritePosition >= storageLimit) {
                    accessFile.crop();
                    listenerSupport.event(IBuffer.EVENT_BUFFER_CROPPED);
                    currentWritePosition = accessFile.getCurrentWritePoint();
                    if (currentWritePosition >= storageLimit) {
                        listenerSupport.event(IBuffer.EVENT_EXCEED_LIMIT);
                    }
                }

                out = accessFile.getOutputStream();
                stream.reset();
                obj.serialize(stream);
                int contentSize = this.stream.size();
                SerializeCodecs.encodeInteger(contentSize, out);
                stream.writeTo(out);
                out.write(FLAG_TERMINATED);

                // The length prefix and new terminator are expected to take 5 bytes together.
                // Example: from a terminator at 0 and write point 1, a 10-byte record ends with
                // its terminator at 15 and the write point at 16 = 1 + 10 + 5.
                long expectPosition = currentWritePosition
                        + ((long) contentSize) + 5L;

                if (expectPosition != accessFile.getCurrentWritePoint()) {
                    ExceptionGW.filterMessage(
                            1048575,
                            ResourceContext.getBundledMessage("write.crash",
                                    String.valueOf(expectPosition), String
                                            .valueOf(accessFile
                                                    .getCurrentWritePoint())));
                    return false;
                }

                // Done only after the whole record and new terminator are in place, so a reader
                // never meets an unread flag before its bytes exist.
                accessFile.writeRandomPosition(
                        currentWritePosition - 1,//
                        FLAG_UNREAD_ARRAY);// update finishing flag of
                // previous data
                this.size++;
                return true;
            } catch (Throwable thw) {
                // restore the write position from before this push
                accessFile.setCurrentWritePoint(currentWritePosition);
                ExceptionGW.filterThrowable(ResourceContext
                        .getBundledMessage("queue.push.error"), thw);
                return false;
            } finally {
                ObjectFinalizer.close(out);
            }
        }
    }

    /**
     * Same decoding as pop, but the read point is moved back to the record's start.
     */
    public T peek() {
        return _pop(false);
    }

    public T pop() {
        return _pop(true);
    }

    /**
     * Thread whose pop awaits commit, with popupPoint the offset of that record's flag; under
     * auto-commit both are set and cleared within one pop.
     */
    Thread popOwner = null;

    long popupPoint = -1L;

    /**
     * Returns null when size is zero or the read point sits on the terminator. While an
     * uncommitted pop is pending, any further pop or peek throws: the owner is told to commit
     * first, other threads get an owner error.
     */
    private final T _pop(boolean remove) {
        validateOpen();
        synchronized (this.accessFile.getModifyLock()) {
            Thread currentThread = Thread.currentThread();
            if (this.size == 0) {
                return null;
            }
            if (popOwner != null) {
                if (popOwner.equals(currentThread)) {
                    throw new RuntimeException(ResourceContext
                            .getBundledMessage("commit.require"));
                } else {
                    throw new RuntimeException(ResourceContext
                            .getBundledMessage("invalid.owner", popOwner
                                    .getName(), currentThread.getName()));
                }
            }

            long currentPoint = -1;
            InputStream in = null;
            int flag = -1;
            try {
                currentPoint = accessFile.getCurrentReadPoint();
                in = accessFile.getInputStream();
                flag = in.read();
                switch (flag) {
                case -1:
                    throw new RuntimeException(ResourceContext
                            .getBundledMessage("reached.abnormal.eof",
                                    accessFile.getStoerFileDescription()));
                case FLAG_UNREAD:
                    // Length written by push, checked below against the bytes the deserializer
                    // actually consumed.
                    int _size = SerializeCodecs.decodeInteger(in);
                    T serializable = stremStub.getStub();
                    serializable.deserialize(in);
                    // Content starts 5 bytes after the flag, one flag byte plus the 4 the prefix
                    // is expected to take; with the flag at 15 and the read point at 30 after
                    // deserializing, readSize is 30 - 20 = 10.
                    int readSize = BitsUtil.getInteger(accessFile
                            .getCurrentReadPoint()
                            - (currentPoint + 5));
                    if (_size != readSize) {
                        throw new RuntimeException(ResourceContext
                                .getBundledMessage("different.read.size",
                                        String.valueOf(_size), String
                                                .valueOf(readSize)));
                    }
                    // The read point is left on the next record's flag, so later pops continue
                    // from there.
                    if (remove) {
                        popOwner = currentThread;
                        popupPoint = currentPoint;
                        if (autoCommit) {
                            commit();
                        }
                        // protect auto update or multiple pop
                        if (accessFile.getCurrentReadPoint() == currentPoint) {
                            ExceptionGW.filterMessage(
                                    1048575,
                                    ResourceContext
                                            .getBundledMessage(
                                                    "read.point.doesnot.modify.after.remove.operation",
                                                    String
                                                            .valueOf(currentPoint)));
                        }
                    } else {
                        accessFile.setCurrentReadPoint(currentPoint);
                    }
                    return serializable;
                case FLAG_READ:
                    throw new RuntimeException(ResourceContext
                            .getBundledMessage("reached.abnormal.read.block",
                                    accessFile.getStoerFileDescription()));
                // Nothing unread is left at the read point.
                case FLAG_TERMINATED:
                    return null;
                default:
                    ExceptionGW.filterMessage(1048575,
                            ResourceContext.getBundledMessage(
                                    "invalid.flag.found", String
                                            .valueOf(flag)));
                }
            } catch (Throwable thw) {
                // Any failure rewinds the read point to the record's flag so the same record is
                // read again next time.
                accessFile.setCurrentReadPoint(currentPoint);
                ExceptionGW.filterThrowable(ResourceContext
                        .getBundledMessage("queue.peek.error"), thw);
            } finally {
                ObjectFinalizer.close(in);
            }
            return null;
        }
    }

    /**
     * A second call returns at once; the first closes the file stream and the serialization
     * buffer.
     */
    public void close() throws IOException {
        if (close) {
            return;
        }

        ObjectFinalizer.close(accessFile);
        ObjectFinalizer.close(stream);
        close = true;
    }

    public long getStorageLimit() {
        return this.storageLimit;
    }

    public void setStorageLimit(long newLimit) throws IOException {
        this.storageLimit = newLimit;
    }

    public void rollback() throws IOException {
        if (this.autoCommit) {
            // do nothing
            return;
        }
    }

    /**
     * Marks the popped record read by overwriting its flag at popupPoint, then ends the
     * transaction and decrements size, the last steps running in finally even if the write fails.
     * Outside a transaction it returns quietly under auto-commit and throws otherwise; a thread
     * other than the owner also gets an exception.
     */
    public void commit() throws IOException {
        Thread current = Thread.currentThread();
        if (this.popOwner == null) {
            if (this.autoCommit) {
                return;
            }
            throw new RuntimeException(ResourceContext.getBundledMessage(
                    "current.not.in.transaction", current.getName()));
        }
        if (!this.popOwner.equals(current)) {
            throw new RuntimeException(ResourceContext.getBundledMessage(
                    "invalid.owner", current.getName(), popOwner.getName()));
        }
        synchronized (this.accessFile.getModifyLock()) {
            try {
                accessFile.writeRandomPosition(popupPoint, FLAG_READ_ARRAY);
            } finally {
                this.popOwner = null;
                this.popupPoint = -1L;
                this.size--;
            }
        }
    }

    public void setAutoCommit(boolean commit) {
        this.autoCommit = commit;
    }
    
	/**
	 * Builds a multi-line report of size, limits, file path and both offsets in a borrowed
	 * StringBuffer, which is handed back to ResourceContext even if building fails.
	 */
	public String toString(){
		StringBuffer buffer=null;
		try{
			buffer=ResourceContext.getAppendable();
			buffer.append("Status of buffer");
			buffer.append('\r');buffer.append('\n');
			buffer.append('\t');
			buffer.append("current size:");
			buffer.append(String.valueOf(size));
			buffer.append('\r');buffer.append('\n');
			buffer.append('\t');
			buffer.append("store size limit:");
			buffer.append(String.valueOf(this.limit));
			buffer.append('\r');buffer.append('\n');
			buffer.append('\t');
			buffer.append("store length limit:");
			buffer.append(String.valueOf(this.storageLimit));
			buffer.append('\r');buffer.append('\n');
			buffer.append('\t');
			buffer.append("file:");
			buffer.append(this.accessFile.getStoreFile().getAbsolutePath());
			buffer.append('\r');buffer.append('\n');
			buffer.append('\t');
			buffer.append("read point:");
			buffer.append(String.valueOf(this.accessFile.getCurrentReadPoint()));
			buffer.append('\r');buffer.append('\n');
			buffer.append('\t');
			buffer.append("write point:");
			buffer.append(String.valueOf(this.accessFile.getCurrentWritePoint()));			
			return buffer.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}
}
