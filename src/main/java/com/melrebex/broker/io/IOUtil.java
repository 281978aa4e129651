package com.melrebex.broker.io;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.IFile;
import com.melrebex.broker.util.UniqueKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;

/**
 * 파일 관련 Utility
 */
public final class IOUtil {
	/** temporary storage */
	private static File tempStorage = null;
	private static File tempBase    = null;

	/** default temporary file base path */
	private static final String JAVA_IO_TEMP_PATH = System.getProperty("java.io.tmpdir", ".");

	/**
	 * retrieve temporary path root
	 * @return temporary path root file
	 */
	public final static synchronized File getTempRoot ( ) {
		if (tempBase == null) initialize(JAVA_IO_TEMP_PATH);
		if (!tempBase.exists())
			makeDirectory(tempBase);
		return tempBase;
	}

	/**
	 * initialize
	 * @param path
	 */
	public final static synchronized void initialize ( String path ) {
		initialize(getPathValidateFile(null, path));
	}

	public final static synchronized void initialize ( File root ) {
		if (!root.exists()) {
			if (!root.mkdir()) {
				throw new RuntimeException( "path directory create fail:" + root.getAbsolutePath() );
			}
		}
		tempBase    = root;
		tempStorage = null;
		// temp path validate proc
		tempStorage = getTempStorage(true);
	}

	/**
	 * temporary storage file getter<br>
	 * @return File
	 */
	private static File getTempStorage ( boolean init ) {
		if (tempStorage == null || !tempStorage.exists()) {
			File target = new File(getTempRoot(), ".io_temp");
			// file validate proc
			if (!target.exists()) {
				if (!target.mkdir()) {
					throw new RuntimeException( "path directory create fail:" + target.getAbsolutePath() );
				}
			} else {
				if (init) {
					File[] oldfiles = target.listFiles();
					for (int i = 0; i < oldfiles.length; i++)
						delete(oldfiles[i]);
					return target;
				}
			}
			return target;
		}
		return tempStorage;
	}

	/**
	 * delete file
	 * @param file
	 */
	private static final void deleteFile ( File file ) { file.delete();	}

	/**
	 * 디렉토리 삭제<br>
	 * 디렉토리의 모든 내용을 삭제
	 * @param file
	 */
	private static final void deleteDirectory ( File file ) {
		File[] array = file.listFiles();
		for (int i = 0, length = array.length; i < length; i++) {
			delete(array[i]);
		}
		file.delete();
	}

	/**
	 * createTempFile
	 * 파일이름은 unique key.thread hash.tmp 형식으로 반환
	 * synchronized
	 * @return File
	 */
	@SuppressWarnings("static-access")
	public final static synchronized File getTempFile ( ) {
		StringBuffer buffer = null;
		String tempFileName = null;
		try {
			buffer = new StringBuffer();
			buffer.append(UniqueKey.getInstance().generate());
			buffer.append('.');
			buffer.append(String.valueOf(Thread.currentThread().hashCode()));
			buffer.append(".tmp");
			tempFileName = buffer.toString();
		} finally {
			buffer = null;
		}

		File sharedTempDirectory = getTempStorage(false);
		File value = new File(sharedTempDirectory, tempFileName);
		int  index = 0;
		while (true) {
			if (value.exists()) {
				value = new File(sharedTempDirectory, tempFileName.concat(String.valueOf(index++)));
			} else {
				try {
					value.createNewFile();
					break;
				} catch (Throwable thw) {
					throw new RuntimeException( "temp file create fail:" + value.getAbsolutePath(), thw );
				}
			}
		}
		return value;
	}

	/**
	 * delete file<br>
	 * file type이 파일/디렉토리인 경우만 삭제함
	 * 
	 * @param file
	 */
	public final static void delete ( File file ) {
		if (file.isFile()) {
			deleteFile(file);
		} else if(file.isDirectory()) {
			if (file.getName().equalsIgnoreCase(".") || file.getName().equalsIgnoreCase("..")) return;
			deleteDirectory(file);
		}
	}

