/*
 * Abstract base that carries the configured name and description. The name doubles as the identity
 * id that RepositoryContext uses, and removal by node is reduced to removal by the node's name.
 */
package com.melrebex.broker.util.repository;

import com.melrebex.broker.annotation.MemberField;

/**
 * リソースを登録しておくバイナリリポジトリ。
 *
 */
public abstract class Repository implements IRepository{

	/**
	 * 名称を取得する。クライアントから参照可能な名称として登録する。
	 */
	@MemberField(nullable=false)
	String name = null;

	@MemberField(elementName="desc")
	String desc = null;

	public Repository(){
	}

	public abstract IResourceNode lookup(String name) throws Exception;

	public abstract void update(IResourceNode src) throws Exception;

	public abstract void remove(String src) throws Exception;

	public void remove(IResourceNode src) throws Exception{
		remove(src.getName());
	}

	/**
	 * リポジトリの名称を取得する。
	 */
	public final String getName(){
		return name;
	}

	/**
	 * リポジトリの説明を取得する。
	 */
	public final String getDesc(){
		return desc;
	}

	@Override
	public String getId() {
		return name;
	}

}
