package com.melrebex.broker.util;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.RandomAccessStream;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.DebugStack;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 스트림으로부터 블록 기반으로 데이터를 받고 쓰기 위해 사용하는 클래스입니다. 클래스는 쓰기모드와 읽기 모드를
 * 가지고있습니다.
 */
@SuppressWarnings({"unchecked", "MethodMayBeStatic"})
public final class StreamBlockBuffer<T extends StreamSerializable> extends CloseAdapter {

    // File layout: byte 0 holds the file type. Records start at byte 1 as entry type, encoded size
    // and payload, and a FLAG_TERMINATED byte follows the last record. read stops at
    // FLAG_TERMINATED and treats FLAG_EOF as a cut-short file, so neither value may be used as an
    // entry type.
    public static final int FLAG_EOF = -1;
    public static final int FLAG_TERMINATED = 'T';
    public static final int[] BLANK_TYPES = new int[]{};

    public static final int MODE_CREATE = 1;
    public static final int MODE_WRITE = 2;
    public static final int MODE_READ = 3;

    /** 데이터 입출력을 위한 스트림 */
    final BufferedRandomAccessStream bufferStream;

    /** 읽기용 스트림 */
    private InputStream in = null;

    /** 쓰기용 스트림 */
    private OutputStream out = null;

    /** 현재 대상 파일 */
    RandomAccessStream accessFile = null;

    /** 작업 수행 횟수 */
    private int count = 0;

    /** 클래스 모드 */
    private int mode = StreamBlockBuffer.MODE_CREATE;

