package com.melrebex.broker.util;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.File;
import java.io.IOException;

/**
 * 풀링 버퍼 클래스입니다. 두개의 원본 파일 File 을 이용합니다. 한 파일에 append 하며 다른 파일은 read 하면서 consume 합니다.
 * 되도록이면 두개의 버퍼만을 사용해서 stress 함을 최소화 합니다.
 * <p/>
 * 풀링 버퍼 클래스는 두개의 파일에 대한 상태 정보를 append 와 pack 이라는 두개의 상태로 관리합니다.
 */
public final class StorageBuffer<T extends StreamSerializable> extends CloseAdapter {

    public static final int FLAG_UNREAD = 'U';
    public static final int[] FLAG_UNREAD_ARRAY = {StorageBuffer.FLAG_UNREAD};
    public static final int FLAG_READ = 'R';
    public static final int[] FLAG_READ_ARRAY = {StorageBuffer.FLAG_READ};
    public static final int STATE_INITAILIZED_FILE = 'I';
    public static final int STATE_PACKING_FILE = 'K';
    public static final int STATE_APPEDING_FILE = 'A';

    /** 정합성 유지를 위한 객체 */
    private final Object lock = new Object();

    /** 파일이 위치한 디렉토리 root */
    final File root;

    /** 파일에 대한 정보 */
    final TempFile tmpFile1, tmpFile2;

    /** 강제 보존 제어값 */
    final boolean permanent;

    /** 파일 처리 플래그 : true 이면 file1 에 append, false 이면 file2 에 append */
    boolean flag = true;

    public StorageBuffer(String tmpName, File base, SimpleListener<T> listener, boolean perm) throws Exception {
        super(true);
        // A null base falls back to the temp root.
        this.root = base == null ? IOUtil.getTempRoot() : base;
        this.permanent = perm;

        // 버퍼 파일 생성
        this.tmpFile1 = new TempFile(tmpName.concat(".1"));
        this.tmpFile2 = new TempFile(tmpName.concat(".2"));

        // 초기화시점에 잔여 데이터가 존재할 경우 슬랙(잔여) 데이터를 처리합니다.
        this.processSlack(listener);
    }

    public StorageBuffer(SimpleListener<T> listener) throws Exception {
        this(UniqueKey.getUniqueKey(), null, listener, false);
    }

    /**
     * 두개의 파일에 남아있는 데이터(슬랙)를 listener 로 처리한 후 현재 flag 에 해당하는 파일을 쓰기 모드로 엽니다.
     * file1 이 pack 상태이고 file2 가 append 상태이면 file1 을 먼저 처리하고, 그 외에는 file2 를 먼저 처리합니다.
     * <p/>
     * 작업은 동기화 처리됩니다.
     *
     * @throws Exception
     *             슬랙 처리 중 예외가 발생한 경우
     */
    public final void processSlack(SimpleListener<T> listener) throws Exception {

        synchronized (lock) {
            // file1 이 pack 상태이고 file2 가 append 상태인 경우
            if (this.tmpFile1.isPacking() && this.tmpFile2.isAppending()) {

                // pack 된 file1 을 먼저 비운 후 file2 를 비웁니다.
                this.tmpFile1.flush(listener);
                this.tmpFile2.flush(listener);

            }
            // 그 외의 경우 약속된 순서(file2 -> file1)로 처리합니다.
            else {
                // 약속한 위치(file2)부터 파일을 read process 합니다.
                this.tmpFile2.flush(listener);

                // file1 을 이어서 작업합니다.
                this.tmpFile1.flush(listener);
            }

            // 플래그에 해당하는 파일을 쓰기 모드로 엽니다.
            if (this.flag) {
                this.tmpFile1.openWrite();
            } else {
                this.tmpFile2.openWrite();
            }
        }
    }

    /**
     * 현재 처리 중인 Temp File 에 메세지 한건을 append(기록) 합니다.
     *
     * @param message
     *            기록할 원본 메세지
     * @throws Exception
     *             기록 중 예외 발생 시
     */
    public final void append(T message) throws Exception {
        synchronized (lock) {
            try {
                StorageBuffer.TempFile current = this.flag ? this.tmpFile1 : this.tmpFile2;
                current.append(message);
            } catch (Throwable thw) {
                // Catch 로 한건의 append 가 오류가 나면 detail 한 에러 원인 파악을 위해 파일을 체크합니다.
                this.validateEntries();
                throw thw;
            }
            // 메세지가 append 되었으므로 대기 중인 쓰레드를 깨웁니다.
            lock.notifyAll();
        }
    }

