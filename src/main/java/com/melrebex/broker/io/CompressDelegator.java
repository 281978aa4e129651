/*
 * Writes a zip archive of a directory tree and names each entry by its forward-slash path relative
 * to the target directory. Subdirectories whose names start with a dot are not entered, and the
 * filter applies at every level.
 */
package com.melrebex.broker.io;

import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CompressDelegator {
	public static final void createZipFile(File output, File target, FileFilter filter) throws IOException {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(output));
			// The base is the canonical path with forward slashes and one trailing slash, so
			// cutting it off leaves a relative name such as a/b.txt.
			appendZipFile(out, target.getCanonicalPath().replace('\\', '/').endsWith("/") ? target.getCanonicalPath().replace('\\', '/') : target.getCanonicalPath().replace('\\', '/').concat("/"), target, filter);
			out.finish();
			out.flush();
		}finally {
			ObjectFinalizer.close(out);
		}
	}
	private static final void appendZipFile(ZipOutputStream out, String baseName, File target, FileFilter filter) throws IOException {
		File[] files = null == filter ? target.listFiles() : target.listFiles(filter);
		for(File file : files) {
			if(file.isDirectory()) {
				if(!file.getName().startsWith(".")) {
					appendZipFile(out, baseName, file, filter);
				}
			} else {
				appendFileStream(out, baseName, file);
			}
		}
	}
	private static final void appendFileStream(ZipOutputStream out, String baseName, File file) throws IOException {
		String cname = file.getCanonicalPath().replace('\\', '/');
		// A file whose canonical path lies outside the base is skipped, and so is the base itself.
		if(!cname.startsWith(baseName)) {
			return;
		}
		/**
		 * [replace canonical to relative path]
		 */
		String entryName = cname.substring(baseName.length());
		if(0 == entryName.length()) {
			return;
		}
		ZipEntry entry = new ZipEntry(entryName);
		out.putNextEntry(entry);
		if(file.isFile()) {
			IOUtil.transferFileToStream(file, out);
		}
		out.closeEntry();
		out.flush();
	}
}
