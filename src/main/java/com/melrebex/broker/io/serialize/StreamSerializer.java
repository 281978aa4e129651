package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectDelegator;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.HashedObjectContainer;
import com.melrebex.broker.util.IFile;
import com.melrebex.broker.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

/**
 * 표준 형식의 직렬화 시퀀스를 제작하고 해독하는 객체 
 * 
 */
public final class StreamSerializer {
	
	public static final String THREAD_ATTR_TEMP_COMPRESS = StreamSerializer.class.getName()
			.concat(".temp.compress");
	
	/**
	 * Created during class initialization, before the static block registers the thread attribute.
	 * Instance fields, including the cache, are set before the constructor body registers
	 * digesters.
	 */
	private static final StreamSerializer serializer = new StreamSerializer();
	
	public static final StreamSerializer getSerializer() {
		return serializer;
	}
	
	public static final Object load(InputStream in) throws IOException {
		return serializer.decode(in);
	}
	
	public static final void record(OutputStream out, Object obj) throws IOException {
		serializer.encode(out, obj);
	}
	
	public static final void recordJSON(Writer out, Object obj) throws IOException {
		serializer.json(out, obj);
	}
	
	public static final String generateJSON(Object obj) throws IOException {
		StringWriter writer = null;
		try {
			writer = new StringWriter();
			recordJSON(writer, obj);
			return writer.toString();
		} finally {
			ObjectFinalizer.close(writer);
		}
	}
	
	public static final boolean isValideInstance(Object obj) {
		// Unlike canEncode, the object is checked as given, without unwrapping an ObjectDelegator.
		if (serializer.lookupDigester(obj) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	final ArrayMap<Integer, IDigester> digesters = new ArrayMap<Integer, IDigester>();
	
	private StreamSerializer() {
		registDigester(new ByteArrayDigester());
		registDigester(new BooleanDigester());
		registDigester(new ByteDigester());
		registDigester(new ShortDigester());
		registDigester(new IntegerDigester());
		registDigester(new LongDigester());
		registDigester(new FloatDigester());
		registDigester(new DoubleDigester());
		registDigester(new NullDigester());
		registDigester(new SheetDigester());
		registDigester(new FileDigester());
		registDigester(new DateDigester());
		registDigester(new StringDigester());
		registDigester(new ListDigester());
		registDigester(new MapDigester());
		registDigester(new SerializableObjectDigester());
		registDigester(new StreamSerializableDigester());
		registDigester(new ThrowableDigester());
	}
	
	/**
	 * 새로운 Type에 대한 Digester를 등록한다.
	 * @param digester 장착할 Digester 객체
	 */
	public final void registDigester(IDigester digester) {
		synchronized (digesters) {
			// On a duplicate type the first digester registered stays in place, and the later one
			// is reported and dropped.
			if (digesters.containsKey(digester.getType())) {
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("duplicate.digester", 
						IDigester.getTypeName(digester.getType()), digester.getClass().getName()));
				return;
			}
			
			digesters.put(Integer.valueOf(digester.getType()), digester);
		}
	}
	
	/**
	 * 현재 등록된 IDigester들을 기반으로 주어진 객체에 대한 적합한 Digester 객체를 찾는다.
	 * @param obj 적재될 객체
	 * @return 객체와 호환되는 Digester 객체
	 */
	public final IDigester lookupDigester(Object obj) {
		// null is looked up as Void.class so that a digester can accept it. The cache stores NULL
		// for classes no digester accepts, and that is returned as null.
		Class clazz = obj == null ? Void.class : obj.getClass();
		IDigester digester = cache.getInstance(clazz);
		return digester == NULL ? null : digester; 
	}
	
	/**
	 * 외부에서 읽어들인 참조객체를 복사한다. 복사과정 중 문제가 발생하면 예외가 발생하고 경우에 따라서 생성된 객체는
	 * 파괴될 수 있음을 고지한다.
	 * @param source 복사할 객체(참조)
	 * @return 복사된 객체(참조)
	 * @throws Throwable 예외가 발생한 경우 처리될 수 없는 모든 유형의 예외를 처리
	 */
	public final Object copy(Object source) throws Throwable {
		BufferedRandomAccessStream stream = null;
		try {
			stream = BufferedRandomAccessStream.getInstance(12);
			return copy(source, stream);
		} finally {
			ObjectFinalizer.close(stream);
		}
	}
	
	/**
	 * 외부에서 읽어들인 참조객체를 복사한다. 복사과정 중 문제가 발생하면 예외가 발생하고 경우에 따라서 생성된 객체는
	 * 파괴될 수 있음을 고지한다.
	 * @param source 복사할 객체(참조)
	 * @param stream 복사에 사용할 임시 스트림
	 * @return 복사된 객체(참조)
	 * @throws Throwable 예외가 발생한 경우 처리될 수 없는 모든 유형의 예외를 처리
	 */
	public final Object copy(Object source, BufferedRandomAccessStream stream) throws Throwable {
		InputStream in = null;
		OutputStream out = null;
		Object copy = null;
		try {
			// Earlier contents are discarded first. The output is closed before getInputStream,
			// because read mode will not open while write mode is still active.
			stream.reset();
			
			out = stream.getOutputStream();
			encode(out, source);
			out.close();
			out = null;
			
			in = stream.getInputStream();
			copy = decode(in);
			in.close();
			in = null;
		} catch (Throwable thw) {
			// A partly decoded copy is finalized before the error is rethrown.
			ObjectFinalizer._finalize(copy);
			throw thw;
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}
		return copy;
	}
	
	/**
	 * IFile, InputStream, byte[] 중 하나로 인코딩된 데이터를 복원한다.
	 * @param source IFile, InputStream, byte[] 중 하나이어야 한다.
	 * @return 복원된 객체
	 * @throws Exception
	 */
	public final Object decodeFromAnonymous(Object source) throws Exception {
		if (source == null) {
			return null;
		} else if (source instanceof InputStream) {
			// A stream passed in is left open for its caller. Streams opened here are closed.
			return decode((InputStream) source);
		} else if (source instanceof IFile) {
			InputStream in = null;
			try {
				in = ((IFile) source).getInputStream();
				return decode(in);
			} finally {
				ObjectFinalizer.close(in);
			}
		} else if (source instanceof byte[]) {
			ByteArrayInputStream in = null;
			try {
				in = ResourceContext.getByteArrayInputStream((byte[]) source);
				return decode(in);
			} finally {
				ObjectFinalizer.close(in);
			}
		}
		
		ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("unknown.decode.type", 
				source.getClass().getName()));
		return null;
	}
	
