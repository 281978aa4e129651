/*
 * Checks a File against a bitmask of required properties, in the order exists, directory, file,
 * readable, writable. At the first failed check it throws RuntimeException with the path.
 */
package com.melrebex.broker.io;

import java.io.File;

public final class LocalFileValidator {
	public static final int EXIST    = 0x01;
	public static final int DIRECTORY= 0x02;
	public static final int FILE     = 0x04;
	public static final int READABLE = 0x08;
	public static final int WRITABLE = 0x10;
	/**
	 * 0x01 | 0x04 | 0x08, that is 0x0D.
	 */
	public static final int READABLE_FILE = EXIST | FILE | READABLE;
	
	public static final void validateFileStatus(File localFile, int mask) {
		if(null == localFile) {
			throw new RuntimeException("target file is null");
		}
		if((mask & EXIST) > 0 && false == localFile.exists()) {
			throw new RuntimeException(new StringBuilder("target file does not exist:").append(localFile.getPath()).toString());
		}
		// These checks only reject the opposite kind, so a missing path passes DIRECTORY or FILE
		// unless EXIST is also requested.
		if((mask & DIRECTORY) > 0 && localFile.isFile()) {
			throw new RuntimeException(new StringBuilder("target is not directory:").append(localFile.getPath()).toString());
		}
		if((mask & FILE) > 0 && localFile.isDirectory()) {
			throw new RuntimeException(new StringBuilder("target is not file:").append(localFile.getPath()).toString());
		}
		if((mask & READABLE) > 0 && false == localFile.canRead()) {
			throw new RuntimeException(new StringBuilder("target file is unable to read:").append(localFile.getPath()).toString());
		}
		if((mask & WRITABLE) > 0 && false == localFile.canWrite()) {
			throw new RuntimeException(new StringBuilder("target file is unable to write:").append(localFile.getPath()).toString());
		}
	}
}
