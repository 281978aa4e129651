package com.melrebex.broker.io;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.BitsUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 파일을 저장소로 사용하며 read point, write point를 따로 관리하는 stream입니다.
 */

public final class RandomAccessStream implements Closeable
{

	public static final int APPEND_MODE_INDEX = 0;
	public static final int READ_MODE_INDEX = 1;


	public static final RandomAccessStream getInstance() throws IOException
	{

		return new RandomAccessStream();
	}

	public static final RandomAccessStream getInstance(File file) throws IOException
	{

		return new RandomAccessStream(file);
	}


	final String stack;




	boolean close = false;

	/**
	 * The shown setters keep 0 <= readPoint <= writePoint. Bytes in [readPoint, writePoint) are
	 * unread, and the file may be longer than writePoint.
	 */
	private long readPoint = 0;
	private long writePoint = 0;

	protected final File storeFile;
	protected final boolean createTemporary;

	protected final InnerInputStream input = new InnerInputStream();
	protected final InnerOutputStream output = new InnerOutputStream();

	protected final TrafficMask mask = TrafficMask.getInstance();
	/**
	 * This file object is the monitor for every seek followed by read or write. Any sequence that
	 * moves the shared file pointer must hold it.
	 */
	protected final RandomAccessFile accessFile;

	private RandomAccessStream() throws IOException
	{

		this(null);
	}

	private RandomAccessStream(File file) throws IOException
	{


		stack = null;

		// 파일의 정규화경로를 적용함.
		// 정규화 실패시 throw 됨.
		if (file == null)
		{

			storeFile = IOUtil.getTempFile();
			createTemporary = true;
		} else
		{

			storeFile = file.getCanonicalFile();
			createTemporary = false;
		}

		// Mode "rws" makes each write reach the storage device, content and metadata, before
		// returning.
		accessFile = new RandomAccessFile(storeFile, "rws");

	}



	long defaultSize = -1;

	public final void setDefaultSize(long size)
	{
		defaultSize = size;
	}

	/**
	 * Callers can lock on this object to make several calls atomic with respect to the stream's
	 * own file access.
	 */
	public final Object getModifyLock()
	{
		return accessFile;
	}

	/**
	 * Acts as a last resort for an instance that was never closed: it logs the unclosed instance,
	 * then closes it.
	 */
	@Override
	protected void finalize()
	{


		if (close)
		{

			// 이미 close시켰음...
			// 문제 없음...
			return;
		} else
		{

			// NOTE : 최종 부분에서 close를 시키지 않은 부분임.
			// 로그를 남기도록함.

			CommonLogGW.fatal(ResourceContext.getBundledMessage("unclose.stream.detected", stack));
			// 수행
			close();
		}

	}

	@Override
	public void close()
	{

		// A second close does nothing, so close may be called from both user code and the
		// finalizer.
		if (close)
		{

			return;
		}

		close = true;

		// Cleared before reset() so that reset does not resize the file to defaultSize just before
		// the file is closed.
		defaultSize = -1;
		reset();
		// 수행 후 파일 삭제
		ObjectFinalizer.close(mask);
		ObjectFinalizer.close(accessFile);


		if (createTemporary)
		{

			// Only a file created here is deleted. A file supplied by the caller keeps its
			// contents.
			storeFile.delete();
		}




	}




