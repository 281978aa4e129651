/*
 * Holds named file content either as a File on disk or as an in-memory BufferedRandomAccessStream,
 * and exposes it as streams, strings and lengths. The setFile variants switch the backing: a File
 * drops the buffer, while bytes or a stream drop the File and fill the buffer. renameTo moves
 * buffered content into a file. Most accessors call validate first, which requires an existing
 * file or a buffer. The stream format is filterEncode and filterDecode wrapped by the GZIP filter,
 * and Java serialization writes the default fields followed by that same format.
 */
package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.IFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class FileObject extends CloseAdapter implements IFile, StreamSerializable.FilteredStreamSerializable {

    /**
     * <b>{@link java.io.Serializable}要素.</b>
     */
    private static final long serialVersionUID = -3674891356416729401L;

    static {
	// Registers the buffer setting read by initializeBuffer, with 15 as its default.
	CommonConfigure.regist("ifile.cache.depth", "15", "ifile.cache.depth.desc");
    }

    private static final Class CLAZZ = FileObject.class;

    private transient File file = null;
    private transient InputStream instream = null;
    private transient BufferedRandomAccessStream bras = null;

    /**
     * Not transient, so the default field pass of Java serialization carries the name while the
     * content goes through serialize.
     */
    String fileName = null;

    protected FileObject() {
    }

    @Override
    public final IFile copy() throws IOException {
	FileObject copy = new FileObject();

	copy.fileName = this.fileName;

	if (file == null && bras == null) {
	    return copy;
	}

	// A File reference is shared with the copy, while a buffer is duplicated through
	// BufferedRandomAccessStream.getClone instead.
	if (file != null) {
	    copy.file = file;
	}
	else if (bras != null) {
	    copy.bras = BufferedRandomAccessStream.getClone(bras);
	}

	return copy;
    }

    /**
     * Two IFiles are equal when their names match and IOUtil.compareStream finds their content
     * equal; any failure while reading is logged and counts as unequal.
     */
    @Override
    public final boolean equals(Object obj) {
	if (!(obj instanceof IFile)) {
	    return false;
	}

	IFile that = (IFile) obj;

	if (!that.getFileName().equals(this.getFileName())) {
	    return false;
	}

	InputStream isL = null;
	InputStream isR = null;

	try {
	    isL = this.getInputStream();
	    isR = that.getInputStream();

	    return IOUtil.compareStream(isL, isR);
	}
	catch (Throwable thw) {
	    CommonLogGW.error(ResourceContext.getBundledMessage("file.object.compare.error"), thw);
	}
	finally {
	    ObjectFinalizer.close(isL);
	    ObjectFinalizer.close(isR);
	}

	return false;
    }

    @Override
    public final String getFileName() {
	this.validate();
	return fileName;
    }

    @Override
    public final void setFileName(String fileName) {
	this.fileName = fileName;
    }

    @Override
    public final InputStream getInputStream() throws IOException {
	this.validate();

	// Only one stream is tracked: opening a new one closes the stream returned by the previous
	// call, and innerClose closes the last one.
	ObjectFinalizer.close(this.instream);

	if (this.file != null) {
	    this.instream = new FileInputStream(this.file);
	}
	else {
	    // The buffer's read point is rewound so each stream starts at byte 0.
	    bras.setReadPoint(0);
	    this.instream = bras.getInputStream();
	}

	return this.instream;
    }

    @Override
    public final void dumpAsStream(OutputStream os) throws IOException {
	InputStream is = null;

	try {
	    is = this.getInputStream();

	    IOUtil.copyStream(is, os);
	}
	finally {
	    ObjectFinalizer.close(is);
	}
    }

    @Override
    public final String getBodyAsString(String charset) throws IOException {
	return IOUtil.readFullyString(this.getInputStream(), charset);
    }

    @Override
    public final long getLength() {
	this.validate();

	return this.file == null ? this.bras.length() : file.length();
    }

    /**
     * For a disk file this is File.renameTo. For buffered content the bytes are dumped into dest,
     * which then becomes the backing file, and the buffer is released. Failures are logged and
     * return false.
     */
    @Override
    public final boolean renameTo(File dest) {
	this.validate();

	if (this.file != null) {
	    if (this.file.renameTo(dest)) {
		this.file = dest;

		return true;
	    }
	    else {
		CommonLogGW.error(ResourceContext.getBundledMessage("file.rename.error", this.file.getAbsolutePath(), dest.getAbsolutePath()));
		return false;
	    }
	}

	// バッファストリームなので，ファイルに退避する．
	OutputStream os = null;

	try {
	    os = new FileOutputStream(dest);

	    bras.dump(os);

	    // The backing switches to dest only after the dump has succeeded; on an exception the
	    // buffer stays in place.
	    this.file = dest;

	    ObjectFinalizer.close(bras);
	    bras = null;
	}
	catch (Exception e) {
	    CommonLogGW.error(ResourceContext.getBundledMessage("file.dump.error", dest.getAbsolutePath()), e);
	    return false;
	}
	finally {
	    ObjectFinalizer.close(os);
	}

	return true;
    }

    /**
     * Last stream given out by setTempFile; each call closes the previous one before opening
     * another.
     */
    private OutputStream tempOutputStream = null;

    @Override
    public final OutputStream setTempFile(final String fileName, final boolean isAppend) throws Exception {
	ObjectFinalizer.close(tempOutputStream);

	if (this.file == null) {
	    this.initializeBuffer();

	    // Without append the buffer is reset before writing, so writes replace earlier content;
	    // with append they add to it.
	    if (!isAppend) {
		bras.reset();
	    }

	    tempOutputStream = bras.getOutputStream();
	}
	else {
	    // For a disk file, isAppend is passed to FileOutputStream, so false truncates the file.
	    tempOutputStream = new FileOutputStream(this.file, isAppend);
	}

	return this.tempOutputStream;
    }

    @Override
    public final void setFile(File rfile, String fileName) {
	this.file = rfile;

	this.fileName = fileName;

	ObjectFinalizer.close(this.bras);
	this.bras = null;
    }

    @Override
    public final void setFile(File rfile) {
	this.setFile(rfile, rfile.getName());
    }

    @Override
    public final void setFile(String fileName, byte[] body) throws IOException {
	this.setFile(fileName, body, body.length);
    }

    @Override
    public final void setFile(String fileName, byte[] body, int length) throws IOException {
	this.fileName = fileName;

	// Switching to buffered content: the previous File is passed to ObjectFinalizer.finalize and
	// dropped before the buffer is reset and filled.
	if (this.file != null) {
	    ObjectFinalizer.finalize(this.file);

	    this.file = null;
	}

	this.initializeBuffer();

	bras.reset();

	OutputStream os = null;

	try {
	    os = bras.getOutputStream();

	    os.write(body, 0, length);
	}
	finally {
	    ObjectFinalizer.close(os);
	}
    }

    @Override
    public final void setFile(String fileName, InputStream body, long length) throws IOException {
	this.fileName = fileName;

	if (this.file != null) {
	    ObjectFinalizer.finalize(this.file);

	    this.file = null;
	}

	this.initializeBuffer();

	bras.reset();

	OutputStream os = null;

	try {
	    os = bras.getOutputStream();

	    IOUtil.copyStreamFixedLength(body, os, length);
	}
	finally {
	    ObjectFinalizer.close(os);
	}
    }

    /**
     * Throws IllegalStateException unless there is an existing file or a buffer; a File that was
     * deleted from disk counts as invalid.
     */
    private final void validate() {
	if ((this.file != null && this.file.exists()) || bras != null) {
	    return;
	}

	throw new IllegalStateException("resource file is invalid");
    }

    /**
     * Created lazily once and then reused; callers reset it when they need it empty.
     */
    private final void initializeBuffer() {
	if (this.bras == null) {
	    this.bras = BufferedRandomAccessStream.getInstance(CommonConfigure.getInteger("ifile.cache.depth"));
	}
    }

    @Override
    protected final void innerClose() {
	ObjectFinalizer.close(instream);
	ObjectFinalizer.close(bras);
    }

    @Override
    public String getTargetClassName() {
	return CLAZZ.getName();
    }

    @Override
    public final String toString() {
	if (this.file == null && bras == null) {
	    return "init";
	}

	StringBuffer buf = null;

	try {
	    buf = new StringBuffer();

	    buf.append(this.fileName);
	    buf.append('@');
	    buf.append(this.file == null ? (bras.length()) : String.valueOf(this.file.length()));
	    buf.append(" bytes");

	    return buf.toString();
	}
	catch (Throwable thw) {
	    return thw.toString();
	}
	finally {
	    buf = null;
	}
    }

    /**
     * Mirror of filterEncode: the name, then a long byte count, then that many bytes copied into
     * the buffer.
     */
    @Override
    public void filterDecode(InputStream in) throws IOException {
	String fileName = SerializeCodecs.decodeString(in);
	long size = SerializeCodecs.decodeLong(in);

	this.setFile(fileName, in, size);
    }

    @Override
    public final void deserialize(InputStream in) throws IOException {
	StreamSerializable.GZIP.deserialize(this, in);
    }

    /**
     * Writes the name, then the length from getLength, then exactly that many bytes, so the reader
     * knows where the body ends.
     */
    @Override
    public void filterEncode(OutputStream out) throws IOException {
	this.validate();

	String fileName = this.getFileName();
	long samplingLength = this.getLength();

	SerializeCodecs.encodeString(fileName, out);
	SerializeCodecs.encodeLong(samplingLength, out);

	InputStream in = null;

	try {
	    in = this.getInputStream();

	    IOUtil.copyStreamFixedLength(in, out, samplingLength);
	}
	finally {
	    ObjectFinalizer.close(in);
	}
    }

    @Override
    public final void serialize(OutputStream out) throws IOException {
	StreamSerializable.GZIP.serialize(this, out);
    }

    // =================================================================
    // Java標準シリアライズ
    // =================================================================
    /**
     * <b>{@link java.io.Serializable}</b>
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
	// Default fields go first, then the GZIP-filtered body; readObject reads them back in the same
	// order.
	s.defaultWriteObject();

	this.serialize(s);

	checkFinalize = true;
    }

    /**
     * <b>{@link java.io.Serializable}</b>
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
	s.defaultReadObject();

	this.deserialize(s);

	this.initialize(true);
    }
}