    /**
     * 현재 기록 중인 파일을 교체하고, 기록되어 있던 내용을 listener 로 처리합니다.
     *
     * @throws Throwable
     *             내부 오류
     */
    public void execute(SimpleListener<T> listener) throws Throwable {
        StorageBuffer.TempFile work = null;
        synchronized (lock) {
            if (this.flag) {
                // An empty file is not swapped, so execute calls no listener when nothing was
                // appended.
                if (this.tmpFile1.getCount() > 0) {
                    (work = this.tmpFile1).finishWrite();
                    this.flag = false;
                    // openWrite throws unless the other file is back in the initialized state.
                    // That state is set only at the end of its flush, so execute cannot swap onto
                    // a file that an earlier execute is still draining.
                    this.tmpFile2.openWrite();
                }
            } else {
                if (this.tmpFile2.getCount() > 0) {
                    (work = this.tmpFile2).finishWrite();
                    this.flag = true;
                    this.tmpFile1.openWrite();
                }
            }
        }
        if (work != null) {
            // The listener runs outside the lock, so append keeps writing to the other file while
            // the swapped-out file is drained.
            work.flush(listener);
        }
    }

    /**
     * 내부 객체 close 처리
     */
    @Override
    protected void innerClose() {
        // Permanent files are kept, so a later StorageBuffer with the same name and base replays
        // their unread records in its constructor. Otherwise the files are deleted.
        if (this.permanent) {
            this.tmpFile1.close();
            this.tmpFile2.close();
        } else {
            this.tmpFile1.destroy();
            this.tmpFile2.destroy();
        }
    }

    /**
     * 에러 발생 등으로 버퍼 사용에 문제가 생겼을때 상태를 검사하여 최대한 사용가능 하도록 복구를 시도합니다.
     *
     * @throws Exception
     *             엔트리 체크 중 예외 발생
     */
    private final void validateEntries() throws Exception {

        if (this.root.exists()) {
            if (this.root.isFile()) {
                CommonLogGW.fatal(ResourceContext.getBundledMessage("logging.tmp.directory.is.already.file.instance", this.root.getAbsolutePath()));
                // When root is a file, the buffer files are not checked.
                return;
            }
        } else {
            if (!this.root.mkdir()) {
                CommonLogGW.fatal(ResourceContext.getBundledMessage("logging.tmp.directory.create.false", this.root.getAbsolutePath()));
                return;
            }
        }

        // 버퍼 파일 점검
        this.tmpFile1.check();
        this.tmpFile2.check();
    }

    /**
     * 파일에 대한 정보를 가진 클래스입니다. 이 클래스를 이용하여 tmp 파일에 대한 원자적 조작이 가능합니다.
     */
    final class TempFile {

        final File file;
        final StreamBlockBuffer buffer;
        /**
         * Stays -1 until the type byte is read from the file.
         */
        int state = -1;

        TempFile(String name) throws Exception {
            super();
            this.file = new File(StorageBuffer.this.root, name);
            this.buffer = new StreamBlockBuffer();
            this.buffer.openWriteMode(this.file);
            // 파일에 기록된 상태값을 읽어옵니다.
            this.state = this.buffer.getFileType();
        }

        final void close() {
            ObjectFinalizer.close(this.buffer);
        }

        final void check() throws Exception {
            this.buffer.healthCheck();
            this.state = this.buffer.getFileType();
        }

        final void destroy() {
            this.close();
            this.file.delete();
        }

        synchronized boolean isPacking() {
            return this.state == StorageBuffer.STATE_PACKING_FILE;
        }

        synchronized boolean isAppending() {
            return this.state == StorageBuffer.STATE_APPEDING_FILE;
        }

        final int getCount() {
            return this.buffer.getCount();
        }

        final synchronized void openWrite() throws Exception {
            if (this.state != StorageBuffer.STATE_INITAILIZED_FILE) {
                throw new RuntimeException(ResourceContext.getBundledMessage("cannot.change.write.mode"));
            }

            this.state = StorageBuffer.STATE_APPEDING_FILE;
            this.buffer.reset();
            this.buffer.setFileType(StorageBuffer.STATE_APPEDING_FILE);
        }

        final synchronized void finishWrite() throws IOException {
            this.buffer.setFileType(StorageBuffer.STATE_PACKING_FILE);
        }

        final synchronized void append(T entry) throws Exception {
            this.buffer.append(StorageBuffer.FLAG_UNREAD, entry);
        }

        final void flush(SimpleListener<T> listener) throws Exception {
            // The type is set to packing before reading, so if the process stops during iteration
            // the mark stays in the file for processSlack at the next start. The finally block
            // runs even when the listener throws, so records not yet delivered are dropped and the
            // file returns to the initialized state that openWrite requires.
            try {
                this.buffer.setFileType(StorageBuffer.STATE_PACKING_FILE);
                this.buffer.openReadMode(this.file);
                this.buffer.iterate(StorageBuffer.FLAG_UNREAD_ARRAY, listener, StorageBuffer.FLAG_READ);
            } finally {
                // 다 읽었으므로 파일을 비우고 모드를 초기 상태로 되돌립니다.
                this.buffer.reset();
                this.buffer.setFileType(StorageBuffer.STATE_INITAILIZED_FILE);
                this.state = StorageBuffer.STATE_INITAILIZED_FILE;
            }
        }
    }
}