	/**
	 * 기존 append position보다 추출할 데이터의 last position이 높으면 추출이 되지 않도록 함.
	 *
	 *
	 * @param position
	 * @param b
	 * @param off
	 * @param len
	 * @return
	 * @throws IOException
	 * 	입출력 오류가 발생한 경우 또는 스트림이 close인 경우
	 */
	public final int sampling(long position, byte[] b, int off, int len) throws IOException
	{

		// 샘플링 실패가 기본값 ...
		// 샘플링 실패 후 데이터를 write하는 동작이 없다면, 데이터에 손상은 가지 않을 것임.



		// NOTE : read 모드에서 사용되면 안되는 상황임.
		if (mask.isInRead())
		{

			ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for append mode sampling", mask.toString()));
			return -1;
		}

		final int result;

		// Sampling returns -1 in read mode or when position + len passes writePoint. With
		// writePoint 100 and position 90, len 10 is allowed and len 11 is refused. Otherwise it
		// returns what RandomAccessFile.read returns, which can be fewer than len bytes.
		synchronized (accessFile)
		{

			// NOTE : 기존 위치 fetch
			final long currentPosition = accessFile.getFilePointer();


			// 기존 데이터가 덮어씌워 지는 현상에 대한 방어.

			if ((writePoint < position + len))
			{

				ExceptionGW.filterMessage(1048575, //
						ResourceContext.getBundledMessage("invalid.states.for.append.mode.sampling" //
								, mask.toString() //
								, String.valueOf(writePoint) //
								, String.valueOf(position) //
								, String.valueOf(len) //
						));
				return -1;
			}



			// NOTE : sampling을 위해 이동
			


			try
			{

				accessFile.seek(position);

				// NOTE : buffer read
				result = accessFile.read(b, off, len);
			} finally
			{

				// 복구
				accessFile.seek(currentPosition);
			}
		} // end synchronized


		return result;
	}

	/**
	 * @param position
	 * @param buffer
	 * @throws IOException
	 * 	입출력 오류
	 */
	public final void writeRandomPosition(long position, byte[] buffer) throws IOException
	{

		if (buffer == null)
		{

			return;
		}

		writeRandomPosition(position, buffer, 0, buffer.length);
	}

	/**
	 * Only overwrites bytes already appended. position + size must not pass writePoint, and
	 * writePoint never moves here.
	 */
	public final void writeRandomPosition(long position, byte[] b, int offset, int size) throws IOException
	{

		synchronized (accessFile)
		{


			// 덮어씌우길 원하는 데이터가 추가된 파일의 크기 초과시 ...
			// write 시도 수행하지 않음.
			if ((position + size) > writePoint)
			{

				/*
				파일의 기존 capacity를 초과하는 위치로 데이터를 추가하려는 경우입니다.
				파일에 position이 기록되었다면,
				position을 파라미터에 사용하는것 보다, 데이터의 맨 마지막 유효위치를 사용 하는것을 추천합니다.
				마지막 position : {0}
				*/
				// checked exception을 따로 만들수 있지만, dead-log 및 debug log를 위해서
				// 이쪽에서는 IOException을 간주시키도록 함.
				throw new IOException(ResourceContext.getBundledMessage("random.write.size.exceed", String.valueOf(position), String.valueOf(size), String.valueOf(writePoint)));
			}

			final long currentPosition = accessFile.getFilePointer();



			try
			{

				accessFile.seek(position);
				accessFile.write(b, offset, size);
			} finally
			{

				accessFile.seek(currentPosition);
			}

		}
	}

	public final void writeRandomPosition(long position, byte b) throws IOException
	{

		// RandomAccessFile.write(int) writes only the low 8 bits, so the sign-extended byte is
		// written unchanged.
		writeRandomPosition(position, b & ~0);
	}

	public final void writeRandomPosition(long position, int b) throws IOException
	{

		synchronized (accessFile)
		{

			if ((position + 1) > writePoint)
			{

				throw new IOException(ResourceContext.getBundledMessage("random.write.size.exceed", String.valueOf(position), String.valueOf(1), String.valueOf(writePoint)));
			}

			final long currentPosition = accessFile.getFilePointer();


			try
			{

				accessFile.seek(position);
				accessFile.write(b);
			} finally
			{

				accessFile.seek(currentPosition);
			}

		}
	}