	/**
	 * byte array를 이용하여 파일을 생성<br>
	 * @param file
	 * @param source
	 * @param length
	 * @param append
	 * @exception IOException
	 */
	public final static void arrayToFile ( File file, byte[] source, int length, boolean append )
			throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			out.write(source, 0, length);
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * target 파일을 stream으로 출력
	 * @param file
	 * @param out
	 * @exception IOException
	 */
	public final static void transferFileToStream ( File file, OutputStream out )
			throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			copyStream(in, out);
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	/**
	 * stream 내용을 지정된 file에 쓰고
	 * @param in
	 * @param file
	 * @exception IOException
	 */
	public final static void streamToFile ( InputStream in, File file, long length )
			throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			copyStreamFixedLength(in, out, length);
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * stream 내용을 지정된 file에 쓰고
	 * @param in
	 * @param file
	 * @exception IOException
	 */
	public final static void streamToFile ( Reader in, File file, long length )
			throws IOException {
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file), Constant.FILE_ENCODING);
			copyStream(in, out, length);
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * stream 내용을 byte array로 변환
	 * @param in
	 * @exception IOException
	 */
	public final static byte[] extractStream (InputStream in)
			throws IOException {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			copyStream(in, out);
			return out.toByteArray();
		} finally {
			ObjectFinalizer.close(out);
		}
	}
 

	/**
	 * fixed size stream copy
	 * @param in
	 * @param out
	 * @param length
	 * @throws IOException
	 */
	public final static void copyStreamFixedLength (InputStream in, OutputStream out, long length)
			throws IOException {
		if (length < 0) {
			copyStream(in, out);
			return;
		} else if (length == 0) {
			return;
		}

		byte[] buffer = null;
		try {
			buffer = ResourceContext.getStreamCopyBuffer();
			copyStreamFixedLength(in, out, length, buffer);
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * fixed size stream copy
	 * @param in
	 * @param out
	 * @param length
	 * @param buffer
	 * @throws IOException
	 */
	public final static void copyStreamFixedLength (InputStream in, OutputStream out, long length, byte[] buffer)
			throws IOException {
		// exception proc
		if (buffer == null) {
			throw new RuntimeException("buffer is null");
		} else if (length < 0) {
			throw new RuntimeException("copy length negative:" + String.valueOf(length));
		} else if (length == 0) {
			return;
		}

		int bufferLength = buffer.length;
		int size    = -1;
		int copy    = 0;
		long remain = length;
		while (remain > 0) {
			size = in.read(buffer, 0, (int)Math.min(bufferLength, remain));
			if (size < 0) break;
			out.write(buffer, 0, size);
			copy += size;
			remain -= size;
			if (remain == 0) break;
		}
		if (!(remain == 0)) {
			throw new IOException("copy not complete remain:" + String.valueOf(remain));
		}
		// size validate proc
		if (copy != length) throw new IOException( "copy length different[len:" + String.valueOf(length) + "/copy:" + String.valueOf(copy) );
	}

	/**
	 * stream read<br>
	 * stream내용을 buffer size만큼 읽어온다.
	 * @param in
	 * @param b
	 * @exception IOException
	 */
	public final static void readFully ( InputStream in, byte b[] )
			throws IOException {
		readFully(in, b, 0, b.length);
	}

	/**
	 * stream read<br>
	 * 지정된 begin index부터 끝까지 읽어온다.
	 * @param in
	 * @param b
	 * @exception IOException
	 */
	public final static int readFully ( InputStream in, byte b[], int off, int len )
			throws IOException {
		int n = 0;
		int count;
		do {
			count = in.read(b, off + n, len - n);
			if ( count < 0 ) {
				throw new EOFException( ResourceContext.getBundledMessage("read.fully.fail", String.valueOf(len), String.valueOf(n)) );
			}
			n += count;
		} while ( n < len );
		return n;
	}

	/**
	 * stream read<br>
	 * 지정된 begin index부터 끝까지 읽어온다.
	 * @param in
	 * @param b
	 * @exception IOException
	 */
	public final static int readFully ( RandomAccessFile in, byte b[], int off, int len )
			throws IOException {
		int n = 0;
		int count;
		do {
			count = in.read(b, off + n, len - n);
			if ( count < 0 ) {
				throw new EOFException( ResourceContext.getBundledMessage("read.fully.fail", String.valueOf(len), String.valueOf(n)) );
			}
			n += count;
		} while ( n < len );
		return n;
	}

	/**
	 * stream to stream
	 * @param in
	 * @param out
	 * @return long long
	 * @exception IOException
	 */
	public final static long copyStream ( InputStream in, OutputStream out )
			throws IOException {
		return copyStream(in, out, 3, 100L);
	}

	/**
	 * stream to stream
	 * chunk 모드 input stream copy
	 * 
	 * @param in
	 * @param out
	 * @param chunkedRetry
	 * @param chunkedDelay
	 * @return
	 * @throws IOException
	 */
	public final static long copyStream ( InputStream in, OutputStream out, int chunkedRetry, long chunkedDelay )
			throws IOException {
		byte[] b = null;
		try {
			b = ResourceContext.getStreamCopyBuffer();
			return copyStream(in, out, b, chunkedRetry, chunkedDelay, false);
		} finally {
			ResourceContext.recycleByteArray(b);
		}
	}

	/**
	 * stream to stream
	 * chunk 모드 input stream copy
	 * 
	 * @param in
	 * @param out
	 * @param chunkedRetry
	 * @param chunkedDelay
	 * @param flush
	 * @return
	 * @throws IOException
	 */
	public final static long copyStream ( InputStream in, OutputStream out, byte[] b, int chunkedRetry, long chunkedDelay, boolean flush )
			throws IOException {
		if (b == null) {
			throw new RuntimeException("buffer is null");
		}
		// process proc
		int copy  = 0;
		int size  = -1;
		int retry = chunkedRetry;
		do {
			size = in.read(b);
			if (size < 0) {
				if (copy == 0 && retry > 0) {
					Constant.delay(null, chunkedDelay);
					retry--;
				} else {
					break;
				}
			} else {
				retry = chunkedRetry;
				out.write(b, 0, size);
				if (flush) {
					out.flush();
				}
				copy += size;
			}
		} while (!(retry <= 0 && in.available() <= 0));
		return copy;
	}

	/**
	 * copy reader to writer
	 * @param in
	 * @param out
	 * @return long long
	 * @exception IOException
	 */
	public final static long copyStream (Reader in, Writer out)
			throws IOException {
		return copyStream(in, out, -1L);
	}

	/**
	 * copy reader to writer
	 * @param in
	 * @param out
	 * @return long long
	 * @exception IOException
	 */
	public final static long copyStream (Reader in, Writer out, long size)
			throws IOException {
		char[] b = null;

		try {
			b = ResourceContext.getReaderCopyBuffer();
			return copyStream(in, out, b, size);
		} finally {
			ResourceContext.recycleArray(b);
		}
	}

	/**
	 * copy reader to writer
	 * @param in
	 * @param out
	 * @return
	 * @throws IOException
	 */
	public final static long copyStream (Reader in, Writer out, char[] b)
			throws IOException {
		return copyStream(in, out, b, -1L);
	}

	/**
	 * copy reader to writer
	 * @param in
	 * @param out
	 * @return
	 * @throws IOException
	 */
	public final static long copyStream (Reader in, Writer out, char[] b, long length)
			throws IOException {
		// exception proc
		if (b == null) {
			throw new RuntimeException("buffer is null");
		}

		int bLength = b.length;
		int size      = 0;
		int copy      = 0;
		int remain    = length < 0 ? Integer.MAX_VALUE : (int)length;
		// process proc
		while (remain > 0 && (size = in.read(b, 0, Math.min(remain, bLength))) != -1) {
			out.write(b, 0, size);
			copy += size;
			remain -= size;
		}
		return copy;
	}

	/**
	 * 파일 내용을 문자열로 읽어온다.<br>
	 * 
	 * @param file
	 * @param encoding
	 * @return String
	 * @exception Exception
	 */
	public final static String readFile ( File file, String encoding ) {
		LocalFileValidator.validateFileStatus(file, 13);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readFullyString(in, encoding);
		} catch (FileNotFoundException e) {
			throw new RuntimeException( "file does not exist:" + file.getAbsolutePath() );
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	/**
	 * resource 읽어오기
	 * @param clazz
	 * @param resourceName
	 * @return
	 */
	public final static String readFullyResourceString ( Class clazz, String resourceName, String charset ) {
		try {
			return new String(readFullyResourceBin(clazz, resourceName), charset == null ? Constant.FILE_ENCODING : charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("error", e);
		}
	}

	/**
	 * resource 읽어오기
	 * @param clazz
	 * @param resourceName
	 * @return
	 */
	public final static byte[] readFullyResourceBin ( Class clazz, String resourceName ) {
		InputStream in = null;
		try {
			in = clazz.getResourceAsStream(resourceName);
			return in == null ? null : readFullyBin(in);
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	/**
	 * resource에서 라인 단위로 collection으로 만들어줌
	 * @param clazz
	 * @param resourceName
	 * @param charset
	 * @param collection
	 */
	public final static void splitResourceStringToCollection ( Class clazz, String resourceName, String charset, Collection<String> collection ) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(clazz.getResourceAsStream(resourceName), charset));
			while (reader.ready()) {
				String line = reader.readLine();
				if (line == null) {
					return;
				} else if (line.length() == 0) {
					continue;
				}
				collection.add(line);
			}
		} catch (Throwable thw) {
			thw.printStackTrace();
		} finally {
			ObjectFinalizer.close(reader);
		}
	}

	/**
	 * 입력 스트림 내용을 문자열로 반환
	 * @param in
	 * @return
	 */
	public final static String readFullyString (Reader in) {
		if (in == null) return Constant.BLANK_STRING;
		char[] array = null;
		StringBuffer buffer = null;
		try {
			array = ResourceContext.getReaderCopyBuffer();
			buffer = ResourceContext.getAppendable();
			int size = 0;
			while ((size = in.read(array)) != -1) {
				if (size > 0) {
					IOUtil.append(buffer, array, 0, size);
				}
			}
			return buffer.toString();
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("read.string.from.reader.error", thw);
		} finally {
			ResourceContext.recycleArray(array);
			ResourceContext.recycleAppendable(buffer);
		}
		return null;
	}

	/**
	 * 입력 스트림 내용을 stream byte array로 반환
	 * @param in
	 * @return
	 */
	public final static byte[] readFullyBin (Class<?> clazz, String name) {
		InputStream in = null;
		try {
			in = clazz.getResourceAsStream(name);
			return readFullyBin(in);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("read.string.from.stream.error", thw);
		} finally {
			ObjectFinalizer.close(in);
		}
		return null;
	}

	/**
	 * 입력 스트림 내용을 stream byte array로 반환
	 * @param in
	 * @return
	 */
	public final static byte[] readFullyBin (InputStream in) {
		if (in == null) return Constant.BLANK_BYTE_ARRAY;
		ByteArrayOutputStream out = null;
		byte[] buffer = null;
		try {
			out = ResourceContext.getByteArrayOutputStream();
			buffer = ResourceContext.getStreamCopyBuffer();
			int size = 0;
			while ((size = in.read(buffer)) != -1) {
				if (size > 0) {
					out.write(buffer, 0, size);
				}
			}
			return out.toByteArray();
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("read.string.from.stream.error", thw);
		} finally {
			ResourceContext.recycleByteArray(buffer);
			ObjectFinalizer.close(out);
		}
		return null;
	}

	/**
	 * 입력 스트림 내용을 문자열로 반환
	 * @param in
	 * @return
	 */
	public final static String readFullyString (InputStream in, String charset) {
		if (in == null) return Constant.BLANK_STRING;
		try {
			return new String(readFullyBin(in), charset == null ? Constant.FILE_ENCODING : charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("error", e);
		}
	}

	/**
	 * 스트림에서 문자열을 읽어옴. delimiter가 없을 경우 값이 있는동안 계속 읽어옴
	 * 
	 * @param in
	 * @param limit
	 * @return
	 * @throws IOException
	 */
	public final static String readStringFromStream (InputStream in, byte... limit)
			throws IOException {
		ByteArrayOutputStream out = null;
		try {
			out = ResourceContext.getByteArrayOutputStream();
			// no delimiter: read while data is available
			if (limit == null || limit.length == 0) {
				while (in.available() > 0) {
					out.write(in.read());
				}
				return out.toString().trim();
			}
			int    index = 0;
			byte   b     = 0;
			while (in.available() > 0) {
				b = BitsUtil.getByte(in.read());
				if (limit[index] == b) {
					index++;
					if (limit.length == index) {
						return out.toString().trim();
					}
				} else {
					if (index > 0) {
						out.write(limit, 0, index);
						index = 0;
					}
					out.write(b);
				}
			}
			return null;
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	/**
	 * 입력 문자열을 stream에 써넣음
	 * @param out
	 * @param source
	 * @param charset
	 * @throws IOException
	 */
	public static final void write (OutputStream out, String source, String charset)
			throws IOException {
		out.write(charset == null ? source.getBytes() : source.getBytes(charset));
	}

	/**
	 * byte source를 stream에 써넣는다
	 * @param out
	 * @param source
	 * @throws IOException
	 */
	public static final void write (OutputStream out, byte[] source)
			throws IOException {
		out.write(source);
	}

	/**
	 * 경로 URI 확인<br>
	 * 경로가 존재하지 않으면 생성
	 * @param root
	 * @param path
	 * @return File
	 */
	public static final File getPathValidateFile ( File root, String path ) {
		String[] elms = null;
		// base path validate proc
		if (root != null && !root.exists()) {
			String rootName = root.getAbsolutePath();
			elms = rootName.replace('\\', '/').split("/");
			int     length = elms.length;
			File current = new File(elms[0].length() == 0 ? "/" : elms[0]);
			if (!current.exists() && !current.mkdir()) {
				throw new RuntimeException( "path directory create fail:" + current.getAbsolutePath() );
			}
			for (int i = 1; i < length; i++) {
				current = new File(current, elms[i]);
				if (!current.exists() && !current.mkdir()) {
					throw new RuntimeException( "path directory create fail:" + current.getAbsolutePath() );
				}
			}
		}

		elms = path.replace('\\', '/').split("/");
		// generate proc
		if (elms.length == 0 || path.equals("/")) {
			return root == null ? new File("/") : new File( root, "/" );
		}

		int     length   = elms.length - 1;
		boolean append   = false;
		StringBuffer buffer = null;
		// file validate proc
		try {
			buffer = ResourceContext.getAppendable();
			for (int i = 0; i < length; i++) {
				if (append) buffer.append('/');
				buffer.append(elms[i]);
				append = true;
				// file validate proc
				File check = root == null ? new File(buffer.toString()) : new File(root, buffer.toString());
				if (!check.exists()) {
					check.mkdir();
				} else if (check.isFile()) {
					ExceptionGW.filterMessage( "already exists but file type:" + check.toString() );
					return null;
				}
			}
			if (append) buffer.append('/');
			buffer.append(elms[length]);
			return new File(root, buffer.toString());
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("error", thw);
			return null;
		} finally {
			ResourceContext.recycleAppendable(buffer);
			buffer = null;
		}
	}

	/**
	 * 문자열로부터 디렉토리 객체를 생성.<br>
	 * 객체가 생성되지 않을 경우, 디렉토리 생성을 시도
	 * @param fileName
	 * @return
	 */
	public static final File getMustDirectory ( String fileName ) {
		if (fileName == null) {
			ExceptionGW.filterMessage("target is null");
			return null;
		}
		File dir = new File(fileName);
		validateMustDirectory(dir);
		return dir;
	}

	/**
	 * 지정된 디렉토리 객체가 디렉토리 역할을 하는지 확인<br>
	 * 디렉토리 객체가 생성되지 않을 경우, 디렉토리 생성을 시도
	 * @param file
	 */
	public static final void validateMustDirectory ( File file ) {
		if (!file.exists()) {
			if (!file.mkdir()) {
				ExceptionGW.filterMessage( "target.does.not.exist:" + file.toString() );
				return;
			}
		}
		if (file.isFile()) {
			ExceptionGW.filterMessage( "target.is.a.file:" + file.toString() );
			return;
		}
	}

	/**
	 * 읽기 가능한 파일인지 확인한다.<br>
	 * 문제가 없을 경우 파일 객체를 반환하며, 읽기가 불가능할 경우 예외처리 블럭(반환 null)으로 처리된다.<br>
	 * 
	 * @param dir
	 * @param name
	 * @return
	 */
	public static final File getReadableFile ( File dir, String name ) {
		if (name == null) {
			ExceptionGW.filterMessage("target file name is null");
			return null;
		}
		File file = dir == null ? new File(name) : new File(dir, name);
		validateMustReadableFile(file);
		return file;
	}

	/**
	 * 읽기 가능한 파일인지 확인한다.<br>
	 * 문제가 없을 경우 파일 객체를 반환하며, 읽기가 불가능할 경우 예외처리 블럭(반환 null)으로 처리된다.<br>
	 * 
	 * @param file
	 */
	public static final void validateMustReadableFile ( File file ) {
		if (!file.exists()) {
			ExceptionGW.filterMessage( "target file does not exist:" + file.toString() );
			return;
		}
		if (file.isDirectory()) {
			ExceptionGW.filterMessage( "target file is a directory:" + file.toString() );
			return;
		}
		if (!file.canRead()) {
			ExceptionGW.filterMessage( "you cann't read target file:" + file.toString() );
			return;
		}
	}

	/**
	 * 쓰기 가능한 파일인지 확인한다.<br>
	 * 문제가 없을 경우 파일 객체를 반환하며, 쓰기가 불가능할 경우 예외처리 블럭(반환 null)으로 처리된다.<br>
	 * 기존 파일이 있는 경우 처리를 위해 쓰기가 제한되어 있는지 검사함<br>
	 * 
	 * @param dir
	 * @param name
	 * @param create
	 * @return
	 */
	public static final File getWritableFile ( File dir, String name, boolean create ) {
		if (name == null) {
			ExceptionGW.filterMessage("target file name is null");
			return null;
		}
		File file = dir == null ? new File(name) : new File(dir, name);
		validateMustWritableFile(file, create);
		return file;
	}

	/**
	 * 쓰기 가능한 파일인지 확인한다.<br>
	 * 기존 파일이 있는 경우 처리를 위해 쓰기가 제한되어 있는지 검사함<br>
	 * 문제가 없을 경우 파일 객체를 반환하며, 쓰기가 불가능할 경우 예외처리 블럭(반환 null)으로 처리된다.<br>
	 * 
	 * @param file
	 * @param create true인경우 쓰기 파일이 없는 경우 생성 가능한지 처리함. false일 경우 존재하지 않으면 무조건 예외 발생
	 */
	public static final void validateMustWritableFile ( File file, boolean create ) {
		if (file.exists() && file.isDirectory()) {
			ExceptionGW.filterMessage( "target file is a directory:" + file.toString() );
			return;
		} else if (!file.exists()) {
			if (create) return;
			ExceptionGW.filterMessage( "target file does not exist:" + file.toString() );
			return;
		}
		if (file.exists() && !file.canWrite()) {
			ExceptionGW.filterMessage( "cannot write on target file:" + file.toString() );
			return;
		}
	}

	/**
	 * indexOf
	 * @param file
	 * @param pattern
	 * @param position
	 * @return long long
	 * @exception Exception
	 */
	public final static long indexOf (RandomAccessFile file, byte[] pattern, long position)
			throws Exception {
		if (position < 0) {
			ExceptionGW.filterMessage("search start position is negative");
			return -1L;
		} else if (pattern == null) {
			ExceptionGW.filterMessage("search pattern is null");
			return -1L;
		}
		long     currentReadPoint = -1L;
		long     index            = position;
		byte[]   buf              = null;
		try {
			currentReadPoint = file.getFilePointer();
			file.seek(position);
			buf = ResourceContext.getStreamCopyBuffer();
			int bufLength = buf.length;
			for (int i = 0, length = pattern.length; i < length; i++) buf[i] = (byte)(pattern[i] + 1);
			int readSize = -1;
			while (true) {
				readSize = file.read(buf, pattern.length, bufLength - pattern.length);
				if (readSize <= 0 || readSize < 0) {
					return -1L;
				}
				int from = (index == position) ? pattern.length : 0;
				int idx = ArrayUtilities.indexOf(buf, from, pattern, readSize + pattern.length - from);
				if (idx >= 0) {
					return (index + idx - pattern.length);
				} else {
					index += readSize;
					System.arraycopy(buf, readSize, buf, 0, pattern.length);
				}
			}
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("random.strea.pattern.find.error", thw);
			return -1L;
		} finally {
			file.seek(currentReadPoint);
			ResourceContext.recycleByteArray(buf);
		}
	}

	/**
	 * src를 size길이판큼 씀. size - src만큼 fill
	 * @param out
	 * @param src
	 * @param fill
	 * @param size
	 * @throws IOException 
	 */
	public final static void lpad(OutputStream out, byte[] src, byte fill, int size)
			throws IOException {
		if (src == null) {
			for (int i = 0; i < size; i++) out.write(fill);
			return;
		} else if (src.length > size) {
			out.write(src, 0, size);
			return;
		}

		int remain = size - src.length;
		for (; remain > 0; remain--) {
			out.write(fill);
		}
		out.write(src);
	}

	/**
	 * 전달된 문자열을 telnet 포맷으로 변환하여 출력
	 * @param out
	 * @param send
	 * @param charset
	 * @throws IOException 
	 */
	public static final void telnetPrint(OutputStream out, String send, String charset)
			throws IOException {
		telnetPrint(out, send.getBytes(charset));
	}

	/**
	 * 전달된 문자열을 telnet 포맷으로 변환하여 줄바꿈과 함께 출력
	 * @param out
	 * @param send
	 * @param charset
	 * @throws IOException 
	 */
	public static final void telnetPrintln(OutputStream out, String send, String charset)
			throws IOException {
		telnetPrint(out, send.getBytes(charset));
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * 줄바꿈만 출력
	 * @param out
	 * @throws IOException 
	 */
	public static final void telnetPrintln(OutputStream out)
			throws IOException {
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * 전달된 데이터를 telnet 포맷으로 변환하여 출력
	 * @param out
	 * @param source
	 * @throws IOException 
	 */
	public static final void telnetPrint(OutputStream out, byte[] source)
			throws IOException {
		for (int i = 0; i < source.length; i++) {
			switch (source[i]) {
			case '\n':
				out.write(Constant.NEW_LINE_BYTES);
				break;
			case '\r':
				break;
			default:
				out.write(source[i]);
				break;
			}
		}
	}

	/**
	 * 바이트 스트림을 읽어 들이며 한 줄 단위로 쓰기 수행
	 * @param inputStream
	 * @param output
	 * @throws IOException 
	 */
	public final static int copyLine(InputStream inputStream, OutputStream output)
			throws IOException {
		int count = 0, ch;
		while ((ch = inputStream.read()) >= 0) {
			switch (ch) {
			case '\n':
				return count;
			case '\r':
				break;
			default:
				output.write(ch);
				count++;
				break;
			}
		}
		return count;
	}

	/**
	 * 파일 형식을 판별하여 반환
	 * @param file
	 * @return
	 */
	public final static String extractFileExtension (File file) {
		return extractFileExtension(file.getName());
	}

	/**
	 * 경로를 제외한 파일 이름만 반환
	 * @param file
	 * @return
	 */
	public final static String extractFileName (File file) {
		return extractFileName(file.getName());
	}

	/**
	 * 경로가 포함된 파일 이름에서 경로를 제외한 파일명만 반환
	 * @param path
	 * @return
	 */
	public final static String extractFileName (String path) {
		String filter = path.replace('\\', '/');
		int idx = filter.lastIndexOf('/');
		return idx < 0 ? filter : filter.substring(idx + 1);
	}

	/**
	 * name 문자열에서 확장명을 판별하여 반환
	 * @param path
	 * @return
	 */
	public final static String extractFileExtension (String path) {
		String filter = extractFileName(path);
		int idx = filter.lastIndexOf('.');
		return idx < 0 ? Constant.BLANK_STRING : filter.substring(idx + 1);
	}

	/** header:at */
	public static final byte[] HEADER_AT            = "at ".getBytes();
	/** native method */
	public static final byte[] HEADER_NATIVE_METHOD = "(Native Method)".getBytes();
	/** unknown position */
	public static final byte[] HEADER_UNKNOWN_SOURCE= "(Unknown Source)".getBytes();

	/**
	 * exception stack trace 출력
	 * @param thw
	 * @param out
	 */
	public final static void publishThrowable (Throwable thw, OutputStream out)
			throws Exception {
		out.write(thw.toString().getBytes());
		out.write(Constant.NEW_LINE_BYTES);
		publishStackTrace(thw.getStackTrace(), out);
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * stack trace 출력
	 * @param elements
	 * @param out
	 * @throws Exception
	 */
	public final static void publishStackTrace (StackTraceElement[] elements, OutputStream out)
			throws Exception {
		for (StackTraceElement ste : elements) {
			out.write('\t');
			out.write(HEADER_AT);
			out.write(ste.getClassName().getBytes());
			out.write('.');
			out.write(ste.getMethodName().getBytes());
			if (ste.isNativeMethod()) {
				out.write(HEADER_NATIVE_METHOD);
			} else if (ste.getFileName() != null) {
				out.write('(');
				out.write(ste.getFileName().getBytes());
				if (ste.getLineNumber() >= 0) {
					out.write(':');
					out.write(String.valueOf(ste.getLineNumber()).getBytes());
					out.write(')');
				} else {
					out.write(HEADER_UNKNOWN_SOURCE);
				}
			}
			out.write(Constant.NEW_LINE_BYTES);
		}
	}

	/**
	 * 해당 길이만큼 appendable을 사용하여 버퍼에 출력함
	 * 
	 * @param appendable
	 * @param array
	 * @param offset
	 * @param size
	 * @throws IOException
	 */
	public final static void append (Appendable appendable, char[] array, int offset, int size)
			throws IOException {
		// exception proc
		if (array == null) return;
		int length = array.length;
		if (offset + size > length) {
			throw new IndexOutOfBoundsException("start " + String.valueOf(offset) + ", end " + String.valueOf(size) + ", source length " + String.valueOf(length));
		}

		for (int i = 0; i < size; i++) {
			appendable.append(array[offset + i]);
		}
	}

	/**
	 * 문자열 버퍼 객체 반환
	 * @param file
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public final static BufferedWriter getFileWriter (File file, String charset)
			throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset == null ? Constant.FILE_ENCODING : charset));
	}

	/**
	 * 입력 URI로부터 스트림 객체를 반환
	 * @param uri
	 * @return
	 */
	public final static InputStream getInputStream (String uri) {
		try {
			return new FileInputStream(uri);
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw);
		}
		return null;
	}

	/**
	 * description appender
	 * @param writer
	 * @param obj
	 */
	public final static void appendWriter (Writer writer, Object obj) {
		try {
			writer.append(Descripter.makeDescription(obj));
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw);
		}
	}

	/**
	 * 객체의 문자열 값을 charset으로 변환한 byte array 반환
	 * @param obj
	 */
	public final static byte[] getStreamBytes (Object obj, String charset) {
		byte[] values = null;
		try {
			values = obj.toString().getBytes(charset);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable( -1, "stream.convert.error:" + obj.toString() + ":" + charset, thw );
		}
		return values;
	}

	/**
	 * stream conversion
	 * @param obj
	 * @param charset
	 * @return
	 */
	public final static InputStream getStream (Object obj, String charset) {
		// extract streaming
		InputStream stream = extractStream(obj, charset);
		if (stream != null) return stream;
		// generate proc
		return (obj instanceof byte[]) ? new ByteArrayInputStream((byte[])obj) : new ByteArrayInputStream(getStreamBytes(obj, charset));
	}

	/**
	 * byte array 조회
	 * @param obj
	 * @param charset
	 * @return
	 */
	public final static byte[] getByteArray (Object obj, String charset) {
		if (obj instanceof byte[]) {
			return (byte[])obj;
		}
		InputStream stream = extractStream(obj, charset);
		if (stream != null) {
			try {
				return extractStream(stream);
			} catch (Throwable thw) {
				CommonLogGW.error("extract.stream.error", thw);
			}
			return null;
		}
		return getStreamBytes(obj, charset);
	}

	/**
	 * 스트림 조회
	 * @param obj
	 * @param charset
	 * @return
	 */
	public final static InputStream extractStream (Object obj, String charset) {
		if (obj instanceof IFile) {
			IFile file = (IFile)obj;
			try {
				return file.getInputStream();
			} catch(Throwable thw) {
				ExceptionGW.filterThrowable( -1, "stream.convert.error:" + obj.toString() + ":" + charset, thw );
			}
			return null;
		} else if (obj instanceof InputStream) {
			return (InputStream)obj;
		} else if (obj instanceof File) {
			try {
				return new FileInputStream((File)obj);
			} catch (Exception e) {
				//	exception proc
				ExceptionGW.filterThrowable( -1, "create.input.stream.error", e );
			}
		}
		return null;
	}

	/**
	 * 두개의 입력값을 비교. 값이 동일한지를 판별(스트림의 경우 데이터를 비교)
	 * @param source
	 * @param target
	 * @return
	 */
	public final static boolean compareStream (InputStream source, InputStream target) {
		byte[] sBuffer = null;
		byte[] tBuffer = null;
		int    sLength = -1;
		int    tLength = -1;
		// 비교 실행
		try {
			sBuffer = ResourceContext.getByteArray(10);
			tBuffer = ResourceContext.getByteArray(10);
			while (true) {
				sLength = source.read(sBuffer);
				tLength = target.read(tBuffer);
				if (!(sLength == tLength)) return false;
				if (!ArrayUtilities.compareByteArray(sBuffer, 0, tBuffer, 0, sLength)) return false;
				if (sLength <= 0) break;
			}
			return true;
		} catch (Throwable e) {
			CommonLogGW.error(ResourceContext.getBundledMessage("compare.stream.error"), e);
		} finally {
			ResourceContext.recycleByteArray(sBuffer);
			ResourceContext.recycleByteArray(tBuffer);
		}
		return false;
	}

	/**
	 * 폴더 생성. 실패 시 예외 발생
	 * @param dir
	 */
	public final static void makeDirectory (File dir) {
		if (!dir.mkdir()) {
			throw new RuntimeException("path directory create fail:" + dir.getAbsolutePath());
		}
	}

	/**
	 * 디렉토리를 복사함
	 * @param source
	 * @param target
	 * @throws IOException 
	 */
	public final static void copyDirectory (File source, File target)
			throws IOException {
		// validate proc
		if (source.isFile() || (target.exists() && target.isFile())) {
			throw new RuntimeException(ResourceContext.getBundledMessage("directory.invalid", String.valueOf(source), String.valueOf(target)));
		}
		// target directory creation proc
		if (!target.exists()) target.mkdir();
		copyFile(source.listFiles(), target);
	}

	static final void copyFile (File[] source, File target)
			throws IOException {
		File targetFile = null;
		for (File file : source) {
			String name = file.getName();
			targetFile  = new File(target, name);
			if (file.isFile()) {
				copyFile(file, targetFile);
			} else if (file.isDirectory()) {
				copyDirectory(file, targetFile);
			}
		}
	}

	/**
	 * 파일복사 래퍼
	 * @throws IOException 
	 */
	public final static void copyFile (File source, File target)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			copyStream(in, out);
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}
	}
}