    public StreamBlockBuffer() {
        super(true);

        // 버퍼 스트림 생성
        this.bufferStream = BufferedRandomAccessStream.getInstance(14);
        this.mode = StreamBlockBuffer.MODE_CREATE;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * 현재 작업 파일을 가져옵니다.
     *
     * @return 현재 작업중인 파일
     */
    public final File getCurrentStorage() {
        return this.accessFile == null ? null : this.accessFile.getStoreFile();
    }

    /**
     * 쓰기 모드로 오픈합니다.
     *
     * @param file
     *            대상 파일
     * @throws Exception
     *             파일 오픈중 예외 발생
     */
    public final void openWriteMode(File file) throws Exception {
        this.mode = StreamBlockBuffer.MODE_CREATE;
        // openReadMode sets mode to READ, which the scan's read requires; mode becomes WRITE only
        // after the scan.
        this.openReadMode(file);

        // 스캔 후 커서, 카운트는 리셋.
        this.count = 0;
        this.scanWrite();

        // output stream 을 가져옵니다.
        this.out = this.accessFile.getOutputStream();

        // 변경
        this.mode = StreamBlockBuffer.MODE_WRITE;
    }

    /**
     * 쓰기 모드로 스트림을 변경하기 이전에 사용할 스캔 메소드입니다. 스트림 내부의 엔터리 포인트를 검색하고 문제가 있는 엔터리가 존재할 경우 백업합니다.
     */
    private final void scanWrite() {
        try {
            // BLANK_TYPES is empty rather than null, so read skips and counts every record. After
            // the scan, count is the number of records already in the file and the read point sits
            // on the terminator. The write point goes one past it, which the currentWritePosition
            // - 1 in append relies on.
            this.read(StreamBlockBuffer.BLANK_TYPES, -1);
            this.accessFile.setCurrentWritePoint(this.accessFile.getCurrentReadPoint() + 1);
        } catch (Throwable thw) {
            // 해당 파일은 무결성이 깨진 파일이므로 최대한 빠르게 백업하고 초기화 합니다.
            File sourceFile = this.accessFile.getStoreFile();
            // The damaged file is set aside under its own name followed by a dot and the current
            // time in milliseconds, and a fresh file is created under the original name.
            File errorFile = new File(sourceFile.getAbsolutePath().concat(".").concat(String.valueOf(System.currentTimeMillis())));
            sourceFile.renameTo(errorFile);

            // 파일을 다시 생성하고 초기화 합니다.
            try {
                this.accessFile = StreamBlockBuffer.createInitailFile(sourceFile);
                StreamBlockBuffer.initializeStream(this.accessFile);
            } catch (Throwable e) {
                ExceptionGW.filterThrowable(131071,
                        ResourceContext.getBundledMessage("error.file.re.initail.fail", sourceFile.getAbsolutePath()), e);
                return;
            }
            CommonLogGW.error(ResourceContext.getBundledMessage("iterate.buffer.error.so.initialize.buffer",
                    this.accessFile.toString()), thw);
        } finally {
            ObjectFinalizer.close(this.in);
        }
    }

    /**
     * 읽기 모드로 스트림을 변경합니다.
     *
     * @param file
     *            읽을 파일
     * @throws Exception
     *             파일 오픈중 예외 발생
     */
    public final void openReadMode(File file) throws Exception {
        this.mode = StreamBlockBuffer.MODE_CREATE;
        ObjectFinalizer.close(this.accessFile);
        // 원자적으로 초기화를 수행합니다.
        this.accessFile = StreamBlockBuffer.createInitailFile(file);

        this.accessFile.setCurrentWritePoint(Long.MAX_VALUE);
        // Reading starts at 1 because byte 0 is the file type.
        this.accessFile.setCurrentReadPoint(1L);
        this.in = this.accessFile.getInputStream();

        // 변경
        this.mode = StreamBlockBuffer.MODE_READ;
    }

    /**
     * 헬스 체크를 수행후 파일 오픈 작업을 수행합니다.
     *
     * @return 헬스 체크에 대한 결과값
     */
    public final synchronized boolean healthCheck() {
        try {
            // 파일 헬스 체크를 수행합니다.
            int value = this.accessFile.readRandomPosition(0L);
            if (value < 0) {
                return false;
            }
            // Writing the type byte back unchanged shows the file can be written as well as read.
            // A negative read means no type byte could be read.
            this.accessFile.writeRandomPosition(0L, value);
            return true;
        } catch (Throwable e) {
            File file = this.accessFile.getStoreFile();
            // 초기화 중 예외가 발생 하면 파일 무결성이 깨진 상태이므로 초기화를 수행합니다.
            ObjectFinalizer.close(this.accessFile);
            try {
                // 원자적으로 파일을 초기화 합니다.
                this.accessFile = StreamBlockBuffer.createInitailFile(file);
                // Reinitializing discards every record and sets the type byte to 0. The stream for
                // the current mode is then reopened.
                StreamBlockBuffer.initializeStream(this.accessFile);
                if (this.mode == StreamBlockBuffer.MODE_READ) {
                    this.accessFile.setCurrentWritePoint(Long.MAX_VALUE);
                    this.in = this.accessFile.getInputStream();
                } else if (this.mode == StreamBlockBuffer.MODE_WRITE) {
                    this.out = this.accessFile.getOutputStream();
                }
                // 조치후 헬스 체크를 수행합니다.
                int value = this.accessFile.readRandomPosition(0);
                if (value < 0) {
                    return false;
                }
                this.accessFile.writeRandomPosition(0, value);
                return true;
            } catch (Throwable ignore) {
                return false;
            }
        }
    }

    /**
     * 처리 상태를 초기화 하고 Empty FileType 파라메터 값을 초기값으로 세팅합니다.
     *
     * @throws Exception
     *             상태 초기화 중 에러가 발생할 경우
     */
    public final void reset() throws Exception {
        // Leaves the file as type 0 followed by a terminator, in write mode with count 0; callers
        // set the type afterwards.
        StreamBlockBuffer.initializeStream(this.accessFile);
        this.out = this.accessFile.getOutputStream();
        this.mode = StreamBlockBuffer.MODE_WRITE;
        this.count = 0;
    }

    /**
     * 버퍼에 대한 동작 수행 카운트를 얻습니다.
     *
     * @return 갯수
     */
    public final int getCount() {
        return this.count;
    }

    /**
     * 파일 자체의 Type 을 얻습니다.
     *
     * @return 파일 Type
     * @throws IOException
     *             파일 접근 중 예외가 발생할 경우
     */
    public final int getFileType() throws IOException {
        return this.accessFile.readRandomPosition(0);
    }

    /**
     * 파일 자체의 Type 을 설정합니다.
     *
     * @param type
     *            파일 Type
     * @throws IOException
     *             파일 접근 중 예외가 발생할 경우
     */
    public final void setFileType(int type) throws IOException {
        // Negative values are refused because healthCheck treats a negative read as failure.
        if (type < 0) {
            throw new RuntimeException("type must positive value");
        }
        this.accessFile.writeRandomPosition(0L, type);
    }

    /**
     * 쓰기 모드로 오픈이 되었을 때 메세지를 추가합니다.
     *
     * @param entryType
     *            엔터리 유형
     * @param entry
     *            추가할 메세지
     * @throws Exception
     *             파일 append 중 예외 발생
     */
    @SuppressWarnings("MethodWithMultipleLoops")
    public final synchronized void append(int entryType, T entry) throws Exception {

        // 함수를 사용할 수 있는 상태가 아니면 빨리 사용을 종료시키고 클라이언트에 알립니다.
        if (this.mode != StreamBlockBuffer.MODE_WRITE) {
            // Outside write mode nothing is written and count is unchanged.
            ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("current.is.not.in.write.mode", String.valueOf(this.mode)));
            return;
        }

        long currentWritePosition = -1;
        OutputStream tmpOut = null;
        InputStream tmpIn = null;
        // currentWritePosition - 1 is the previous terminator. The new size, payload and
        // terminator are written after it, and only then is that terminator overwritten with
        // entryType, which makes the record visible to read. In a fresh file the terminator is at
        // 1 and the size starts at 2, and byte 1 becomes the type last.
        try {
            // 작업 시작전에 롤백을 위해 인덱스를 백업합니다.
            currentWritePosition = this.accessFile.getCurrentWritePoint();

            // The entry is encoded into bufferStream first because the size prefix must come
            // before the payload and is known only after encoding.
            this.bufferStream.reset();

            // 버퍼 스트림에 작성
            tmpOut = this.bufferStream.getOutputStream();
            // 작성한 데이터를 flush 하고 close() 합니다.
            StreamSerializer.getSerializer().encode(tmpOut, entry);
            tmpOut.close();
            tmpOut = null;

            // 데이터 크기 쓰기
            int contentSize = this.bufferStream.getRemain();
            SerializeCodecs.encodeInteger(contentSize, this.out);

            // 데이터 복사
            tmpIn = this.bufferStream.getInputStream();
            IOUtil.copyStreamFixedLength(tmpIn, this.out, contentSize);
            tmpIn.close();
            tmpIn = null;

            // 스트림 딜리미터 작성
            this.out.write(StreamBlockBuffer.FLAG_TERMINATED);

            // Entry Type 을 작업 시작전에 백업한 인덱스 -1 위치 파일에 기록합니다.
            // 데이터 기록이 모두 끝난 뒤에 타입을 기록하므로 중간에 실패해도 이전 종료 표시가 그대로 남습니다.
            this.accessFile.writeRandomPosition(currentWritePosition - 1, entryType);
            // count is the number of records in the file since the last reset or openWriteMode.
            this.count++;
        }
        // 작업 중 예외가 발생.
        catch (Throwable thw) {
            // 쓰기 위치를 작업 시작 전으로 되돌립니다.
            this.accessFile.setCurrentWritePoint(currentWritePosition);
            // The old terminator was never overwritten, so bytes already written past it cannot be
            // reached, and the next append writes over them from the restored point.
            ExceptionGW.filterThrowable(131071,
                    ResourceContext.getBundledMessage("buffer.append.error", String.valueOf(entry)), thw);
        } finally {
            // 예외가 발생했을 상황에 스트림이 닫혀지도록 처리하여 리소스 릭을 막습니다.
            ObjectFinalizer.close(tmpOut);
            ObjectFinalizer.close(tmpIn);
        }
    }

