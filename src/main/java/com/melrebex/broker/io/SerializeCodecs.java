/*
 * Encodes and decodes values for the broker's byte stream format, writes a map as escaped text,
 * and writes JSON. Scalars become fixed-width byte groups built by BitsUtil in pooled arrays, and
 * strings become byte runs ended by a zero byte. Containers write an int count and then each
 * element through the shared StreamSerializer. The array, collection and stream map codecs and the
 * JSON array and map writers register the container with SerialCycleIndicator before walking it
 * and unregister it in finally, and pass elements through filterUnknownObject or
 * revertUnknownObject. Most failures go to ExceptionGW, and methods with a result then return
 * null.
 */
package com.melrebex.broker.io;

import com.melrebex.broker.io.serialize.IDigester;
import com.melrebex.broker.io.serialize.StreamDigesterObjectFactory;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.IFile;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.param.CommonDataSheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static codec methods and the constants and shared serializer they use.
 */
public final class SerializeCodecs
{
	/**
	 * Shared serializer for every element, key and value these methods write or read; it is
	 * fetched once when the class loads.
	 */
	private static final StreamSerializer			serializer			= StreamSerializer.getSerializer();
	/**
	 * Byte written in place of any zero byte inside an encoded string, because a zero would end
	 * the string early.
	 */
	private final static byte	BLANK_SITCH_BYTE	= (byte)' ';
	/**
	 * Terminator byte that closes each encoded string; decodeString stops reading at it.
	 */
	private final static byte	STRINIG_FINALIZE	= (byte)0;
	/**
	 * True is written as the character '0' and false (next line) as '1'; decodeBoolean accepts
	 * only these two bytes.
	 */
	private final static byte	BOOLEAN_TRUE		= (byte)'0';
	private final static byte	BOOLEAN_FALSE		= (byte)'1';