	/**
	 * <p>파일 시작 부분 4byte에 남은 데이터 크기(remain - 4)를 기록합니다.</p>
	 * <p>
	 * 해당 method 기능 수행 중 다른스레드 또는 outputStream이 입력되어 버리면
	 * 일관성 없는 데이터가 나옴
	 *
	 * @throws IOException
	 * 	파일 access error case
	 *
	 */
	public final void fixActualActiveSize() throws IOException
	{

		// NOTE : 기록 후 포인터를 원래 위치로 이동해야함.
		synchronized (accessFile)
		{

			// Writes remain minus 4 as an int at offset 0. With readPoint 0 and writePoint 104,
			// the value 100 is written. The first 4 bytes are counted in remain and then excluded
			// from the value.
			final int byteSize = getRemain() - 4;

			// 현재 접근 위치 fetch.
			final long currentPosition = accessFile.getFilePointer();

			byte[] value = null;

			try
			{

				value = ArrayContainer.getByteArray(2);
			
				BitsUtil.putInt(value, 0, byteSize);


				// NOTE : 파일 시작 부분 4byte에 기록합니다.
				accessFile.seek(0);
				accessFile.write(value, 0, 4);
			} finally
			{

				// NOTE : error가 있었던, 없었던.
				// 기존 file pointer 위치로 이동
				// 공용 buffer 반납
				ArrayContainer.recycleByteArray(value);
				accessFile.seek(currentPosition);
			}

		} // end of synchronized
	}


	public OutputStream getOutputStream() throws IOException
	{

		openWrite();
		return output;
	}

	public InputStream getInputStream() throws IOException
	{

		openRead();
		return input;
	}


	public final File getStoreFile()
	{
		return storeFile;
	}

