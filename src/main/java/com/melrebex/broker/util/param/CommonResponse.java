/*
 * Holds one broker response in exactly one of several states: initial, tabular sheet, update
 * count, error, or a single serializable object. The type field records the state, and most
 * setters check it first: a count may be set only from the initial or count state, and an object
 * only from the initial or object state. Setting an error or a sheet sets the type without that
 * check. The static extract helpers and getDescription read the result back by switching on the
 * type. An error response is rethrown as its RequestInvokeException. Closing the response or
 * serializing it releases the held sheet and object.
 */
package com.melrebex.broker.util.param;

import com.melrebex.broker.io.serialize.MemorySheetObject;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.SelectorWrapper;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Close handling comes from CloseAdapter, and its resources are released in innerClose; the
 * constructor passes true to that base.
 */
public final class CommonResponse extends CloseAdapter implements Serializable{
	private static final long serialVersionUID = -4878838014051948295L;

	public final static int TYPE_INITIAL = 0;					//초기 
	
	public final static int TYPE_SHEET = 1;
	
	public final static int TYPE_COUNT = 2;
	
	public final static int TYPE_ERROR = 3;
	
	public final static int TYPE_OBJECT = 9;
	
	public CommonResponse(){
		super(true);
	}
	
	/**
	 * Starts as TYPE_INITIAL; getSheet, setSheet, setObject, setAffectCount and both
	 * setErrorMessage overloads change it.
	 */
	int type = TYPE_INITIAL;
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * -1 means no count has been set; once the type is TYPE_COUNT it holds the running total.
	 */
	int affectCount = -1;
	/**
	 * Stays null until a second count arrives; it then keeps each count in order, starting with
	 * the first.
	 */
	ArrayList<Integer> affectCountList = null;
	
	public int getAffectCount() {
		return affectCount;
	}

	/**
	 * The first call moves the single count already held into a new list, then appends the new
	 * one. Setting 3 and then 2 leaves the list as [3, 2] and affectCount as 5. In any other state
	 * the state error is passed to ExceptionGW.
	 */
	public void addAffectCount(int count) {
		switch(type) {
			case TYPE_COUNT:
				if(affectCountList == null) {
					affectCountList = new ArrayList<Integer>();
					affectCountList.add(affectCount);
				}
				affectCountList.add(count);
				break;
			default:
				ExceptionGW.filterMessage("invalid.add.affect.count.state", new String[] { String.valueOf(type) });
		}
		// Runs on every path that returns from the switch, so the total grows by count.
		affectCount += count;
	}
	
	/**
	 * From the initial state this stores count and switches to TYPE_COUNT. Once in the count
	 * state, a later call is passed to addAffectCount and returns early, so it is summed rather
	 * than overwriting.
	 */
	public void setAffectCount(int count) {
		switch(type) {
			case TYPE_INITIAL:
				this.affectCount = count;
				break;
			case TYPE_COUNT:
				addAffectCount(count);
				return;
			default:
				ExceptionGW.filterMessage("invalid.set.affect.count.state", new String[] { String.valueOf(type) });
		}
		type = TYPE_COUNT;
	}
	
	RequestInvokeException errorMessage = null;
	
	public final RequestInvokeException getErrorMessage() {
		return errorMessage;
	}
	public final void setErrorMessage(String errorMessage) {
		this.type = TYPE_ERROR;
		this.errorMessage = new RequestInvokeException(errorMessage);
	}
	public final void setErrorMessage(String errorMessage, Throwable thw) {
		this.type = TYPE_ERROR;
		this.errorMessage = new RequestInvokeException(errorMessage, thw);
	}
	
	CommonDataSheet sheet = null;
	
	/**
	 * Creates the sheet lazily and marks the response TYPE_SHEET. If the sheet holds exactly one
	 * record with one header, and that cell wraps a CommonDataSheet or a MemorySheetObject, the
	 * records are cleared and replaced by the wrapped data. Callers therefore see the inner table,
	 * not the wrapper row.
	 */
	public final synchronized CommonDataSheet getSheet() {
		if(sheet == null) {
			type = TYPE_SHEET;
			sheet = new CommonDataSheet();
		}
		if(sheet.getRecordCount() == 1 && sheet.headers.size() == 1) {
			Object obj = sheet.getRecords().get(0)[0];
			if(obj instanceof CommonDataSheet) {
				//move save once memory
				sheet.truncateRecords();
				sheet.move((CommonDataSheet)obj);
			}else if(obj instanceof MemorySheetObject) {
				//load from memory sheet object
				sheet.truncateRecords();
				sheet.load((MemorySheetObject)obj);
			}
		}
		return sheet;
	}
	/**
	 * Closes whatever sheet was held and then moves other's content into the sheet returned by
	 * getSheet.
	 */
	public final void setSheet(CommonDataSheet other) {
		ObjectFinalizer.close(sheet);
		type = TYPE_SHEET;
		getSheet().move(other);
	}
	