	/**
	 * 현재 InputStream 객체에서 한 객체를 복원하는 코드이다.
	 * @param in
	 * @return 복원된 객체
	 * @throws IOException
	 */
	public final Object decode(InputStream in) throws IOException {
		// read() returns -1 at end of stream. No registered type matches -1, so that case is
		// reported and null is returned.
		int readType = in.read();
		IDigester digester;
		synchronized (digesters) {
			digester = digesters.get(readType);
		}
		if (digester != null) {
			return digester.decode(in);
		}
		
		ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("read.type.is.out.of.bound", 
				String.valueOf(readType), IDigester.getTypeName(readType)));
		return null;
	}
	
	/**
	 * 현재 등록된 Digester를 이용하여 주어진 객체를 직렬화시키는 것이 가능한지 여부를 반환한다.
	 * @param object 직렬화될 객체
	 * @return 직렬화가 가능한 객체이면 true, 그렇지 않은 경우 false
	 */
	public final boolean canEncode(Object object) {
		Object obj;
		if (object instanceof ObjectDelegator) {
			obj = ((ObjectDelegator) object).getObj();
		} else {
			obj = object;
		}
		
		IDigester digester = lookupDigester(obj);
		if (digester != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 주어진 객체를 Type 정보와 함께 직렬화하여 기록한다.
	 * @param out 결과를 기록할 OutputStream
	 * @param object 주어진 객체
	 * @throws IOException
	 */
	public void encode(OutputStream out, Object object) throws IOException {
		Object obj;
		if (object instanceof ObjectDelegator) {
			obj = ((ObjectDelegator) object).getObj();
		} else {
			obj = object;
		}
		
		IDigester digester = lookupDigester(obj);
		if (digester == null) {
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("cannot.find.proper.digester", 
					obj == null ? "NULL" : obj.getClass().getName()));
			return;
		}
		
		// Only the low 8 bits of the type are written, and decode reads 0 to 255. A digester whose
		// type is outside that range cannot be read back.
		out.write(digester.getType());
		digester.encode(out, obj);
		out.flush();
	}
	
	/**
	 * 주어진 객체를 JSON 포맷으로 인코딩하여 전송한다.
	 * @param out 결과를 반환할 Writer
	 * @param object 주어진 객체
	 * @throws IOException
	 */
	public final void json(Writer out, Object object) throws IOException {
		Object obj;
		if (object instanceof ObjectDelegator) {
			obj = ((ObjectDelegator) object).getObj();
		} else {
			obj = object;
		}
		
		IDigester digester = lookupDigester(obj);
		if (digester == null) {
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("cannot.find.proper.digester", 
					obj == null ? "NULL" : obj.getClass().getName()));
			return;
		}
		
		// JSON output carries no type byte, so it cannot be read back through decode.
		digester.json(out, obj);
		out.flush();
	}
	
	private final IDigester NULL = new IDigester<Object>(-1,-1)
	{
		@Override
		public boolean accept(Class clazz) {
			return false;
		}

		@Override
		public Object decode(InputStream in) throws IOException {
			return null;
		}

		@Override
		public void encode(OutputStream out, Object obj) throws IOException {
		}

		@Override
		public void json(Writer out, Object obj) throws IOException {
			out.append("null");
		}
	};
	
	final HashedObjectContainer<Class, IDigester> cache = new HashedObjectContainer<Class, IDigester>() {
		@Override
		protected final IDigester make(Class clazz) {
			List<IDigester> list = digesters.getValueList();
			
			int length = list.size();
			
			int maxIndex = Integer.MIN_VALUE;
			IDigester returnValue = null;
			
			// Among digesters that accept the class, the highest getOrder wins. On a tie the
			// earlier one in getValueList order stays.
			for (int i = 0; i < length; i++) {
				IDigester digester = list.get(i);
				if (digester.accept(clazz)) {
					if (maxIndex < digester.getOrder()) {
						maxIndex = digester.getOrder();
						returnValue = digester;
					}
				}
			}
			
			return returnValue == null ? NULL : returnValue;
		}
	};
	
	static {
		ThreadAttribute.regist(THREAD_ATTR_TEMP_COMPRESS, "stream.serialize.temp.compress.disable.flag");
	}
}
