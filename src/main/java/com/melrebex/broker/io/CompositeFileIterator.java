/*
 * Reads text files line by line and reports each line to registered listeners. The factories
 * resolve a single file or a directory listing, optionally filtered, and the constructor keeps
 * only regular readable files. iterate opens each kept file with the set charset, gunzipping it
 * when archive is set, and fires startIterate, one findLineElement per line, then finishIterate. A
 * file that cannot be opened goes to errorOnCreateStream and is skipped. A read failure goes to
 * errorOnIterateStream, and finishIterate is then not fired.
 */
package com.melrebex.broker.io;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class CompositeFileIterator {
	/**
	 * [ファイルからイテレータを作成します。]
	 * @param file
	 * @return
	 */
	public static final CompositeFileIterator createFromFile(File file) {
		// A directory is expanded to its direct entries. Anything else becomes a one-entry array
		// that the constructor still filters.
		if(file.isDirectory()) {
			return createFromDirectoryByName(file, null);
		}
		return new CompositeFileIterator(new File[]{file});
	}

	/**
	 * One shared empty instance, returned when a listing is empty or fails. Listeners and settings
	 * applied to it are shared by every caller that receives it.
	 */
	private static final CompositeFileIterator NULL = new CompositeFileIterator(new File[] {});
	public static final CompositeFileIterator createFromDirectoryByName(File directory, FilenameFilter nameFilter) {
		if(directory.isFile()) {
			return createFromFile(directory);
		}
		File[] files = null == nameFilter ? directory.listFiles() : directory.listFiles(nameFilter);
		if(null == files || 0 == files.length) {
			return NULL;
		}
		return new CompositeFileIterator(files);
	}

	/**
	 * [ファイルフィルタで選んだディレクトリ内のファイルからイテレータを作成]
	 * @param directory
	 * @param fileFilter
	 * @return
	 */
	public static final CompositeFileIterator createFromDirectoryByFile(File directory, FileFilter fileFilter) {
		if(directory.isFile()) {
			return createFromFile(directory);
		}
		File[] files = null == fileFilter ? directory.listFiles() : directory.listFiles(fileFilter);
		if(null == files || 0 == files.length) {
			return NULL;
		}
		return new CompositeFileIterator(files);
	}
	/**
	 * [CONSTRACTOR:iterate skip is enable if the target is null file array.]
	 */
	private CompositeFileIterator(File[] file) {
		// The pooled list is copied into an array before it is recycled, so the iterator never
		// keeps the pooled list. Subdirectories and unreadable files are dropped here.
		List<File> list = null;
		try {
			list = ResourceContext.getList();
			for(File elm : file) {
				if(elm.isFile() & elm.canRead()) {
					list.add(elm);
				}
			}
			file = list.toArray(new File[list.size()]);
		}finally {
			ResourceContext.recycleList(list);
		}
		this.files = file;
	}
	final File[] files;
	public interface Listener {
		/**
		 * [読み込んだ行ごとに呼ばれる]
		 */
		void findLineElement(File file, String elm);
		void startIterate(File file);
		void finishIterate(File file);
		void errorOnIterateStream(File file, Throwable thw);
		void errorOnCreateStream(File file, Throwable thw);
	}
	private final ArrayList<Listener> listListener = new ArrayList<Listener>();

	/**
	 * [ストリームループ]
	 */
	public final void iterate() {
		for(File file : files) {
			iterate(file);
		}
	}

	/**
	 * [ファイルオブジェクトのループ]
	 * @param file
	 */
	public final void iterate(File file) {
		// The reader is closed in finally, whether the loop ends normally or an error listener
		// fired.
		BufferedReader reader = null;
		try {
			reader = createStream(file);
			if(null == reader) {
				return;
			}
			fireStartIterate(file);
			String line;
			while(null != (line = reader.readLine())) {
				fireFindLineElement(file, line);
			}
			fireFinishIterate(file);
		}catch(Throwable thw) {
			fireErrorOnIterateStream(file, thw);
		}finally {
			ObjectFinalizer.close(reader);
		}
	}

	private String charset = Constant.FILE_ENCODING;

	private final BufferedReader createStream(File file) {
		/**
		 * [archive指定時はGZIPとして展開]
		 */
		try {
			return new BufferedReader(new InputStreamReader(archive ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file), charset));
		}catch(Throwable thw) {
			fireErrorOnCreateStream(file, thw);
			return null;
		}
	}

	private final void fireErrorOnCreateStream(File file, Throwable thw) {
		for(Listener listener : listListener) {
			listener.errorOnCreateStream(file, thw);
		}
	}

	private final void fireErrorOnIterateStream(File file, Throwable thw) {
		for(Listener listener : listListener) {
			listener.errorOnIterateStream(file, thw);
		}
	}
	private final void fireFindLineElement(File file, String elm) {
		for(Listener listener : listListener) {
			listener.findLineElement(file, elm);
		}
	}

	private final void fireStartIterate(File file) {
		for(Listener listener : listListener) {
			listener.startIterate(file);
		}		
	}

	private final void fireFinishIterate(File file) {
		for(Listener listener : listListener) {
			listener.finishIterate(file);
		}		
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * A listener already present by equals is ignored, so it is not notified twice per event.
	 */
	public final void addListener(Listener elm) {
		if(listListener.contains(elm)) {
			return;
		}
		listListener.add(elm);
	}

	private boolean archive = false;

	public final void setArchive(boolean archive) {
		this.archive = archive;
	}
}
