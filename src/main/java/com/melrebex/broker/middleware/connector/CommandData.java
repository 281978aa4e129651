/*
 * Carries one message between client and server: a header of transaction id, process id and
 * message type, plus three lazily created maps. The source map holds input and is sent with
 * requests. The result map holds output and is sent with responses. The temp map holds local
 * objects and is never serialized. serialize and deserialize write and read the header in the same
 * order, then choose the body by message type. The top-level maps share a change listener that
 * sets modify, which tells getDescription to rebuild its cached text. Static preset instances
 * cover the header-only control messages.
 */
package com.melrebex.broker.middleware.connector;

import com.melrebex.broker.annotation.StaticInstanciateMethod;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.Descriptable;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.SequenceMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 服务请求，处理控制信息
 */
public final class CommandData extends CloseAdapter implements StreamSerializable, Descriptable{

	//工厂方法
	@StaticInstanciateMethod
	public static final CommandData getInstance(){
		// Each call builds a new instance, so each one gets its own transaction id from the shared
		// counter.
		CommandData data = new CommandData();
		return data;
	}
	
	/** 过程上下文名称INDEX */
	public static final String PROCESS_CONTEXT_INDEX = "PROCESS_CONTEXT";	
	/** 数据请求来源INDEX */
	public static final String PROCESS_REQUEST_SOURCE_INDEX = "REQUEST_SOURCE";
	/** 数据请求目标INDEX */
	public static final String PROCESS_REQUEST_DESTINATION_INDEX = "REQUEST_DESTINATION";
	
	/** 类型：进程请求 */
	public static final byte MESSAGE_TYPE_REQUEST = 0X00;
	/** 类型：进程请求失败 */
	public static final byte MESSAGE_TYPE_REQUEST_FAIL = 0X01;
	
	/** 类型：进程响应 */
	public static final byte MESSAGE_TYPE_RESPONSE = (byte)0XFF;
	public static final byte MESSAGE_TYPE_RESPONSE_C_CHARP = (byte)0X0A;
	
	//握手命令
	@Deprecated
	public static final byte MESSAGE_TYPE_HANDSHAKE = (byte)0XFE;
	
	/** 类型：进程结束字符 */
	public static final byte MESSAGE_TYPE_GOODBYE = (byte)0XFD;
	public static final byte MESSAGE_TYPE_GOODBYE_C_CHARP = (byte)0X63;
	
	/**
	 * 广播请求/响应
	 */
	@Deprecated
	public static final byte MESSAGE_TYPE_BROADCAST_REQUEST = (byte)0XFC;
	@Deprecated
	public static final byte MESSAGE_TYPE_BROADCAST_RESPONSE = (byte)0XFB;
	
	/**
	 * 分布式事务
	 */
	public static final byte MESSAGE_TYPE_COMMIT = (byte)0XFA;
	public static final byte MESSAGE_TYPE_ROLLBACK = (byte)0XF9;
	
	/**
	 * ping message
	 */
	public static final byte MESSAGE_TYPE_PINGPONG = (byte)0XF8;
	
	/** 事务开始时的信号 */
	public static final byte MESSAGE_TYPE_BEGIN_TRAN = (byte)0XF7;
	
	//输入域
	private ArrayMap<String,Object> source = null; 
	
	//输出域
	private ArrayMap<String,Object> result = null;	
	
	//临时域，存放不必在Client/Server间传送的对象，如I/OStream,HttpSession
	private ArrayMap<String,Object> temp = null;
	
	//事务ID
	long transactionId = 0;
	
	//数据是否发生修改
	private boolean modify = false;
	
	//描述
	private String desc = null;

	//构造器
	protected CommandData(){
		// Takes the next value of the static counter, so ids rise by one for each construction and
		// each clear().
		super(true);
		transactionId = getTransactionId();
	}
	
	@Override
	public String getTargetClassName(){
		return null;
	}
	