	public final String getStoerFileDescription()
	{
		try
		{

			return storeFile.getCanonicalPath();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return storeFile.getAbsolutePath();
	}

	public synchronized void dump(File file) throws IOException
	{
		dump(file, 0, writePoint);
	}

	public synchronized void dump(File file, long start) throws IOException
	{
		dump(file, start, writePoint);
	}

	/**
	 * FileOutputStream creates or truncates the target file. The range is then copied as in the
	 * stream overload.
	 */
	public synchronized void dump(File file, long start, long end) throws IOException
	{

		// 전체 체크를 위해
		OutputStream stream = null;

		try
		{


			dump(stream = new FileOutputStream(file), start, end);
			stream.flush();
		} finally
		{
			ObjectFinalizer.close(stream);
		}
	}

	public synchronized void dump(OutputStream outputStream) throws IOException
	{
		dump(outputStream, 0, writePoint);
	}

	public synchronized void dump(OutputStream outputStream, long start, long end) throws IOException
	{

		// start, end에 대해 data validation이 필요.
		if (start < 0 || end < 0)
		{
			// NOTE : 음수가 지정된 경우

			ExceptionGW.filterMessage(1048575 //
					, ResourceContext.getBundledMessage("dump.start.point.and.end.point.must.be.positive.value" //
							, String.valueOf(start) //
							, String.valueOf(end) //
					) //
			);
			return;
		}

		if (start > end)
		{

			// start point가 end point보다 커서는 안됨.

			ExceptionGW.filterMessage(1048575 //
					, ResourceContext.getBundledMessage("dump.start.point.larger.then.end.point" //
							, String.valueOf(start) //
							, String.valueOf(end) //
					) //
			);
			return;
		}


		synchronized (accessFile)
		{

			// end is clipped to writePoint. With writePoint 50, start 10 and end 80, 40 bytes are
			// copied. An empty or out-of-range span copies nothing.
			long readRemain = Math.min(writePoint, end) - start;

			if (readRemain <= 0)
			{

				return;
			}

			byte[] buffer = null;


			// 기존 위치 reading
			long originPosition = accessFile.getFilePointer();


			try
			{

				accessFile.seek(start);
				buffer = ArrayContainer.getStreamCopyBuffer();
				int oneTrip = buffer.length;


				int size;

				// !end까지 read
				while (readRemain > 0)
				{

					// block end까지 읽었을 경우
					if ((size = accessFile.read(buffer, 0, BitsUtil.getInteger(Math.min(oneTrip, readRemain)))) < 0)
					{
						return;
					}



					outputStream.write(buffer, 0, size);

					readRemain -= size;
				}

			} finally
			{
				ArrayContainer.recycleByteArray(buffer);
				accessFile.seek(originPosition);
			}
		}
	}

	/**
	 * Appends the whole file at writePoint through the shared output stream. Closing that stream
	 * ends write mode, so a reader can open afterwards.
	 */
	public final void load(File file) throws Exception
	{

		// 파일의 내용을, inner stream에 해석 시켜주는 코드.
		// 파일 이름을 전달하고 내부 데이터를 write로 처리 수행

		InputStream inputStream = null;
		OutputStream outputStream = null;

		// 중간에 error 발생시 ....
		try
		{


			inputStream = new FileInputStream(file);
			outputStream = getOutputStream();

			IOUtil.copyStream(inputStream, outputStream);
			// NOTE : stream close 작업을 별도로 처리해야함.

		} finally
		{
			ObjectFinalizer.close(inputStream);
			ObjectFinalizer.close(outputStream);
		}
	}

	public void reset()
	{

		// data reset은
		// file 자체를 삭제하지 않고 read, write의 위치만 0으로 초기화 하는 방식.
		ObjectFinalizer.close(input);
		ObjectFinalizer.close(output);



		mask.initialize();

		synchronized (accessFile)
		{

			// The read point is zeroed first. setCurrentWritePoint refuses a value below
			// readPoint, so zeroing writePoint first would be ignored whenever readPoint > 0.
			setCurrentReadPoint(0);
			setCurrentWritePoint(0);



			// NOTE : 기본 file size가 설정된 경우, 파일 크기를 다시 fix.
			// file 크기가 조정됨에 유의해야함.
			if (defaultSize > 0)
			{

				// back of size correct
				try
				{

					// setLength truncates or extends the file to defaultSize. A failure is only
					// logged, and the points stay at 0.
					accessFile.setLength(defaultSize);
				} catch (Throwable thw)
				{

					CommonLogGW.error("access.file.size.fix.error", thw);
				}
			}

		}// end synchronized
	}

	/**
	 * Returns the logical size, writePoint, not the length of the file.
	 */
	public synchronized long getSize()
	{
		return writePoint;
	}

	public final long getCurrentReadPoint()
	{
		return readPoint;
	}

	public synchronized void setCurrentReadPoint(long newReadPoint)
	{

		if (newReadPoint > writePoint)
		{

			ExceptionGW.filterMessage(1048575 //
					, ResourceContext.getBundledMessage("new.read.point.cannot.bigger.than.write.point" //
							, String.valueOf(writePoint) //
							, String.valueOf(readPoint) //
							, String.valueOf(newReadPoint) //
					) //
			);
			return;
		}

		readPoint = newReadPoint;
	}

	public final long getCurrentWritePoint()
	{
		return writePoint;
	}

	public final void setCurrentWritePoint(long newWritePoint)
	{
		if (newWritePoint < readPoint)
		{

			ExceptionGW.filterMessage(1048575 //
					, ResourceContext.getBundledMessage("new.write.point.cannot.smaller.than.read.point" //
							, String.valueOf(writePoint) //
							, String.valueOf(readPoint) //
							, String.valueOf(newWritePoint) //
					) //
			);
			return;
		}

		writePoint = newWritePoint;
	}

	/**
	 * OutputStream이 open 상태일때는 사용이 불가함.
	 *
	 * @throws IOException
	 * 	입출력 오류
	 */
	public final void crop() throws IOException
	{

		// 데이터 추출 상태인지 확인해야함.
		if (readPoint == 0)
		{

			// NOTE : 이동 데이터가 없는 경우 ...
			// 이동을 요청한 상황
			return;
		}



		// Compacts the file: unread bytes [readPoint, writePoint) move to offset 0. With readPoint
		// 30 and writePoint 100, 70 bytes end up in 0..70, and then readPoint is 0 and writePoint
		// is 70.
		synchronized (accessFile)
		{

			// 위치, 사이즈 이동 최적화를 위해, remain용 변수 추가.
			long remain = writePoint - readPoint;

			// 남은 데이터가 없으면 reset만 수행함.
			if (remain == 0)
			{

				reset();
				return;
			}


			// NOTE : reset 작업 수행
			writePoint = 0;

			byte[] buf = null;

			try
			{

				buf = ArrayContainer.getByteArray(12);


				int oneTrip = buf.length;
				int size;

				while (remain > 0)
				{

					// NOTE ; read position부터 buffer 길이만큼 데이터 읽음
					accessFile.seek(readPoint);
					size = accessFile.read(buf, 0, Math.min(oneTrip, (int) remain));

					if (size < 0)
					{
						// 부분을 들어왔다는것은, 데이터가 이상한 상황임 ...
						// 이럴때는 crop을 수행 시키지 않음.
						ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("stream crash crop fail"));
						return;
					}

					readPoint = accessFile.getFilePointer();


					// NOTE : write position에 write
					accessFile.seek(writePoint);
					accessFile.write(buf, 0, size);

					writePoint = accessFile.getFilePointer();

					remain -= size;
				}

				readPoint = 0;


				// 데이터 파일의 유효영역의 실제 크기로 파일 크기를 fix 시킵니다.
				accessFile.setLength(writePoint);


				mask.initialize();
			} finally
			{

				ArrayContainer.recycleByteArray(buf);
			}

		} // end of synchronized
	}


