/*
 * Serves files under one configured directory as resource nodes keyed by their relative path.
 * Validation resolves the directory, creates the node cache and registers the repository in
 * RepositoryContext. lookup then hands out cached or new nodes already opened. The caller must
 * close each node before the same name is looked up again, because opening an open node throws.
 */
package com.melrebex.broker.util.repository;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.cache.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ローカルディレクトリを対象としたリポジトリ。
 * ファイル名をそのままリソース名としている。
 */
public final class LocalDirectoryRepository extends Repository{

	/**
	 * ローカルファイルシステムへのアクセスノード
	 *
	 */
	static class LocalNode
	extends ResourceNode {

		/**
		 * The file is resolved against the root by IOUtil, while name keeps the caller's path
		 * unchanged and serves as the cache key.
		 */
		final File file;
		final String name;

		InputStream in = null;
		OutputStream out = null;

		LocalNode(File root , String localPath){
			this.file = IOUtil.getPathValidateFile(root, localPath);
			this.name = localPath;
		}

		public String getName() {
			return name;
		}

		public long getLength(){
			return (file.exists())?file.length():0L;
		}

		/**
		 * Closing first releases any open streams before deletion, and close throws on a node that
		 * is not open.
		 */
		public synchronized void remove(){
			close();
			file.delete();
		}

		public InputStream getInputStream() throws IOException{
			if(in != null){
				throw new RuntimeException(ResourceContext.getBundledMessage("already.open.input.stream"));
			}
			in = new FileInputStream(file);
			return in;
		}

		public OutputStream getOutputStream(boolean append) throws IOException{
			if(out != null){
				throw new RuntimeException(ResourceContext.getBundledMessage("already.open.output.stream"));
			}
			out = new FileOutputStream(file , append);
			return out;
		}

		@Override
		public void appendFromStream(InputStream in) throws IOException {
			update(in , true);
		}

		@Override
		public void updateFromStream(InputStream in) throws IOException {
			update(in , false);
		}

		/**
		 * Locks on this node's File, so writers through the same node take turns. The output is
		 * closed even if copying fails, and the input stays open for the caller.
		 */
		private final void update(InputStream in , boolean append)  throws IOException{
			synchronized(file){
				OutputStream out = null;
				byte[] buffer = null;
				try{
					buffer = ArrayContainer.getStreamCopyBuffer();
					out = new FileOutputStream(file , append);
					IOUtil.copyStream(in, out);
				}finally{
					ObjectFinalizer.close(out);
					ArrayContainer.recycleByteArray(buffer);
				}
			}
		}

		@Override
		protected void releaseResource() {
			ObjectFinalizer.close(in);
			in = null;
			ObjectFinalizer.close(out);
			out = null;
		}

	}


	File dir = null;
	Cache<LocalNode> node = null;

	@ValidationMethod
	public final void validateLocalDirectoryRepository(){
		dir = IOUtil.getMustDirectory(path);
		node = Cache.getCache(null , cacheLimit);
		RepositoryContext.getContext().bind(this);
	}

	@MemberField(elementName="path" , nullable=false)
	String path = null;

	@MemberField(elementName="cache-limit" , nullable=false)
	int cacheLimit = -1;

	/**
	 * The lock covers both the check and the registration, so concurrent lookups of one uncached
	 * name share one node, and whichever opens it second throws.
	 */
	@Override
	public IResourceNode lookup(String name) throws Exception {
		LocalNode info = null;
		synchronized(node){
			info = node.getCache(name);
			if(info!=null){
				info.open();
				return info;
			}
			info = new LocalNode(dir , name);
			node.registCache(info.getName() , info);
		}
		info.open();
		return info;
	}

	@Override
	public void update(IResourceNode src) throws Exception {
		//DO NOTHING
	}

	/**
	 * lookup opens the node and remove closes it again, so this throws without deleting anything
	 * when the node is already open.
	 */
	@Override
	public void remove(String name) throws Exception {
		IResourceNode lookup = lookup(name);
		lookup.remove();
	}
}