	/**
	 * Release hook for CloseAdapter; it runs on close and, through writeObject, after
	 * serialization.
	 */
	protected void innerClose() {
		ObjectFinalizer.close(sheet);
		ObjectFinalizer._finalize(object);
	}
	
	Object object = null;
	
	/**
	 * Returns null from any state other than TYPE_OBJECT, after ExceptionGW is told.
	 */
	public final Object getObject() {
		switch(type) {
			case TYPE_OBJECT:
				return object;
			default:
				ExceptionGW.filterMessage("this.is.not.object.type.response", new String[] { String.valueOf(type) });
		}
		return null;
	}
	
	/**
	 * A null argument is ignored and changes neither the value nor the type. A value that is not
	 * Serializable is reported before the state check.
	 */
	public final void setObject(Object object) {
		if(object == null)return;
		if(!(object instanceof Serializable))ExceptionGW.filterMessage(ResourceContext.getBundledMessage("only.serializable.instance.can.assign.as.object.value", object.getClass().getName()));
		
		switch(type) {
			case TYPE_INITIAL:
			case TYPE_OBJECT:
				this.object = object;
				type = TYPE_OBJECT;
				break;
			default:
				ExceptionGW.filterMessage("this.is.not.object.type.response", new String[] { String.valueOf(type) });
		}
	}