	public final void writeToFile(byte[] b, int off, int len) throws IOException
	{

		if (mask.isInRead())
		{

			ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for append mode flush", mask.toString()));
			return;
		}

		if (!mask.isInWrite())
		{

			ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for appending", mask.toString()));
			return;
		}

		// This is the OutputStream bounds contract. off + len < 0 catches int overflow of the sum.
		if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
		{

			throw new IndexOutOfBoundsException();
		}



		if (len == 0)
		{

			// 기록할 데이터 없음 ...
			return;
		}

		synchronized (accessFile)
		{

			// NOTE ; buffer의 내용을 write position부터 쓰기 시작

			accessFile.seek(writePoint);
			accessFile.write(b, off, len);


			// Each append advances writePoint to the file pointer left after the write.
			setCurrentWritePoint(accessFile.getFilePointer());
		}
	}

	public final void writeToFile(int b) throws IOException
	{

		// Only write mode is checked here, unlike the array overload, which also refuses read
		// mode.
		if (mask.isInWrite())
		{

			synchronized (accessFile)
			{

				accessFile.seek(writePoint);
				accessFile.write(b);
				setCurrentWritePoint(accessFile.getFilePointer());
			}
		} else
		{

			ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for append mode flush", mask.toString()));
			return;
		}
	}


	/**
	 * Reads one byte at an absolute position without opening a stream and without checking
	 * writePoint. It returns -1 past the end of the file.
	 */
	public final int readRandomPosition(long position) throws IOException
	{

		// 지정 offset에 대해 stream을 open 시키지 않아도 random 추출이 가능토록 함.

		final int result;


		long origin = -1;

		try
		{

			synchronized (accessFile)
			{


				origin = accessFile.getFilePointer();

				if (position != origin)
				{

					accessFile.seek(position);
				}

				result = accessFile.read();
			}

			return result;

		} finally
		{

			// origin stays -1 only if getFilePointer failed, in which case there is no position to
			// restore.
			if (origin >= 0)
			{

				synchronized (accessFile)
				{

					accessFile.seek(origin);
				}
			}
		}

	}