    /**
     * 읽기 모드에서 다음 메세지를 얻습니다.
     *
     * @param types
     *            처리 대상 엔터리 형식들
     * @param readMarker
     *            처리했음을 마킹 하기 위한 엔터리 유형
     * @return 읽은 메세지
     * @throws EOFException
     *             데이터 중 중간에 EOF 가 있을 경우
     */
    @SuppressWarnings("MethodWithMultipleLoops")
    public synchronized T read(int[] types, int readMarker) throws EOFException {
        OutputStream tmpOut = null;
        InputStream tmpIn = null;

        // 함수를 사용할 수 있는 상태가 아니면 빨리 사용을 종료시키고 클라이언트에 알립니다.
        if (this.mode != StreamBlockBuffer.MODE_READ) {
            ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("current.is.not.in.read.mode", String.valueOf(this.mode)));
            return null;
        }

        // Serializer 객체를 캐시합니다.
        StreamSerializer serializer = StreamSerializer.getSerializer();

        // 첫번째 데이터의 파일 오프셋은 1부터 시작(인덱스 0은 파일의 상태 데이터입니다)
        long currentPoint = this.accessFile.getCurrentReadPoint();

        int status, size;
        T value;
        try {
            // 모든 데이터는 { 엔터리타입, 데이터길이, 실제데이터 }로 표현합니다.
            while ((status = this.in.read()) != StreamBlockBuffer.FLAG_EOF) {
                if (status == StreamBlockBuffer.FLAG_TERMINATED) {
                    // The read point moves back onto the terminator, so repeated calls keep
                    // returning null and scanWrite can place the write point right after it.
                    this.accessFile.setCurrentReadPoint(this.accessFile.getCurrentReadPoint() - 1);
                    return null;
                }

                size = SerializeCodecs.decodeInteger(this.in);
                // 처리 대상 데이터가 아니면 다음으로 전이합니다.
                if (types != null && ArrayUtilities.findArrayIndex(types, status) < 0) {
                    // A null types accepts every record, while an empty array skips every record.
                    // Skipped records still raise count.
                    this.accessFile.setCurrentReadPoint(this.accessFile.getCurrentReadPoint() + size);
                    this.count++;
                    // 다음 데이터를 스캔합니다.
                    continue;
                }

                // 스트림을 읽어서 내부 버퍼에 카피하고 다시 StreamSerializble 로 역직렬화 합니다.
                try {
                    this.bufferStream.reset();
                    tmpOut = this.bufferStream.getOutputStream();
                    IOUtil.copyStreamFixedLength(this.in, tmpOut, size);
                    tmpOut.close();
                    tmpOut = null;

                    int tmpRemain = this.bufferStream.getRemain();
                    // A size mismatch is reported, but decoding still goes ahead.
                    if (size != tmpRemain) {
                        ExceptionGW.filterMessage(65536,
                                ResourceContext.getBundledMessage("different.read.size", String.valueOf(size), String.valueOf(tmpRemain)));
                    }

                    tmpIn = this.bufferStream.getInputStream();
                    value = (T) serializer.decode(tmpIn);
                    tmpIn.close();
                    tmpIn = null;
                }
                // 복사, 파싱 작업 중 에러 발생 시 파일 문제를 추정하고 읽기 위치를 되돌린 후 메세지를 노티합니다.
                catch (Throwable e) {
                    CommonLogGW.error(ResourceContext.getBundledMessage("stream.copy.error.think.end.of.log", this.accessFile.getStoreFile().getAbsolutePath()), e);
                    // The read point returns to the start of this record, so a later read tries it
                    // again. The null return ends iterate.
                    this.accessFile.setCurrentReadPoint(currentPoint);
                    return null;
                } finally {
                    // 예외가 발생했을 상황에 스트림이 닫혀지도록 처리하여 리소스 릭을 막습니다.
                    ObjectFinalizer.close(tmpOut);
                    ObjectFinalizer.close(tmpIn);
                }
                this.count++;
                return value;
            }

            // 파일이 완결이 되지않고 EOF 가 발생한 경우이므로 EOFException 을 throw 합니다.
            throw new EOFException(ResourceContext.getBundledMessage("reached.abnormal.eof", this.accessFile.getStoerFileDescription(), String.valueOf(currentPoint)));
        } catch (Throwable thw) {
            // Reaching the end of the stream before any terminator means the file was cut short.
            // That EOFException is caught here too, logged and passed to ExceptionGW before null
            // is returned.
            CommonLogGW.fatal(ResourceContext.getBundledMessage("read.entry.error", this.accessFile.getStoreFile().getAbsolutePath(), String.valueOf(currentPoint)), thw);
            ExceptionGW.filterThrowable(131071,
                    ResourceContext.getBundledMessage("read.next.error", this.accessFile.getStoreFile().getAbsolutePath(), String.valueOf(currentPoint)), thw);
            return null;
        }
    }

    /**
     * 버퍼 내부에 있는 내용을 브라우즈 합니다.
     *
     * @param types
     *            처리 대상 엔터리 유형들
     * @param listener
     *            실제 유형 처리 메소드
     * @return 처리 수행 건수
     * @throws EOFException
     *             Fatal EOF 발생 시
     */
    public final int browse(int[] types, StreamBlockBufferBrowser<T> listener) throws EOFException {
        return this.iterate(types, null, listener, -1);
    }

    /**
     * 버퍼 내부에 있는 내용을 이터레이트 합니다.
     *
     * @param types
     *            처리 대상 엔터리 유형들
     * @param readMarker
     *            처리했음을 마킹 하기 위한 엔터리 유형
     * @param listener
     *            실제 유형을 처리하는 메소드
     * @return 처리 수행 건수
     * @throws EOFException
     *             Fatal EOF 발생 시
     */
    public final int iterate(int[] types, SimpleListener<T> listener, int readMarker) throws EOFException {
        return this.iterate(types, listener, null, readMarker);
    }

    private final synchronized int iterate(int[] types, SimpleListener<T> listener, StreamBlockBufferBrowser<T> browser,
            int readMarker) throws EOFException {
        T elm;
        int cnt = 0;
        // 더 이상 읽을 메세지가 없을 때(null)까지 모든 메세지를 읽어들입니다.
        long currentPoint;
        while (true) {
            // Taken before read so that browser gets the offset where the record starts.
            currentPoint = this.accessFile.getCurrentReadPoint();
            // The loop ends on the first null, which covers the terminator, wrong mode and read
            // errors alike.
            if ((elm = this.read(types, readMarker)) == null) {
                break;
            }
            cnt++;
            // When both are given, listener takes precedence over browser.
            if (listener != null) {
                listener.talk(elm);
            } else if (browser != null) {
                browser.browse(elm, currentPoint);
            } else {
                CommonLogGW.fatal(ResourceContext.getBundledMessage("both.is.null", DebugStack.make("illegal state")));
            }
        }
        return cnt;
    }

    @Override
    protected void innerClose() {
        ObjectFinalizer.close(this.bufferStream);
        ObjectFinalizer.close(this.accessFile);
    }

    //~ Static Methods ============================================================================

    private static final RandomAccessStream createInitailFile(File file) throws Exception {
        // Files of 0 or 1 byte lack the type byte or the terminator and are initialized. Longer
        // files are kept as they are, records included.
        boolean exists = file.exists() && file.length() > 1;
        RandomAccessStream random = RandomAccessStream.getInstance(file);
        if (exists) {
            return random;
        }
        StreamBlockBuffer.initializeStream(random);
        return random;
    }

    private static final void initializeStream(RandomAccessStream random) throws Exception {
        // 기본적으로 끝에 이터레이션을 끝내기 위한 EOF 엔터리와 자체 상태를 기록하기 위해 2byte 공간을 사용합니다.(인덱스 0,1 데이터 전용)
        random.setDefaultSize(1024);

        // 현재 스트림을 리셋합니다.
        random.reset();

        // 출력 스트림을 제작하고 자체 저장 상태를 초기화 합니다.(Terminated 상태입니다.)
        OutputStream out = null;
        try {
            out = random.getOutputStream();
            // 첫번째 데이터는 현재 상태를 나타내는 데이터 타입 입니다.(0x00)
            out.write(0);
            // 두번째 데이터는 스트림의 끝(Terminated) 디렉터입니다. (84)
            out.write(StreamBlockBuffer.FLAG_TERMINATED);
        } finally {
            // 어떤 상태라도 스트림은 항상 닫혀야 합니다.
            ObjectFinalizer.close(out);
            // 포인터를 현재 0x00 상태 타입 디렉터의 다음 위치로 옮깁니다.(읽기 포인터 1, write 포인터 2) 이유는 항상 첫번째 데이터는 파일의 상태값이므로...
            random.setCurrentReadPoint(1);
            // Read point 1 is the terminator, so a read on a fresh file returns null. Write point
            // 2 is just past it.
            random.setCurrentWritePoint(2);
        }
    }
}