	public final static void encodeStreamSerializable(final StreamSerializable source,final OutputStream out) throws IOException
	{
		// A non-null target class name is written instead of the runtime class, so the reader
		// creates that class; null falls back to the concrete class name. The name goes first
		// because decodeStreamSerializable needs it before it can create the object.
		String className = source.getTargetClassName();
		StreamSerializer.record(out,className == null?source.getClass().getName():className);
		source.serialize(out);
	}
	public final static <T extends StreamSerializable> T decodeStreamSerializable(final InputStream in,final Class<T> target) throws IOException
	{
		// Reads back the class name written by encodeStreamSerializable; the object's own bytes
		// follow it.
		String className = (String)StreamSerializer.load(in);
		return decodeStreamSerializable(className,in,target);
	}
	public final static <T extends StreamSerializable > T decodeStreamSerializable(final String className,final InputStream in,final Class<T> target) throws IOException
	{
		Class clazz;
		try
		{
			// Names are resolved through DigestClassLoader; an unknown name becomes an IOException
			// carrying the original message.
			clazz = DigestClassLoader.getClassloader().loadClass(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new IOException(e.toString());
		}
		// A null target skips both type checks. A class that does not fit the target is reported
		// through ExceptionGW and yields null without reading the object's bytes, so the stream is
		// left before them.
		if(target != null && !target.isAssignableFrom(clazz))
		{
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("stream.serializable.decode.type.is.invalid",target.getName(),clazz.getName()));
			return null;
		}
		Object object = null;
		try
		{
			// The instance is built by reflection and then fills itself from the stream; any
			// failure, including one inside deserialize, is reported and turns into null.
			object = ReflectUtil.newInstance(clazz);
			if(target != null && !target.isInstance(object))
			{
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("stream.serializable.decode.create.instance.fail",clazz.getName()));
				return null;
			}
			T ret = (T)object;
			ret.deserialize(in);
			return ret;
		}
		catch(Throwable thw)
		{
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("stream.serializable.decode.create.instance.fail",clazz.getName()),thw);
			return null;
		}
	}
	public final static void encodeJavaSerializable(final OutputStream out,final Serializable obj) throws IOException
	{
		OutputStreamDelegator delegate = null;
		ObjectOutputStream oos = null;
		try
		{
			// The caller's stream is wrapped in OutputStreamDelegator before the
			// ObjectOutputStream is built on it; both are closed in finally, the object stream
			// first.
			delegate = new OutputStreamDelegator(out);
			oos = new ObjectOutputStream(delegate);
			oos.writeObject(obj);
			// flush pushes the buffered object bytes out before the streams are closed.
			oos.flush();
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		finally
		{
			ObjectFinalizer.close(oos);
			ObjectFinalizer.close(delegate);
		}
	}
	public final static Serializable decodeJavaSerializable(final InputStream in) throws IOException
	{
		InputStreamDelegator delegate = null;
		ObjectInputStream ois = null;
		try
		{
			// The input is wrapped in InputStreamDelegator under the ObjectInputStream, and both
			// are closed in finally in the same order as in encodeJavaSerializable.
			delegate = new InputStreamDelegator(in);
			ois = new ObjectInputStream(delegate);
			// A class that is missing on read becomes an IOException with the original message.
			Serializable value = (Serializable)ois.readObject();
			return value;
		}
		catch(ClassNotFoundException e)
		{
			throw new IOException(e.toString());
		}
		finally
		{
			ObjectFinalizer.close(ois);
			ObjectFinalizer.close(delegate);
		}
	}
	public final static void encodeArray(final Object[] list,final OutputStream out) throws IOException
	{
		final int size = list.length;
		// The element count goes before the elements so the reader knows how many to decode.
		encodeInteger(size,out);
		boolean create = false;
		try
		{
			// registIndicator's result picks the cleanup: true leads to removeStruct and false to
			// removeIndicator, and the finally runs it even when an element fails to encode.
			create = SerialCycleIndicator.registIndicator(list);
			// Each element passes through filterUnknownObject before the shared serializer writes
			// it.
			for(final Object obj:list) serializer.encode(out,SerialCycleIndicator.filterUnknownObject(obj));
		}
		finally
		{
			if(create)SerialCycleIndicator.removeStruct(list);
			else SerialCycleIndicator.removeIndicator(list);
		}
	}
	public final static void encodeCollection(final Collection list,final OutputStream out) throws IOException
	{
		final int size = list.size();
		encodeInteger(size,out);
		boolean create = false;
		try
		{
			// Same count-then-elements layout and cycle registration as encodeArray, so either
			// form reads back with decodeCollection.
			create = SerialCycleIndicator.registIndicator(list);
			for(final Object obj:list) serializer.encode(out,SerialCycleIndicator.filterUnknownObject(obj));
		}
		finally
		{
			if(create)SerialCycleIndicator.removeStruct(list);
			else SerialCycleIndicator.removeIndicator(list);
		}
	}
	public final static List decodeCollection(final InputStream in) throws IOException
	{
		// Starts from a list the factory makes with 10 as its argument and fills it from the
		// stream.
		List value = StreamDigesterObjectFactory.getListInstance(10);
		decodeCollection(in,value);
		return value;
	}
	public final static void decodeCollection(final InputStream in,final List list) throws IOException
	{
		// Reads the count and then that many elements, each restored through revertUnknownObject
		// before it is appended to the given list.
		final int size = decodeInteger(in);
		boolean create = false;
		try
		{
			create = SerialCycleIndicator.registIndicator(list);
			for(int i  = 0;i < size; ++i)
			{
				Object obj = serializer.decode(in);
				list.add(SerialCycleIndicator.revertUnknownObject(obj));
			}
		}
		catch(Throwable thw)
		{
			// A failure is logged, then handed to ExceptionGW with code -1; elements added before
			// it stay in the list.
			CommonLogGW.error(ResourceContext.getBundledMessage("decode.collection.error"),thw);
			ExceptionGW.filterThrowable(-1,ResourceContext.getBundledMessage("decode.collection.error"),thw);
		}
		finally
		{
			if(create)SerialCycleIndicator.removeStruct(list);
			else SerialCycleIndicator.removeIndicator(list);
		}
	}
	/**
	 * Writes each entry as key=value followed by a comma, the last one too, so a=1 and b=x,y
	 * become a=1,b=x\,y, in iteration order. Keys and values are turned into text with
	 * String.valueOf, so null is written as the text null.
	 */
	public final static void encodeMap(Map map,final Appendable append) throws IOException
	{
		final Set<Map.Entry> set = map.entrySet();
		for(final Map.Entry entry:set)
		{
			encodeMapEntry(map,entry,append);
			append.append(',');
		}
	}
	private final static void encodeMapEntry(Map map,final Map.Entry entry,final Appendable append) throws IOException
	{
		encodeMapElement(String.valueOf(entry.getKey()),append);
		append.append('=');
		encodeMapElement(String.valueOf(entry.getValue()),append);
	}	
	/**
	 * Puts a backslash before backslash, comma and equals, and writes newline, carriage return and
	 * tab as \n, \r and \t; these are exactly the escapes decodeMap reverses.
	 */
	final private static void encodeMapElement(final String source,final Appendable append) throws IOException
	{
		final int length = source.length();
		char elm;
		for(int i = 0;i < length;++i)
		{
			elm = source.charAt(i);
			switch(elm)
			{
			case '\\':
				append.append('\\');
				append.append(elm);
				break;
			case ',':
			case '=':
				append.append('\\');
				append.append(elm);
				break;
			case '\n':
				append.append("\\n");
				break;
			case '\r':
				append.append("\\r");
				break;
			case '\t':
				append.append("\\t");
				break;
			default:
				append.append(elm);
				break;
			}	
		}
	}
	/**
	 * Splits text in the form encodeMap(Map,Appendable) writes: characters gather in a pooled
	 * buffer, '=' ends the key, and ',' ends the value and stores the pair. A null source does
	 * nothing.
	 */
	public final static void decodeMap(Map map,final String source)
	{
		if(source == null) return;
		final int length = source.length();
		StringBuffer buffer = null;
		try
		{
			buffer = ResourceContext.getAppendable();
			char elm,tmp;
			String key = null,value = null;
			boolean append = false;
			for(int i = 0;i < length;++i)
			{
				elm = source.charAt(i);
				switch(elm)
				{
				case '\\':
					// The character after a backslash is taken as it is, except n, r and t, which
					// become control characters; a backslash at the very end makes charAt throw,
					// which the catch below reports.
					tmp = source.charAt(++i);
					switch(tmp)
					{
					case 'n':
						elm = '\n';
						break;
					case 'r':
						elm = '\r';
						break;
					case 't':
						elm = '\t';
						break;
					default:
						elm = tmp;
						break;
					}
					buffer.append(elm);
					append = true;
					break;
				case '=':
					key = buffer.toString();
					buffer.setLength(0);
					append = false;
					break;
				case ',':
					value = buffer.toString();
					buffer.setLength(0);
					append = false;
					// A segment with no '=' before its comma has no key and is dropped, so a,b=1,
					// adds only b=1.
					if(key != null) map.put(key,value);
					key = null;
					value = null;
					break;
				default:
					buffer.append(elm);
					append = true;
					break;
				}
			}
			
			// Text left without a closing comma is still stored: after a key it becomes the value,
			// otherwise it becomes a key with a blank value, so a trailing c gives c mapped to
			// blank. A trailing b= stores nothing, because '=' cleared the flag.
			if(append)
			{
				if(key == null)
				{
					key = buffer.toString();
					value = Constant.BLANK_STRING;
				}
				else
				{
					value = buffer.toString();
				}
				map.put(key,value);
			}			
		}
		catch(Throwable thw)
		{
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("map.decode.error",source),thw);
		}
		finally
		{
			// The pooled buffer is returned even when parsing fails.
			ResourceContext.recycleAppendable(buffer);
		}
	}
	public final static void encodeMap(Map map,final OutputStream out) throws IOException
	{
		// A null map is written as count 0 with no entries, so it reads back as an empty map.
		final int size = map == null?0:map.size();
		int count = 0;
		encodeInteger(size,out);
		if(map == null) return;
		boolean create = false;
		try
		{
			create = SerialCycleIndicator.registIndicator(map);
			// A SequenceMap is walked by index, which keeps its order in the output; other maps
			// follow their entry set.
			if(map instanceof SequenceMap)
			{
				SequenceMap<Object,Object> seq = (SequenceMap<Object,Object>)map;
				Object key,value;
				for(int i = 0;i < size;i++)
				{
					key = seq.getKeyByIndex(i);
					value = seq.getValueByIndex(i);
					_encodeMapElement(map,out,key,value);
					count++;
				}
			}
			else
			{
				final Set<Map.Entry> set = map.entrySet();
				Object key,value;
				for(final Map.Entry entry:set)
				{
					key = entry.getKey();
					value = entry.getValue();
					_encodeMapElement(map,out,key,value);
					count++;
				}
			}
		}
		finally
		{
			if(create)SerialCycleIndicator.removeStruct(map);
			else SerialCycleIndicator.removeIndicator(map);
		}
		// The count written up front is compared with the entries actually written; a mismatch is
		// reported through ExceptionGW after the bytes are already out.
		if(count != size)
		{
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("encode.result.count.different"));
		}
	}
	private final static void _encodeMapElement(Map<Object,Object> map,final OutputStream out,Object key,Object value) throws IOException
	{
		// Key then value, each through filterUnknownObject; decodeMap(InputStream,Map) reads them
		// in this order.
		serializer.encode(out,SerialCycleIndicator.filterUnknownObject(key));
		serializer.encode(out,SerialCycleIndicator.filterUnknownObject(value));
	}
	public final static void decodeMap(final InputStream in,Map map) throws IOException
	{
		final int size = decodeInteger(in);
		boolean create = false;
		try
		{
			create = SerialCycleIndicator.registIndicator(map);
			Object k,v;
			for(int i = 0;i < size;++i)
			{
				k = serializer.decode(in);
				v = serializer.decode(in);
				// Both key and value are restored with revertUnknownObject before the put; a
				// failure is reported through ExceptionGW and entries already put remain.
				map.put(SerialCycleIndicator.revertUnknownObject(k),SerialCycleIndicator.revertUnknownObject(v));
			}
		}
		catch(Throwable thw)
		{
			ExceptionGW.filterThrowable("map decode fail",thw);
		}
		finally
		{
			if(create)SerialCycleIndicator.removeStruct(map);
			else SerialCycleIndicator.removeIndicator(map);
		}
	}
	public final static Map decodeMap(final InputStream in) throws IOException
	{
		// The factory supplies the target map, called with -1 as its size argument.
		Map map = StreamDigesterObjectFactory.getMapInstance(-1);
		decodeMap(in,map);
		return map;
	}
	public final static void encodeString(final String value,final OutputStream out) throws IOException
	{
		// The default charset here is IDigester.getDigestCharset(), while the one-argument
		// decodeString uses Constant.FILE_ENCODING, so a round trip through the one-argument forms
		// needs both to name the same charset.
		encodeString(value,out,IDigester.getDigestCharset());
	}
	public final static void encodeString(final String value,final OutputStream out,final String charsetName) throws IOException
	{
		if(value != null)
		{
			final byte[] source = value.getBytes(charsetName);
			// Zero bytes in the encoded text are replaced with spaces so that the only zero is the
			// terminator; such characters read back as spaces.
			for(int i = 0;i < source.length;++i) if(source[i] == STRINIG_FINALIZE) source[i] = BLANK_SITCH_BYTE;
			out.write(source,0,source.length);
		}
		// A null value writes just the terminator, which decodes as the blank string, so null and
		// empty read back the same. The stream is flushed after every string.
		out.write(STRINIG_FINALIZE);
		out.flush();
	}
	public final static String decodeString(final InputStream in) throws IOException
	{
		return decodeString(in,Constant.FILE_ENCODING);
	}
	public final static String decodeString(final InputStream in,final String charsetName) throws IOException
	{
		String value;
		ByteArrayOutputStream buffer = null;
		try
		{
			buffer = new ByteArrayOutputStream();
			byte source;
			// Reads one byte at a time until the terminator or the end of the stream; reaching the
			// end with no terminator returns what was read so far.
			for(int read = 0;(read = in.read()) != -1;)
			{
				source = (byte)read;
				if(source == STRINIG_FINALIZE) break;
				buffer.write(source);
			}
			// No bytes give Constant.BLANK_STRING; a null charset falls back to
			// Constant.FILE_ENCODING.
			value = buffer.size() > 0?buffer.toString(charsetName == null?Constant.FILE_ENCODING:charsetName):Constant.BLANK_STRING;
		}
		finally
		{
			ObjectFinalizer.close(buffer);
		}
		return value;
	}	
	public final static void encodeBoolean(boolean bool,final OutputStream out) throws IOException
	{
		out.write(bool?BOOLEAN_TRUE:BOOLEAN_FALSE);
	}
	public final static boolean decodeBoolean(final InputStream in) throws IOException
	{
		final int read = in.read();
		switch(read)
		{
		case BOOLEAN_TRUE:
			return true;
		case BOOLEAN_FALSE:
			return false;
		}
		// Any other byte, including -1 at the end of the stream, is an error that names the byte
		// read.
		throw new RuntimeException(new StringBuilder("boolean.read.invalid:").append(String.valueOf(read)).toString());
	}
	public final static void encodeByte(final byte val,final OutputStream out) throws IOException
	{
		out.write((int)val);
	}
	public final static byte decodeByte(final InputStream in) throws IOException
	{
		int parsed = in.read();
		return BitsUtil.getByte(parsed);
	}
	public final static void encodeShort(short val,final OutputStream out) throws IOException
	{
		byte[] buffer = null;
		try
		{
			// Short.SIZE/Byte.SIZE is 16/8, so 2 bytes are written from the pooled array, which
			// goes back to the pool in finally.
			buffer = ResourceContext.getByteArray(1);
			BitsUtil.putShort(buffer,0,val);
			out.write(buffer,0,Short.SIZE/Byte.SIZE);
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static short decodeShort(final InputStream in) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(1);
			// readFully must supply exactly 2 bytes before BitsUtil rebuilds the short.
			IOUtil.readFully(in,buffer,0,Short.SIZE/Byte.SIZE);
			short val = BitsUtil.getShort(buffer,0);
			return val;
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static void encodeInteger(int val,final OutputStream out) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(2);
			BitsUtil.putInt(buffer,0,val);
			// Integer.SIZE/Byte.SIZE is 32/8, so every int is written as 4 bytes; each count
			// prefix of the container encodings has this fixed width.
			out.write(buffer,0,Integer.SIZE/Byte.SIZE);
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static int decodeInteger(final InputStream in) throws IOException
	{
		return _read(in,null);
	}	
	public final static int decodeInteger(final RandomAccessFile raf) throws IOException
	{
		return _read(null,raf);
	}
	/**
	 * Reads 4 bytes from the stream when one is given, otherwise from the RandomAccessFile, so the
	 * stream wins when both are non-null.
	 */
	final static int _read(final InputStream in,final RandomAccessFile raf) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(2);
			if(in == null) IOUtil.readFully(raf,buffer,0,Integer.SIZE/Byte.SIZE);
			else IOUtil.readFully(in,buffer,0,Integer.SIZE/Byte.SIZE);
			int val = BitsUtil.getInt(buffer,0);
			return val;
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static void encodeLong(long val,final OutputStream out) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(3);
			BitsUtil.putLong(buffer,0,val);
			// Long.SIZE/Byte.SIZE is 64/8, so a long takes 8 bytes, and decodeLong reads back the
			// same 8.
			out.write(buffer,0,Long.SIZE/Byte.SIZE);
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static long decodeLong(final InputStream in) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(3);
			IOUtil.readFully(in,buffer,0,Long.SIZE/Byte.SIZE);
			long val = BitsUtil.getLong(buffer,0);
			return val;
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static void encodeFloat(float val,final OutputStream out) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(2);
			BitsUtil.putFloat(buffer,0,val);
			// Float.SIZE/Byte.SIZE is 32/8, so a float takes 4 bytes.
			out.write(buffer,0,Float.SIZE/Byte.SIZE);
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static float decodeFloat(final InputStream in) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(2);
			IOUtil.readFully(in,buffer,0,Float.SIZE/Byte.SIZE);
			float val = BitsUtil.getFloat(buffer,0);
			return val;
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static void encodeDouble(double val,final OutputStream out) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(3);
			BitsUtil.putDouble(buffer,0,val);
			// Double.SIZE/Byte.SIZE is 64/8, so a double takes 8 bytes.
			out.write(buffer,0,Double.SIZE/Byte.SIZE);
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static double decodeDouble(final InputStream in) throws IOException
	{
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(3);
			IOUtil.readFully(in,buffer,0,Double.SIZE/Byte.SIZE);
			double val = BitsUtil.getDouble(buffer,0);
			return val;
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}
	public final static void encodeFile(final IFile file,final OutputStream out) throws Exception
	{
		// The file object writes its own bytes; decodeFile reads them back into an instance the
		// factory makes.
		file.serialize(out);
	}
	public final static IFile decodeFile(final InputStream in) throws Exception
	{
		IFile file = null;
		try
		{
			file = StreamDigesterObjectFactory.getFileInstance();
			file.deserialize(in);
			return file;
		}
		catch(Throwable thw)
		{
			// On any failure the partly read file is closed before the error is reported, and null
			// is returned.
			ObjectFinalizer.close(file);
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("file.decode.fail"),thw);
			return null;
		}
	}
	public final static void encodeSerialCycleIndicator(final SerialCycleIndicator indicator,final OutputStream out) throws IOException
	{
		// Only the distance is written, as a 4-byte int; decodeSerialCycleIndicator rebuilds the
		// indicator from it.
		encodeInteger(indicator.getDistance(),out);
	}
	public final static SerialCycleIndicator decodeSerialCycleIndicator(final InputStream in) throws IOException
	{
		int distance = decodeInteger(in);
		return new SerialCycleIndicator(distance);
	}
	public final static ArrayMap decodeArrayMap(final InputStream in) throws IOException
	{
		ArrayMap map = new ArrayMap();
		decodeArrayMap(map,in);
		return map;
	}
	public final static void decodeArrayMap(final ArrayMap map,final InputStream in) throws IOException
	{
		// Unlike decodeMap, keys and values are put as decoded, with no cycle registration and no
		// revertUnknownObject step.
		final int size = decodeInteger(in);
		Object k,v;
		for(int i = 0;i < size;++i)
		{
			k = serializer.decode(in);
			v = serializer.decode(in);
			map.put(k,v);
		}
	}
	public final static void encodeArrayMap(final ArrayMap map,final OutputStream out) throws IOException
	{
		final int size = map.size();
		encodeInteger(size,out);
		Object k,v;
		for(int i = 0;i < size;++i)
		{
			k = map.getKeyByIndex(i);
			v = map.getValueByIndex(i);
			// A pair the serializer cannot encode is replaced by key _ and a blank value, not
			// skipped, so the count written above still matches the number of pairs that follow.
			if(!serializer.canEncode(k) || !serializer.canEncode(v))
			{
				k = "_";
				v = Constant.BLANK_STRING;
			}
			serializer.encode(out,k);
			serializer.encode(out,v);
		}
	}
	public final static void convert(final ISelector selector,final CommonDataSheet dataSheet)
	{
		try
		{
			// Opens the selector, takes its parameter names and count as headers, then builds one
			// Object[] per row by looking up each header and passing the value through
			// CommonDataSheet.filterObject. A failure is reported with the key
			// sheet.convert.error; rows added before it stay in the data sheet.
			selector.open();
			String[] headers = selector.getParameterList();
			int length = selector.getParameterLength();
			dataSheet.setHeaders(headers,length);
			Object[] values;
			Object obj;
			while(selector.next())
			{
				values = new Object[length];
				for(int i = 0;i < length;++i)
				{
					obj = selector.getObject(headers[i]);
					values[i] = CommonDataSheet.filterObject(obj);
				}
				dataSheet.addRecords(values);
			}
		}
		catch(Throwable thw)
		{
			ExceptionGW.filterThrowable("sheet.convert.error",thw);
		}
	}
	public final static ISheet convert(final CommonDataSheet dataSheet)
	{
		ISheet sheet = null;
		try
		{
			// Creates a sheet from the factory, sets the data sheet's headers, appends each record
			// in order and ends with endAppend; on failure the sheet is closed and null is
			// returned.
			sheet = StreamDigesterObjectFactory.getSheetInstance();
			sheet.initTable(dataSheet.getHeaders());
			List<Object[]> records = dataSheet.getRecords();
			int recordSize = records.size();
			Object[] obj;
			for(int i = 0;i < recordSize;++i)
			{
				obj = records.get(i);
				sheet.appendRecord(obj);
			}
			sheet.endAppend();
			return sheet;
		}
		catch(Throwable thw)
		{
			ObjectFinalizer.close(sheet);
			ExceptionGW.filterThrowable("datasheet.convert.error",thw);
			return null;
		}
	}
	public final static void jsonPrimitive(final Object obj,final Writer out) throws IOException
	{
		// Writes toString with no quotes or escaping, so the value's text must already be valid
		// JSON.
		out.append(obj.toString());
	}
	public final static void jsonString(final Object obj,final Writer out) throws IOException
	{
		// Wraps the text in quotes, puts a backslash before quote, backslash and slash, and writes
		// backspace, newline, carriage return, form feed and tab as short escapes; a"b/c comes out
		// as "a\"b\/c". All other characters, other control characters included, are written as
		// they are.
		final String source = obj.toString();
		final int length = source.length();
		char elm;
		out.append('"');
		for(int i = 0;i < length;++i)
		{
			elm = source.charAt(i);
			switch(elm)
			{
			case '"':
			case '\\':
			case '/':
				out.append('\\');
				out.append(elm);
				break;
			case '\b':
				out.append('\\');
				out.append('b');
				break;
			case '\n':
				out.append('\\');
				out.append('n');
				break;
			case '\r':
				out.append('\\');
				out.append('r');
				break;
			case '\f':
				out.append('\\');
				out.append('f');
				break;
			case '\t':
				out.append('\\');
				out.append('t');
				break;
			default:
				out.append(elm);
				break;
			}
		}
		out.append('"');
	}

	public final static void jsonSheet(final ISheet sheet,final Writer out) throws IOException
	{
		// Opens the sheet and writes each row, rendered by jsonMap from getCurrentAsMap, into a
		// JSON array with commas only between rows; a sheet with no rows gives [].
		sheet.open();
		out.append('[');
		boolean append = false;
		while(sheet.next())
		{
			if(append)
			{
				out.append(',');
			}
			else
			{
				append = true;
			}
			SerializeCodecs.jsonMap(sheet.getCurrentAsMap(),out);
		}
		out.append(']');
	}

	public final static void jsonArray(final Object[] list,final Writer out) throws IOException
	{
		boolean create = false;
		try
		{
			// Same cycle registration and paired cleanup as encodeArray, with the closing bracket
			// written inside the try.
			create = SerialCycleIndicator.registIndicator(list);
			out.append('[');
			boolean append = false;
			// The flag puts a comma before every element except the first.
			for(final Object obj:list)
			{
				if(append)
				{
					out.append(',');
				}
				else
				{
					append = true;
				}
				serializer.json(out,SerialCycleIndicator.filterUnknownObject(obj));
			}
			out.append(']');
		}
		finally
		{
			if(create)SerialCycleIndicator.removeStruct(list);
			else SerialCycleIndicator.removeIndicator(list);
		}
	}
	public final static void jsonMap(Map map,final Writer out) throws IOException
	{
		boolean create = false;
		// Size is taken before iterating and compared afterwards with the number of pairs written,
		// as in encodeMap(Map,OutputStream).
		final int size = map.size();
		int count = 0;
		try
		{
			create = SerialCycleIndicator.registIndicator(map);
			out.append('{');
			if(map instanceof SequenceMap)
			{
				SequenceMap<Object,Object> seq = (SequenceMap<Object,Object>)map;
				Object key,value;
				for(int i = 0;i < size;++i)
				{
					// Commas go between pairs, and index order keeps a SequenceMap's own order.
					if(i != 0) out.append(',');
					key = seq.getKeyByIndex(i);
					value = seq.getValueByIndex(i);
					_jsonMapElement(map,out,key,value);
					count++;
				}
			}
			else
			{
				boolean append = false;
				final Set<Map.Entry> set = map.entrySet();
				Object key,value;
				for(final Map.Entry entry:set)
				{
					if(append)
					{
						out.append(',');
					}
					else
					{
						append = true;
					}
					key = entry.getKey();
					value = entry.getValue();
					_jsonMapElement(map,out,key,value);
					count++;
				}
			}
			out.append('}');
		}
		finally
		{
			if(create)SerialCycleIndicator.removeStruct(map);
			else SerialCycleIndicator.removeIndicator(map);
		}
		if(count != size)
		{
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("encode.result.count.different"));
		}
	}


	private final static void _jsonMapElement(Map<Object,Object> map,final Writer out,Object key,Object value) throws IOException
	{
		// The key is turned into text with toString before it is serialized, so every object key
		// is a JSON string, and a null key makes toString throw; only the value goes through
		// filterUnknownObject.
		serializer.json(out,key.toString());
		out.append(':');
		serializer.json(out,SerialCycleIndicator.filterUnknownObject(value));
	}
}