	@Override
	protected void innerClose() {
		// Each map is finalized before its reference is dropped, so a later accessor starts again
		// with a fresh empty map.
		ObjectFinalizer.finalizeMap(source);
		source = null;
		ObjectFinalizer.finalizeMap(result);
		result = null;
		ObjectFinalizer.finalizeMap(temp);
		temp = null;
	}
	
	//设置数据变化的监听者
	private final ArrayMap.Listener<String,Object> changeListener = new ArrayMap.Listener<String,Object>(){
		@Override
		protected void changeEntries(){
			// Only the maps built with this listener mark the instance as modified; getDescription
			// reads the flag to decide whether its cached text is stale.
			modify = true;
		}
	};
	
	/** 客户进程标识 */
	String processId = null;
	
	/**
	 * 获取进程标识
	 */
	public final String getProcessId(){
		return processId;
	}
	
	/**
	 * 设置进程表示
	 * @param pId	进程标识
	 */
	public final void setProcessId(String pId){
		processId = pId;
	}
	
	//消息类型(Server)
	byte messageType = 0X00;
	
	/**
	 * messageType starts at 0x00, the value of MESSAGE_TYPE_REQUEST, so a fresh instance
	 * serializes as a request until another type is set.
	 */
	public final byte getMessageType(){
		return messageType;
	}
	
	public final void setMessageType(byte mType){
		messageType = mType;
	}
	
	//错误堆栈
	Throwable errStack = null;
	
	/**
	 * 设置错误堆栈
	 * @param thw
	 */
	public void setError(Throwable thw){
		errStack = thw;
	}
	
	/**
	 * 是否请求出错
	 */
	public boolean isError(){
		// isError and isSuccess both test only errStack, so exactly one of them is true.
		if (errStack != null)
			return true;
		return false;
	}
	
	/**
	 * 是否请求执行成功
	 */
	public boolean isSuccess(){
		if (errStack == null)
			return true;
		return false;
	}
	
	/**
	 * 错误堆栈
	 */
	public Throwable getError(){
		return errStack;
	}
	
	//取消息内容串
	public String getErrorMessage(){
		// The filter returns "OK" when no error is set.
		return MessageFilter.getFilter().filter(errStack);
	}
	
	/**
	 * 创建source Map
	 * @param index
	 */
	public synchronized Map createSourceMap(String index){
		if (source == null)
			source = new ArrayMap<String,Object>(changeListener);

		// An existing entry is cast to Map, so a non-Map value already stored under index throws
		// ClassCastException.
		if (source.containsKey(index))
			return (Map)source.get(index);
		
		// The nested map is built without changeListener, so writes inside it do not set modify;
		// the put on the outer map does.
		Map map = new ArrayMap<String,Object>();
		source.put(index, map);
		return map;
	}

	/**
	 * Creates the map on first use, so callers never get null.
	 */
	public final synchronized SequenceMap<String,Object> getSourceMap(){
		if (source == null)
			source = new ArrayMap<String,Object>(changeListener);
		
		return source;
	}
	
	public final synchronized SequenceMap<String,Object> extractSourceMap(){
		// When no source exists, a detached empty map is returned and the field stays null.
		if (source == null)
			return new ArrayMap<String,Object>();
		
		ArrayMap<String,Object> value = source;
		source = null;
		//设置监听器为null.不然Map为空时仍会监听到下面setListener方法引发的
		//changeEntire调用
		value.setListener(null);
		return value;
	}
	
	public final synchronized Object extractSource(String key){
		if (source == null)
			return null;
		else{
			return source.remove(key);
		}
	}
	
	public final synchronized Object getSource(String key){
		if (source == null)
			return null;
		else{
			return source.get(key);
		}
	}
	
	public final synchronized void setSource(String key,Object value){
		
		// A null value is stored as Constant.BLANK_STRING, so the key still exists afterwards; any
		// value it replaces is passed to _finalize.
		Object obj = getSourceMap().put(key, value != null ? value : Constant.BLANK_STRING);
		ObjectFinalizer._finalize(obj);
	}
	
