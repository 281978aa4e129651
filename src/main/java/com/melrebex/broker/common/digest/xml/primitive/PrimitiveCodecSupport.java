package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.common.digest.xml.XMLDigestFailException;

import org.w3c.dom.Element;

/**
 * プリミティブオブジェクトコーデッククラスの基底クラスです.<br><br>
 * 
 * アノニマスノードの基本的なデータ構造は以下のとおりです<br>
 * <pre>
 * &lt;anonimousNode
 * 	type="[型の値名]"	...アノニマスノード判定に使用される属性
 * 	value="[値]"		...値ノードの場合、使用される値属性
 * 	&gt;
 * 	(elements)		...構造型の場合、使用される
 * &lt;/anonimousNode&gt;
 * </pre>
 * このクラスを継承したクラスは、このデータ構造に準拠します. <br><br>
 * 
 * 
 * 
 */
public abstract class PrimitiveCodecSupport {

	public static final String TYPE_INDEX = "type";
	public static final String VALUE_INDEX = "value";
	
	/**
	 * クラスによって解析する解析タイプです.
	 */
	public static final int PRIMITIVE_TYPE_BY_CLASS = 1;
	/**
	 * インタフェースによって解析する解析タイプです.
	 */
	public static final int PRIMITIVE_TYPE_BY_INTERFACE = 2;
	
	public static final int PRIMITIVE_TYPE_BY_INSTANCE = 3;
	
	/**
	 * 型の値名
	 */
	private final String typeValue;
	/**
	 * Null when the two-argument constructor was used, so readers must check before looping.
	 */
	private final String[] typeAliase;
	/**
	 * サポートしている型情報配列
	 */
	private final Class[] typeArray;
	
	protected PrimitiveCodecSupport(final String typeValue, final Class[] typeArray) {
		this(typeValue, null, typeArray);
	}
	/**
	 * サポートするクラスを指定して、インスタンスを生成します.<br><br>
	 * 
	 * @param typeValue 型の値名
	 * @param typeAliase 型の値名別名
	 * @param typeArray サポートする型配列
	 */
	protected PrimitiveCodecSupport(final String typeValue, final String[] typeAliase, final Class[] typeArray) {
		this.typeValue = typeValue;
		this.typeAliase = typeAliase;
		this.typeArray = typeArray;
	}
	
	/**
	 * 型の値を取得します.<br><br>
	 * 
	 * @return 型の値
	 */
	final public String getTypeValue() {
		return typeValue;
	}
	
	/**
	 * サポートしている型情報配列を取得します.<br><br>
	 * 
	 * @return サポートしているクラス情報
	 */
	final public Class[] getTypeArray() {
		// Returns the stored array itself, so a caller's change affects this codec.
		return typeArray;
	}
	
	final public String[] getTypeAliase() {
		return typeAliase;
	}
	
	/**
	 * オブジェクトをエンコードします.<br><br>
	 * 
	 * @param root Encode時変換を行うエレメント
	 * @param value 変換するオブジェクト
	 * @throws XMLDigestFailException エンコードに失敗した場合
	 */
	final public void encode(final Element root, final Object value) throws XMLDigestFailException {
		// The type attribute is set before append, so it is present even when append writes
		// nothing, as for null.
		root.setAttribute(TYPE_INDEX, typeValue);
		append(root, value);
	}
	
	/**
	 * 解析タイプを取得します.<br><br>
	 * 
	 * @return 解析タイプ
	 */
	abstract protected int getType();
	
	/**
	 * 変換したオブジェクトを追加します.<br><br>
	 * 
	 * @param root 変換時に使用するエレメント
	 * @param value 変換するオブジェクト
	 * @throws XMLDigestFailException エンコードに失敗した場合
	 */
	abstract protected void append(final Element root, final Object value) throws XMLDigestFailException;
	
	/**
	 * オブジェクトをデコードします.<br><br>
	 * 
	 * @param elm デコード対象エレメント
	 * @return デコードしたオブジェクト
	 * @throws XMLDigestFailException デコードに失敗した場合
	 */
	abstract public Object decode(final Element elm) throws XMLDigestFailException;

}