	// for inner device wrapper
	public final synchronized int readFromFile() throws IOException
	{

		int result = -1;

		// Reads from readPoint and advances it by what was read. At end of file, read returns -1
		// and readPoint is unchanged.
		synchronized (accessFile)
		{

			accessFile.seek(readPoint);
			result = accessFile.read();
			setCurrentReadPoint(accessFile.getFilePointer());
		}
		return result;
	}

	public final synchronized int readFromFile(byte[] b, int off, int len) throws IOException
	{

		int result = -1;

		synchronized (accessFile)
		{

			accessFile.seek(readPoint);
			result = accessFile.read(b, off, len);
			setCurrentReadPoint(accessFile.getFilePointer());
		}



		return result;
	}

	public long remain()
	{

		return writePoint - readPoint;

	}

	/**
	 * ~0L leaves the value as is. The cast keeps the low 32 bits, so a remain above
	 * Integer.MAX_VALUE wraps.
	 */
	public int getRemain()
	{

		return (int) (remain() & ~0L);
	}

	public synchronized void openWrite() throws IOException
	{

		// Write mode opens only when no read or write is in progress, and the refusal leaves the
		// mask unchanged.
		if (mask.isInTransaction())
		{

			ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for write mode open", mask.toString()));
			return;
		}


		// NOTE : Write open을 시도.
		mask.startWrite();

		// NOTE : write point 위치로 이동
		if (storeFile != null)
		{

			synchronized (accessFile)
			{

				accessFile.seek(writePoint);
			}
		}
	}

	public synchronized void closeWrite() throws IOException
	{
		mask.endWrite();
	}

	/**
	 * A single shared instance. close ends write mode but leaves the file open, so the stream can
	 * be handed out again.
	 */
	protected class InnerOutputStream extends OutputStream
	{

		@Override
		public void close() throws IOException
		{

			// 쓰기 작업 완료 처리 수행
			closeWrite();
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException
		{

			writeToFile(b, off, len);
		}

		@Override
		public synchronized void write(int b) throws IOException
		{

			writeToFile(b);
		}

		public synchronized void write(byte b) throws IOException
		{
			write(b & ~0);
		}
	}

	public synchronized void openRead()
	{

		if (mask.isInTransaction())
		{

			ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for read mode open", mask.toString()));
			return;
		}

		mask.startRead();
	}

	public synchronized void closeRead()
	{
		mask.endRead();
	}

	/**
	 * A single shared instance. close ends read mode only. available applies the same 32-bit
	 * truncation as getRemain.
	 */
	protected class InnerInputStream extends InputStream
	{

		InnerInputStream()
		{
		}

		@Override
		public void close() throws IOException
		{

			// NOTE : 읽기 작업 완료 처리 수행
			closeRead();
		}

		@Override
		public int read() throws IOException
		{

			return readFromFile();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{

			return readFromFile(b, off, len);
		}

		@Override
		public int available() throws IOException
		{

			return (int) (remain() & ~0L);
		}

		long markPoint = -1;

		/**
		 * readlimit is ignored: the mark stays valid however far reading goes, until the stream is
		 * reset or cropped.
		 */
		@Override
		public synchronized void mark(int readlimit)
		{

			// reset을 위한 부분.
			markPoint = readPoint;
		}

		@Override
		public boolean markSupported()
		{

			return true;
		}

		@Override
		public synchronized void reset() throws IOException
		{

			// read전체를 초기화 시키는게 아니라, 현재 기록된 mark 시점만큼만 복구 시키도록함.

			setCurrentReadPoint(markPoint);
		}

		@Override
		public long skip(long len) throws IOException
		{

			long origin = readPoint;

			// Skipping stops at writePoint, and the return value is the distance actually moved.
			setCurrentReadPoint(Math.min(readPoint + len, writePoint));

			// NOTE : 실제 이동된 위치를 return.
			return readPoint - origin;
		}
	}
}
