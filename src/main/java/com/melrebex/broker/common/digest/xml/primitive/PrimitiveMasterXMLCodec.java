/*
 * Dispatches values to the fourteen PrimitiveCodecSupport instances registered in the constructor.
 * Registration files each supported class in mapClass or mapInterface, and each type name and
 * alias in mapType. Writing picks a codec by the object's class. Reading picks one by the
 * element's type attribute or, for untyped elements, by whether the element has child elements.
 * Lookups through mapInterface are cached back into mapClass, so later writes of the same class
 * hit the direct map.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLDigestConstants;
import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.xml.XMLUtil;

import java.lang.reflect.Modifier;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * プリミティブオブジェクトをエンコードデコードするXMLマスターコーデックです.<br><br>
 * 
 * 
 * 
 */
final public class PrimitiveMasterXMLCodec extends XMLDigestCodec {

	private final static PrimitiveMasterXMLCodec codec = new PrimitiveMasterXMLCodec();
	
	final public static PrimitiveMasterXMLCodec getCodec() {
		return codec;
	}
	
	private final ArrayMap<Class<?>, PrimitiveCodecSupport> mapClass = new ArrayMap<Class<?>, PrimitiveCodecSupport>();
	private final ArrayMap<Class<?>, PrimitiveCodecSupport> mapInterface = new ArrayMap<Class<?>, PrimitiveCodecSupport>();
	private final ArrayMap<String, PrimitiveCodecSupport> mapType = new ArrayMap<String, PrimitiveCodecSupport>();
	
	private PrimitiveMasterXMLCodec() {
		// Order matters: a class or type name registered later replaces the earlier codec, and a
		// warning is logged only for replaced classes.
		regist(new BooleanXMLCodec());
		regist(new ByteArrayXMLCodec());
		regist(new ByteXMLCodec());
		regist(new ShortXMLCodec());
		regist(new IntegerXMLCodec());
		regist(new LongXMLCodec());
		regist(new DoubleXMLCodec());
		regist(new FloatXMLCodec());
		regist(new SerialCycleIndicatorXMLCodec());
		regist(new StringXMLCodec());
		regist(new NullXMLCodec());
		regist(new CollectionXMLDecoder());
		regist(new MapXMLDecoder());
		regist(new TableXMLCodec());
	}
	@Override
	public int getPriority() {
		return super.getPriority() + 1;
	}
	
	protected final synchronized void regist(final PrimitiveCodecSupport codec) {
		final Class[] array = codec.getTypeArray();
		final int length = array.length;
		for(int i = 0; i < length; i++) {
			final Class clazz = array[i];
			int mod = clazz.getModifiers();
			PrimitiveCodecSupport digest = null;
			// Interfaces and abstract classes go to mapInterface; Class.getModifiers also reports
			// primitive types such as int.class and array types such as byte[].class as abstract,
			// so those land there too and are matched through isAssignableFrom.
			if(Modifier.isInterface(mod) || Modifier.isAbstract(mod)) {
				digest = mapInterface.put(clazz, codec);
			}else {
				digest = mapClass.put(clazz, codec);
			}
			// put returns the codec previously held for the class, and a non-null result signals
			// an overridden registration.
			if(digest != null) {
				CommonLogGW.warn(
					ResourceContext.getBundledMessage(
							"primitive.type.support.changed",
							clazz.getName(),
							digest.toString(),
							codec.toString()
						)
					);
			}
		}
		// Type names and aliases overwrite without any warning; both "int" and "integer" lead to
		// IntegerXMLCodec.
		mapType.put(codec.getTypeValue(), codec);
		final String[] typeAliases = codec.getTypeAliase();
		if(typeAliases != null) {
			final int size = typeAliases.length;
			for(int i = 0; i < size; i++) {
				mapType.put(typeAliases[i], codec);
			}
		}
	}

	@Override
	final protected boolean write(final Element elm, final Object obj) throws XMLDigestFailException {
		// A null object is looked up as Void.class, which NullXMLCodec claims.
		final PrimitiveCodecSupport digest = lookupInterfaceCodec(obj == null ? Void.class : obj.getClass());
		if(digest == null) {
			return false;
		}
		digest.encode(elm, obj);
		return true;
	}
	
	@Override
	final protected Object read(final Object root,final Node node) throws XMLDigestFailException {
		final String className = XMLUtil.getAttribute(node, "clazz");
		// Elements that name a class are left for other codecs, as are elements whose name appears
		// in the thread's alias map.
		if(className != null) {
			return null;
		}
		final Map<String, Class> map = ThreadAttribute.getTypedAttribute(XMLDigestConstants.THREAD_KEY_ALIAS_MAP, Map.class);
		if(map != null && map.get(node.getNodeName()) != null) {
			return null;
		}
		String type = analizeAnonimousNode((Element)node);
		if(type == null) {
			return null;
		}
		final PrimitiveCodecSupport decoder = mapType.get(type);
		// An unknown type name makes this codec return null instead of failing.
		if(decoder == null) {
			return null;
		}
		return decoder.decode((Element)node);
	}
	
	/**
	 * アノニマスノードの型データを解析します. <br><br>
	 * 
	 * step1 type属性によって型名を取得します<br> 
	 * step2 子供エレメントを一つでも持っているならリストとみなします. <br>
	 * step3 どれにも該当しない場合は文字列とみなします.  <br> 
	 * 
	 * @param elm 解析対象ノード
	 * @return 取得できた型情報
	 */
	final private String analizeAnonimousNode(final Element elm) {
		String type = XMLUtil.getAttribute(elm, TYPE_INDEX);
		if(type != null) {
			return type;
		}
		// Any single child element makes an untyped node a list, as in <a><b/></a>, while
		// <a>text</a> or an empty <a/> becomes a string.
		final Element childElement = XMLUtil.extractChildElement(elm, null);
		if(childElement != null) {
			type = "list";
		} else {
			type = "string";
		}
		return type;
	}
	
	/**
	 * 新規クラスに対して、対応するインタフェース用のエンコーダを検索します.<br><br>
	 * 
	 * @param newClazz 新規クラス
	 * @return 登録されたインタフェース or null
	 */
	final private synchronized PrimitiveCodecSupport lookupInterfaceCodec(final Class newClazz) {
		PrimitiveCodecSupport digest = mapClass.get(newClazz);
		if(digest != null) {
			return digest;
		}
		final ArrayMap<Class<?>, PrimitiveCodecSupport> map = mapInterface;
		final int size = map.size();
		for(int i = 0; i < size; i++) {
			Class inf = map.getKeyByIndex(i);
			// The first entry in index order that accepts the class wins, and the result is cached
			// in mapClass; this cache write is why this method and regist both synchronize on the
			// codec.
			if(inf.isAssignableFrom(newClazz)) {
				digest = map.getValueByIndex(i);
				mapClass.put(newClazz, digest);
				return digest;
			}
		}
		return null;
	}
}
