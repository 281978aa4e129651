package com.melrebex.broker.util.repository;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * リソースリポジトリに登録されたリソース。リポジトリの種類により、リソースはバイナリである場合と
 * アプリケーションのログのような連続的にアクセスするリソースである場合がある。
 * リソースノードはリソースに連続的にアクセスするアクセサ。
 *
 */
public interface IResourceNode extends Closeable {

	/**
	 * リソースの名称を返す
	 * @return
	 */
	public String getName();

	/**
	 * リソースノードを開く。リソースノードの開閉をコントロールするのはクライアントである。
	 */
	public void open();

	/**
	 * リソースを削除する。
	 */
	public void remove();

	/**
	 * リソースの現在の長さを取得する。
	 * @return
	 */
	public long getLength();

	/**
	 * リソースに対する入力ストリームを取得する。
	 * @return
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * リソースに対する出力ストリームを取得する。append=trueの時はリソースの終端に追記する出力ストリームを返す。
	 * @param append
	 * @return
	 * @throws IOException
	 */
	public OutputStream getOutputStream(boolean append) throws IOException;

	/**
	 * リソースを更新する。
	 * @param in
	 * @throws IOException
	 */
	public void updateFromStream(InputStream in) throws IOException;


	/**
	 * リソースに追記する。
	 * @param in
	 * @throws IOException
	 */
	public void appendFromStream(InputStream in) throws IOException;

}