	/**
	 * 创建一个resultMap
	 */
	public final synchronized SequenceMap<String,Object> getResultMap(){
		if (result == null)
			result = new ArrayMap<String,Object>(changeListener);
		
		return result;
	}
	
	public final synchronized SequenceMap<String,Object> extractResultMap(){
		if (result == null)
			return new ArrayMap<String,Object>();
		
		// The listener is removed before the map is handed out, so the caller's later edits do not
		// mark this instance modified.
		result.setListener(null);
		SequenceMap<String,Object> value = result;
		result = null;
		return value;
	}
	
	/**
	 * 切换执行步骤，完成步骤间数据交换
	 * @param source
	 */
	public final synchronized void switchResultMap(CommandData source){
		//清除原始数据
		if (result != null){
			// The old result map is finalized before it is replaced.
			result.setListener(null);
			ObjectFinalizer.finalizeMap(result);
			result = null;
		}
		//交换Map
		result = source.result;
		source.result = null;
	}
	
	public final synchronized Object extractResult(Object key){
		return result == null ? null : result.remove(key);
	}
	
	public final synchronized Object getResult(Object key){
		return result == null ? null : result.get(key);
	}
	
	public final synchronized void setResult(String key,Object value){
		
		// Follows the same null-to-placeholder and finalize rule as setSource.
		Object obj = getResultMap().put(key, value != null ? value : Constant.BLANK_STRING);
		ObjectFinalizer._finalize(obj);
	}
	
	public final synchronized SequenceMap<String,Object> getTempMap(){
		if (temp == null){
			temp = new ArrayMap<String,Object>(changeListener);
		}
		
		return temp;
	}
	
	public final synchronized Object getTemp(Object key){
		return temp == null ? null : temp.get(key);
	}
	
	public final synchronized void setTemp(String key,Object value){
		
		Object obj = getTempMap().put(key, value != null ? value : Constant.BLANK_STRING);
		ObjectFinalizer._finalize(obj);
	}
	
	/**
	 * 设置属性
	 * @param key
	 * @param value
	 */
	public final synchronized void setAttribute(String key,Object value){
		// Unlike setTemp, a null value is stored as it is and the replaced value is not finalized.
		getTempMap().put(key, value);
	}
	
	/**
	 * 移除属性
	 * @param key
	 */
	public final synchronized void removeAttribute(String key){
		getTempMap().remove(key);
	}
	
