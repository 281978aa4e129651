package com.melrebex.broker.util;

import com.melrebex.broker.io.StreamSerializable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * File content that can be written as a stream, Java-serialized, and closed when done.
 */
public interface IFile extends StreamSerializable, Serializable, Closeable {

	public IFile copy() throws IOException;

	public void setFileName(String fileName);

	public String getFileName();

	public OutputStream setTempFile(String prefix, boolean forceDeleteOnExit) throws Exception;

	public void setFile(File copyFile);

	public void setFile(File copyFile, String fileName);

	/**
	 * 파일스트림을 설정합니다.
	 * 
	 * @param fname
	 * @param fis
	 * @param length
	 *            전송할 파일의 길이입니다. -1이면 전부다 전송합니다
	 * @throws IOException
	 */
	public void setFile(String fname, InputStream fis, long length) throws IOException;

	public void setFile(String fname, byte[] bArr) throws IOException;

	public void setFile(String fname, byte[] bArr, int length) throws IOException;

	public boolean renameTo(File parentFile);

	public long getLength();

	public InputStream getInputStream() throws IOException;

	/**
	 * InputStream으로 들어가서 보관중인 파일데이타를 출력하는 기능을 수행한다
	 * 
	 * @param os
	 *            대상출력 stream
	 * @throws IOException
	 *             데이타 읽기 및 출력 오류
	 */
	public void dumpAsStream(OutputStream os) throws IOException;

	/**
	 * charSet names the encoding used to turn the stored content into text.
	 */
	public String getBodyAsString(String charSet) throws IOException;

}
