package com.melrebex.broker.util.repository;

import com.melrebex.broker.lang.Identity;

/**
 * Repositories are looked up through Identity, and Repository returns its configured name as the
 * id.
 */
public interface IRepository extends Identity{

	/**
	 * 登録されたリソースを検索する。
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public IResourceNode lookup(String name) throws Exception;

	/**
	 * 検索したリソースの内容をリポジトリに反映する。
	 * @param src
	 * @throws Exception
	 */
	public void update(IResourceNode src) throws Exception;

	/**
	 * 検索したリソースを削除する。
	 * @param src
	 * @throws Exception
	 */
	public void remove(String src) throws Exception;

	/**
	 * 検索したリソースを削除する。
	 * @param src
	 * @throws Exception
	 */
	public void remove(IResourceNode src) throws Exception;

}