	/**
	 * Builds the text in a pooled buffer from ResourceContext. The finally block hands the buffer
	 * back even when a case throws.
	 */
	public final String getDescription() {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			
			buffer.append("{Response:");
			switch (this.getType()) {
			case TYPE_INITIAL:
				buffer.append("Initial");
				break;
			case TYPE_SHEET:
				buffer.append("Sheet[");
				
				ISelector selector = null;
				// The sheet selector is opened only for this description and closed in finally; a
				// failure while describing becomes part of the text.
				try {
					selector = extractSheet(this);
					Descripter.SELECTOR.descriptInstance(buffer, 1, selector);
				} catch (Throwable thw) {
					buffer.append(thw.toString());
				}finally {
					ObjectFinalizer.close(selector);
				}
				
				buffer.append(']');
				break;
			case TYPE_COUNT:
				buffer.append("Count[");
				buffer.append(String.valueOf(extractCount(this)));
				buffer.append(']');
				break;
			case TYPE_ERROR:
				buffer.append("Error[");
				buffer.append(this.getErrorMessage().toString());
				buffer.append(']');
				break;
			case TYPE_OBJECT:
				buffer.append("Error[");
				buffer.append(this.getObject().toString());
				buffer.append(']');
				break;
			default:
				buffer.append("Unknown State");
				
			}
			
			return buffer.toString();
		}finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}
	
	/**
	 * Returns the affected row count only for TYPE_COUNT and rethrows the stored exception for
	 * TYPE_ERROR. Other types are reported and end at -1.
	 */
	public final static int extractCount(CommonResponse response) {
		switch (response.getType()) {
		case CommonResponse.TYPE_SHEET:
		case CommonResponse.TYPE_OBJECT:
			ExceptionGW.filterMessage("response.is.not.update.operation.result", new String[] { String.valueOf(response.getType()) });
			break;
		case CommonResponse.TYPE_COUNT:
			return response.getAffectCount();
		case CommonResponse.TYPE_ERROR:
			throw response.getErrorMessage(); 
		default:
			ExceptionGW.filterMessage("unknown.response.type", new String[] { String.valueOf(response.getType()) });
		}
		return -1;
	}
	
	/**
	 * selector return 시에는 resource close
	 * 반드시 close 시킬 것
	 */
	public final static ISelector extractSheet(CommonResponse response) {
		// In the sheet case the selector is built over the live sheet from getSheet, so that
		// sheet's single-cell unwrapping applies here as well.
		switch(response.getType()) {
		case CommonResponse.TYPE_SHEET:
			CommonDataSheet sheet = response.getSheet();
			return CommonDataSheetSelector.getInstance(sheet);
		case CommonResponse.TYPE_ERROR:
			throw response.getErrorMessage();
		case CommonResponse.TYPE_OBJECT:
			return SelectorWrapper.wrap(response.object);
		default:
			ExceptionGW.filterMessage("unknown.response.type");
		}
		
		return null;
	}

	public final static Map<String, Object> extractSingleResult(CommonResponse response) {
		return extractSingleResult(response, null);
	}
	
	/**
	 * With no resultName the first row of the sheet fills the map. With a resultName found in the
	 * headers, only that column's cell from the first record is wrapped and read. An unknown name
	 * falls back to the whole row. An empty sheet gives an empty map when a name is given, and a
	 * selector with no row gives null.
	 */
	public final static Map<String, Object> extractSingleResult(CommonResponse response, String resultName) {
		switch(response.getType()) {
		case CommonResponse.TYPE_SHEET:
			Map<String, Object> map = new HashMap<String, Object>();
			
			ISelector selector = null;
			try {
				CommonDataSheet res = response.getSheet();
			
				if(resultName == null)selector = CommonDataSheetSelector.getInstance(res);
				else {
					if(res.getRecordCount() == 0)return map;

					int index = res.getHeaders().indexOf(resultName);					//헤더 중 위치 구함
					if(index < 0)selector = CommonDataSheetSelector.getInstance(res);
					else selector = SelectorWrapper.wrap(res.getRecords().get(0)[index]); 	//지정된 컬럼 return
				}
				
				selector.open();
				if(!selector.next(map))return null;
				return map;
				
			}catch(Throwable thw) {
				ExceptionGW.filterThrowable("sheet.type.extract.error", thw);
			}finally {
				ObjectFinalizer.close(selector);
			}
			break;
		case CommonResponse.TYPE_ERROR:
			throw response.getErrorMessage();
		case CommonResponse.TYPE_OBJECT: 
			map = new HashMap<String, Object>();
			
			selector = null;
			try {
				selector = SelectorWrapper.wrap(response.object);
				selector.open();
				if(!selector.next(map))return null;
				return map;
				
			}catch(Throwable thw) {
				ExceptionGW.filterThrowable("sheet.type.extract.error", thw);
			}finally {
				ObjectFinalizer.close(selector);
			}
			break;
		default:
			ExceptionGW.filterMessage("unknown.response.type");
		}
		
		return null;
	}
	
	/**
	 * Routes a raw result into this response. A CommonDataSheet is moved in and then closed, and a
	 * ResponseMessage becomes an error. A MemorySheetObject is loaded into the sheet. Anything
	 * else is wrapped in a selector, and each row is copied column by column into the sheet.
	 */
	public final void assignResult(Object obj) throws Exception {
		if(obj instanceof CommonDataSheet) {
			setSheet((CommonDataSheet)obj);
			ObjectFinalizer.close((CommonDataSheet)obj);
			return;
		}else if(obj instanceof ResponseMessage) {
			setErrorMessage(((ResponseMessage)obj).getMessage());
			return;
		}
		
		CommonDataSheet sheet = getSheet();
		if(obj instanceof MemorySheetObject) {
			sheet.load((MemorySheetObject)obj);
		}else {
			ISelector selector = null;
			try {
				selector = SelectorWrapper.wrap(obj);
				selector.open();
			
				String[] header = selector.getParameterList();
				int length = selector.getParameterLength();
				sheet.setHeaders(header, length);
			
				while(selector.next()) {
					Object[] objs = new Object[length];
					for(int i = 0 ; i < length ; i++) {
						// removeObject takes each value out of the selector's current row by its
						// header name, in header order, to fill the record array.
						objs[i] = selector.removeObject(header[i]);
					}
					sheet.addRecords(objs);
				}
			}finally {
				ObjectFinalizer.close(selector);
			}
		}
	}
	
	/**
	 * Any exception while describing is swallowed; only then does the method fall back to the
	 * default Object text after the buffer is recycled.
	 */
	public String toString() {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			
			buffer.append("CommonResponse:\r\n");
			switch(type) {
				case TYPE_SHEET:
					Descripter.generateDescription(buffer, 0, getSheet());
					break;
				case TYPE_COUNT:
					buffer.append("affect:");
					buffer.append(String.valueOf(getAffectCount()));
					break;
				case TYPE_ERROR:
					buffer.append("Error:");
					Descripter.generateDescription(buffer, 0, getErrorMessage());
					break;
				case TYPE_OBJECT:
					Descripter.generateDescription(buffer, 0, getObject());
					break;
				default:
					buffer.append("Invalid State:");
					buffer.append(String.valueOf(type));
			}
			
			return buffer.toString();
		}catch(Throwable thw) {
		}finally {
			ResourceContext.recycleAppendable(buffer);
		}
		return super.toString();
	}
	
	/**
	 * Writes the fields and then closes this response, so a response that has been serialized has
	 * released its sheet and object.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		
		this.close();
	}
}
