/*
 * Handles the file protocol by treating the URL remainder as a local path. Reading copies the file
 * into the caller's stream. Writing moves any existing file aside and then copies the caller's
 * stream into a new file. Closing has nothing to release because no connection is held.
 */
package com.melrebex.broker.net;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UrlConnectInfo_file extends UrlConnectInfo {
	public UrlFile create(String _url) {
		return new LocalUrlFile(this, _url);
	}
	
	public final static class LocalUrlFile extends UrlFile {
		final File file;
		LocalUrlFile(UrlConnectInfo _info, String _url) {
			super(_info, _url);
			file = new File(_url);
		}
		public void clearRelateResource() {
			//do nothing
		}
		/**
		 * A missing file is reported before the file is opened. Copy errors go through
		 * filterThrowable, and the input stream is closed in finally whether or not the copy
		 * fails.
		 */
		public void getRemoteResource(OutputStream _os) {
			if(!file.exists()) {
				ExceptionGW.filterMessage(
					93020, 
					ResourceContext.getBundledMessage(
						"target.file.does.not.exist",
						url));
			}
			InputStream _fis = null;
			try {
				_fis = new FileInputStream(file);
				IOUtil.copyStream(_fis, _os);
			} catch(Throwable _thw) {
				ExceptionGW.filterThrowable(
					93000, 
					ResourceContext.getBundledMessage(
						"retrieve.local.file.error",
						url), 
					_thw);
			} finally {
				ObjectFinalizer.close(_fis);
			}
		}
		public void setRemoteResource(InputStream _is) {
			// keep the existing file under a timestamped name before overwriting
			if(file.exists()) {
				// Example: if dir/a.txt is written at millisecond 1000, the old file becomes
				// dir/.1000a.txt, a dot-prefixed name in the same directory.
				File _f = new File(file.getParentFile(), ".".concat(String.valueOf(System.currentTimeMillis())).concat(file.getName()));
				file.renameTo(_f);
			}
			FileOutputStream _os = null;
			try {
				_os = new FileOutputStream(file);
				IOUtil.copyStream(_is, _os);
			} catch(Throwable _thw) {
				ExceptionGW.filterThrowable(
					93000, 
					ResourceContext.getBundledMessage(
						"store.local.file.error",
						url), 
					_thw);
			} finally {
				ObjectFinalizer.close(_os);
			}
		}
	}
}