	/**
	 * 取属性
	 * @param key
	 */
	public final synchronized <T> T getAttribute(String key,Class<T> cls){
		Object result = getTempMap().get(key);
		if (result == null)
			return null;
		// On a type mismatch the problem is reported through ExceptionGW.filterMessage, and null
		// is returned if that call returns. A missing key also gives null.
		if (cls.isInstance(result))
			return (T)result;
		else{
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("attribute.class.is.different",
				cls.getName(),result.getClass().getName()));
			return null;
		}
	}
	
	/**
	 * 清理数据
	 */
	public final void clear(){
		// clear takes a new transaction id and resets processId; messageType and errStack keep
		// their values, and the maps are finalized but not set to null.
		transactionId = getTransactionId();
		processId = null; 
		ObjectFinalizer.finalizeMap(source);
		ObjectFinalizer.finalizeMap(result);
		ObjectFinalizer.finalizeMap(temp);
	}
	
	public void setTransactionId(long id){
		transactionId = id;
	}
	
	public final void setProcessContextName(String name){
		// The name lives in the source map, so it travels only with MESSAGE_TYPE_REQUEST messages.
		setSource(PROCESS_CONTEXT_INDEX,name);				
	}
	
	/**
	 * 取ContextName<br>
	 * 
	 * 名称用于将本次请求与具体的处理上下文对应
	 * 
	 * @return	过程上下文名称
	 */
	public final String getProcessContextName(){
		Object obj = getSource(PROCESS_CONTEXT_INDEX);
		// Gives null only when the name was never set; once it is set, even with null, the stored
		// placeholder's text comes back.
		return (obj == null) ? null : obj.toString();
	}
	
	@Override
	public final void deserialize(InputStream buffer) throws IOException {

		// These reads must match serialize exactly: a long id, the process string, then the type
		// byte.
		long tid = SerializeCodecs.decodeLong(buffer);
		String pId = SerializeCodecs.decodeString(buffer);
		byte mType = SerializeCodecs.decodeByte(buffer);

		setProcessId(pId);
		setMessageType(mType);
		setTransactionId(tid);

		switch (mType) {
		case MESSAGE_TYPE_REQUEST:

			// The request body is decoded into the source map, which is created first if it is
			// absent.
			SerializeCodecs.decodeMap(buffer, getSourceMap());
			break;
		case MESSAGE_TYPE_RESPONSE:
		case MESSAGE_TYPE_RESPONSE_C_CHARP:

			SerializeCodecs.decodeMap(buffer, getResultMap());
			

			// When the flag is true, the sent text becomes a ServerResponseError; when it is
			// false, errStack is left unchanged.
			Boolean flag = SerializeCodecs.decodeBoolean(buffer);

			String message = SerializeCodecs.decodeString(buffer);

			if (flag.booleanValue()) {
				setError(new ServerResponseError(message));
			}
			break;
		case MESSAGE_TYPE_PINGPONG:
			break;
		case MESSAGE_TYPE_GOODBYE:
		case MESSAGE_TYPE_GOODBYE_C_CHARP:
			break;
		case MESSAGE_TYPE_ROLLBACK:
			break;
		case MESSAGE_TYPE_BEGIN_TRAN:
			break;
		case MESSAGE_TYPE_COMMIT:	
			break;
		// An unknown type does not throw here; it is recorded as an error, and any body bytes
		// after the header are left unread.
		default:
			Throwable thw = new RuntimeException("data decode fail (unknown message type):" + mType);
			setError(thw);
			break;
		}
	}

	@Override
	public final void serialize(OutputStream buffer) throws IOException{

		// Header order: transaction id, process id, type byte. deserialize reads them in this same
		// order.
		SerializeCodecs.encodeLong(transactionId, buffer);

		SerializeCodecs.encodeString(processId, buffer);

		SerializeCodecs.encodeByte(getMessageType(), buffer);

		// Control types write only the header.
		switch (getMessageType()) {
		case MESSAGE_TYPE_GOODBYE:
		case MESSAGE_TYPE_PINGPONG:
		case MESSAGE_TYPE_COMMIT:
		case MESSAGE_TYPE_ROLLBACK:
		case MESSAGE_TYPE_BEGIN_TRAN:
			break;
		case MESSAGE_TYPE_REQUEST:

			// getSourceMap creates an empty map if needed, so a request always carries a map body.
			SerializeCodecs.encodeMap(getSourceMap(), buffer);
			break;
		case MESSAGE_TYPE_RESPONSE:
		case MESSAGE_TYPE_RESPONSE_C_CHARP:
			SerializeCodecs.encodeMap(getResultMap(), buffer);

			// For example, a successful response writes false followed by the filter's "OK".
			SerializeCodecs.encodeBoolean(isError(), buffer);

			String message = MessageFilter.getFilter().filter(errStack);

			SerializeCodecs.encodeString(message, buffer);

			break;
		// Types not listed above throw here, including MESSAGE_TYPE_GOODBYE_C_CHARP and
		// MESSAGE_TYPE_REQUEST_FAIL, even though deserialize accepts the former.
		default:
			throw new RuntimeException("unsupport message type:"
					+ getMessageType());
		}
	}

	//事务ID
	static long DEFAULT_TRANSACTION = 0;
	
	/**
	 * 取唯一TransactionID
	 */
	private final static long getTransactionId(){
		// The class lock gives concurrent constructors distinct ids. The first id is 1, and the
		// five presets in the static block take 1 to 5 in declaration order.
		synchronized(CommandData.class){
			long id = ++DEFAULT_TRANSACTION;
			return id;
		}
	}
	
	/**
	 * 转化成描述字符串
	 */
	@Override
	public final void descript(StringBuffer buff,int depth){
		// A nested description starts on a new line; at depth 0 nothing comes before the header.
		if (depth > 0)
			buff.append(Constant.NEW_LINE_CHARS);
		
		Descripter.makeIndent(buff,depth);
		buff.append("Data Description START [");
		buff.append(getProcessId());
		buff.append('@');
		buff.append(getProcessContextName());
		buff.append(']');
	
		buff.append(Constant.NEW_LINE_CHARS);
		Descripter.makeIndent(buff,depth);
		buff.append("INPUT");

		Descripter.generateDescription(buff,depth + 1,getSourceMap());
		
		buff.append(Constant.NEW_LINE_CHARS);
		Descripter.makeIndent(buff,depth);
		buff.append("OUTPUT");

		Descripter.generateDescription(buff,depth + 1,getResultMap());
		// The error section appears only when errStack is set.
		if (isError()){
			buff.append(Constant.NEW_LINE_CHARS);
			Descripter.makeIndent(buff,depth);
			buff.append("Error");

			buff.append(Constant.NEW_LINE_CHARS);
			Descripter.generateDescription(buff,depth + 1,getError().toString());
			buff.append(Constant.NEW_LINE_CHARS);
		}
		buff.append(Constant.NEW_LINE_CHARS);
		Descripter.makeIndent(buff,depth);
		buff.append("Data Description FINISH");
	}
	
	//转换操作的开销较大，因此缓存描述以及转换后的描述串
	@Override
	public final synchronized String getDescription(){
		// The text is rebuilt when there is no cache or a tracked map changed. If building fails,
		// the exception text is returned, nothing is cached and modify stays true. The buffer is
		// recycled in every case.
		if (desc == null || modify){
			StringBuffer buff = null;
			try{
				buff = ResourceContext.getAppendable();
				descript(buff,0);
				desc = buff.toString();
				modify = false;
			}
			catch(Throwable thw){
				return thw.toString(); 
			}
			finally{
				ResourceContext.recycleAppendable(buff);
			}
		}

		return desc;
	}
	
	@Override
	public final String toString(){
		// Shows only processId; getDescription holds the full contents.
		return "CommandData-" + processId;
	}

	public static final CommandData GOODBYE_DATA;
	
	public static final CommandData COMMIT_DATA;
	public static final CommandData ROLLBACK_DATA;

	public static final CommandData PING_DATA;
	
	public static final CommandData BEGIN_TRAN_DATA;
	
	static{
		// The preset control messages share processId "~~" and have no maps, so serialize writes
		// only their header.
		GOODBYE_DATA = CommandData.getInstance();
		GOODBYE_DATA.setProcessId("~~");
		GOODBYE_DATA.setMessageType(CommandData.MESSAGE_TYPE_GOODBYE);
		
		COMMIT_DATA = CommandData.getInstance();
		COMMIT_DATA.setProcessId("~~");
		COMMIT_DATA.setMessageType(CommandData.MESSAGE_TYPE_COMMIT);
		
		ROLLBACK_DATA = CommandData.getInstance();
		ROLLBACK_DATA.setProcessId("~~");
		ROLLBACK_DATA.setMessageType(CommandData.MESSAGE_TYPE_ROLLBACK);

		PING_DATA = CommandData.getInstance();
		PING_DATA.setProcessId("~~");
		PING_DATA.setMessageType(CommandData.MESSAGE_TYPE_PINGPONG);
		
		BEGIN_TRAN_DATA = CommandData.getInstance();
		BEGIN_TRAN_DATA.setProcessId("~~");
		BEGIN_TRAN_DATA.setMessageType(CommandData.MESSAGE_TYPE_BEGIN_TRAN);
	}

}
