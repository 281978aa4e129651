/*
 * Parses, registers and runs query-set models. Inspection scans the source query for
 * brace-delimited placeholders through CommonJdbcUtil. A shared listener turns each placeholder
 * into an InnerElement and stores either the converted query or the parse error on the model.
 * Validation of an auto-registering model inspects it and registers it in DelegateQuerySetContext.
 * Execution takes a pooled connection by name, prepares the converted query and applies the
 * timeout. It then binds parameters from the selector and returns an ISheet for result sets or an
 * Integer update count. executeTargetRecord copies either kind of result into a CommonResponse.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.model.ModelHandler;
import com.melrebex.broker.service.bpel.param.ParamConstants;
import com.melrebex.broker.service.pool.db.ConnectionPoolMasterService;
import com.melrebex.broker.util.CommonConfigure;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.jdbc.CommonJdbcUtil;
import com.melrebex.broker.util.jdbc.PreparedQueryParseListener;
import com.melrebex.broker.util.jdbc.ResultSetTransferTableWrapper;
import com.melrebex.broker.util.jdbc.extractor.ColumnValueExtractor;
import com.melrebex.broker.util.jdbc.extractor.ColumnValueExtractorContext;
import com.melrebex.broker.util.param.CommonDataSheet;
import com.melrebex.broker.util.param.CommonResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class DelegateQuerySetModelHandler extends ModelHandler<DelegateQuerySetModel> {

	static{
		// Registers a configurable default timeout of "60", which getDefaultAttribute reads when a
		// model sets none.
		CommonConfigure.regist("delegate.query.default.timeout", "60", "delegate.query.default.timeout.desc");
	}
	/**
	 * One listener is shared by every model. modelInspect holds its lock for the whole parse so
	 * that the model and the list from two parses never mix.
	 */
	private static final InnerPreparedQueryParseListener listener = new InnerPreparedQueryParseListener();
	@Override
	public final void modelInspect(DelegateQuerySetModel model){
		synchronized(listener){
			listener.setModel(model);
			CommonJdbcUtil.loadParameterInfoFromQuery(listener,getQuery(model),getBraceStart(model),getBraceEnd(model));
			// Copies the listener's list into the model's own list, because the listener reuses
			// its list on the next parse.
			setParameterList(model,listener.list);
		}
		super.modelInspect(model);
	}
	@Override
	public final Object getDefaultAttribute(DelegateQuerySetModel model,String key)
	{
		if(DelegateQuerySetModel.DELEGATE_PARAMETER_LIST.equals(key)){
			// Gives each model a fresh list, so setParameterList clears and refills only that
			// model's list.
			return new ArrayList<InnerElement>();
		}else if(DelegateQuerySetModel.DELEGATE_QUERY_BRACE_START.equals(key)){
			return "{[";
		}else if(DelegateQuerySetModel.DELEGATE_QUERY_BRACE_END.equals(key)){
			return "]}";
		}else if(DelegateQuerySetModel.DELEGATE_AUTO_REGIST.equals(key)){
			return true;
		}else if(DelegateQuerySetModel.DELEGATE_TIME_OUT.equals(key)){
			return CommonConfigure.getInteger("delegate.query.default.timeout");
		}
		return super.getDefaultAttribute(model, key);
	}
	@Override
	public void modelValdate(DelegateQuerySetModel model) throws Throwable
	{
		if(isAutoRegist(model))
		{
			model.inspect();
			DelegateQuerySetContext.getContext().registQuerySet(model);
		}
		super.modelValdate(model);
	}
	
	
	public final static void ensureAffectCount(int count,Object obj){
		int affect = extractAffectCount(obj);
		if(affect==count){
			return;
		}
		// For example, an expected count of 1 with a result of Integer 3 reports
		// affect.count.ensure.fail with "1" and "3".
		ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("affect.count.ensure.fail",String.valueOf(count),String.valueOf(affect)));
	}
	public final static int extractAffectCount(Object obj){
		if(obj instanceof Integer){
			return ((Integer)obj).intValue();
		}
		// A result that is not an Integer, such as an ISheet, is reported as a select-type result.
		// A null obj throws NullPointerException at getClass.
		ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("target.result.is.select.type",obj.getClass().getName()));
		return -1;
	}
	
	/**
	 * @return ISheet가 반드시 close되어야한다.
	 */
	public final static ISheet extractResultSet(Object obj)
	{
		if(obj instanceof ISheet){
			return (ISheet)obj;
		}
		ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("target.result.is.update.type",obj.getClass().getName()));
		return null;
	}
	/**
	 * 
	 * @param executeTarget 실행할 query set id
	 * @param maxResultRecords 결과에 추가할 최대 레코드 수
	 */
	public final static void executeTargetRecord(CommonResponse result,String executeTarget,ISelector selector,int maxResultRecords) throws Exception{
		// The response type chooses the mode. Type 0 takes whatever comes back, type 1 appends
		// rows to the existing sheet, and type 2 adds to the accumulated count. Any other type
		// leaves the response unchanged.
		Object obj = executeDelegateQuerySetModel(executeTarget,selector);
		
		switch(result.getType()){
		case 0:	//count
			if(obj instanceof Integer){
				result.setAffectCount(((Integer)obj).intValue());
			}else if(obj instanceof ISheet){
				// Switches the response to table type, then writes both headers and rows, since no
				// sheet existed before.
				result.setType(1);
				CommonDataSheet dataSheet = result.getSheet();
				ISheet sheet = null;
				try{
					sheet = (ISheet)obj;
					sheet.open();
					makeSheetHeader(sheet,dataSheet);
					makeSheetBody(sheet,dataSheet,maxResultRecords);
				}finally{
					ObjectFinalizer.close(sheet);
				}
			}else{
				// Any result that is neither an Integer nor an ISheet marks the response as type 3
				// and records the result class in the error message.
				result.setType(3);
				result.setErrorMessage(ResourceContext.getBundledMessage("invalid.delegate.query.result",obj.getClass().getName()));
			}
			break;
		case 1://table
			if(!(obj instanceof ISheet)){
				ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("invalid.sheet.type.append",obj.getClass().toString()));
			}
			CommonDataSheet dataSheet = result.getSheet();
			ISheet sheet = null;
			try{
				sheet = (ISheet)obj;
				sheet.open();
				// Appends rows only; headers are expected from an earlier type-0 call.
				makeSheetBody(sheet,dataSheet,maxResultRecords);
			}finally{
				ObjectFinalizer.close(sheet);
			}
			break;
		case 2:
			if(!(obj instanceof Integer)){
				ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("invalid.count.type.append",obj.getClass().toString()));
			}
			result.addAffectCount(((Integer)obj).intValue());
			break;
		}
	}
	private final static void makeSheetHeader(ISheet sheet,CommonDataSheet dataSheet)
	{
		dataSheet.setHeaders(sheet.getParameterList(), sheet.getColumnCnt());
	}
	private final static void makeSheetBody(ISheet sheet,CommonDataSheet dataSheet,int maxPatchCount) throws Exception
	{
		String[] header = sheet.getParameterList();
		int length = sheet.getColumnCnt();
		// Caps copied rows at the smaller of the limit and the sheet size. For example, a limit of
		// 100 with 250 rows copies 100.
		int recordCount = Math.min(maxPatchCount,sheet.size());
		// next() runs before the counter test. Once the cap is reached, the cursor has moved one
		// row past the last copied record.
		while(sheet.next()&&recordCount-->0)
		{
			Object[] values = new Object[length];
			for(int i=0;i<length;i++)
			{
				// Reads values by header name in column order, so each array lines up with the
				// headers set by makeSheetHeader.
				values[i] = sheet.removeObject(header[i]);
			}
			dataSheet.addRecords(values);
		}
		sheet.endRead();
	}
	
	/**
	 * @return 해당 메소드를 직접 호출할 때는 ISheet객체의 close를 명시적으로 호출해야한다.
	 */
	public final static ISheet executeQuery(String modelId,ISelector selector)
	{
		Object obj = null;
		try{
			obj = executeDelegateQuerySetModel(DelegateQuerySetContext.getContext().lookupQuerySet(modelId),selector);
			return extractResultSet(obj);
		}catch(Throwable thw){
			// When the result was an update count, or execution failed, any object produced is
			// finalized before the error is reported with code 196607.
			ObjectFinalizer._finalize(obj);
			ExceptionGW.filterThrowable(196607, ResourceContext.getBundledMessage("execute.query.error",modelId), thw);
			return null;
		}
	}
	public final static int executeUpdate(String modelId,ISelector selector)
	{
		Object obj = null;
		try{
			obj = executeDelegateQuerySetModel(DelegateQuerySetContext.getContext().lookupQuerySet(modelId),selector);
			return extractAffectCount(obj);
		}catch(Throwable thw){
			ObjectFinalizer._finalize(obj);
			ExceptionGW.filterThrowable(196607, ResourceContext.getBundledMessage("execute.query.error",modelId), thw);
			return -1;
		}
	}
	public final static Object executeDelegateQuerySetModel(String modelId,ISelector selector)
	{
		return executeDelegateQuerySetModel(DelegateQuerySetContext.getContext().lookupQuerySet(modelId),selector);
	}
	/**
	 * @return Update,Delete,Insert의 경우 Integer객체, select의 경우 ISheet객체를 반환한다.
	 */
	public final static Object executeDelegateQuerySetModel(DelegateQuerySetModel model,ISelector selector)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ISheet sheet= null;
		try{
			// Takes a connection from the pool named by the model's delegate-connection-name.
			conn = ConnectionPoolMasterService.getService().getConnection(getConnectionName(model));
			ps = createStatement(model,conn);
			int timeout = model.getNumericAttribute(DelegateQuerySetModel.DELEGATE_TIME_OUT).intValue();
			if(timeout>0){
				ps.setQueryTimeout(timeout);
			}
			// With a null selector no parameters are bound.
			if(selector!=null){
				setParameter(model,ps,selector);
			}
			// Because finally runs after the return value is computed, rs, ps and conn are closed
			// on every path, including when a sheet is returned.
			if(ps.execute()){
				rs = ps.getResultSet();
				sheet = ResultSetTransferTableWrapper.getInstanceFromResultSet(null, rs);
				return sheet;
			}else{
				int count = ps.getUpdateCount();
				// Commits right after the update when auto-commit is off.
				if(!conn.getAutoCommit()){
					conn.commit();
				}
				return count;
			}
		}catch(Throwable thw){
			// At this point sheet is non-null only if wrapping succeeded, so only a sheet that was
			// actually built gets closed.
			ObjectFinalizer.close(sheet);
			ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("execute.queryset.error",model.toString()), thw);
			return null;
		}finally{
			ObjectFinalizer.close(rs);
			ObjectFinalizer.close(ps);
			// Commits on every path, including after a failure, before closing. A SQLException
			// here is printed and not rethrown.
			if(conn!=null) try {
				conn.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			ObjectFinalizer.close(conn);
		}
	}
	/**
	 * 해당 PreparedStatement는 반드시 close필요
	 */
	public final static PreparedStatement createStatement(DelegateQuerySetModel model,Connection conn) throws Exception
	{
		String convertQuery = getConvertQuery(model);
		// A null converted query means parsing failed or the model was never inspected, so the
		// stored parse error is reported instead.
		if(convertQuery == null)
		{
			Throwable thw = getParseError(model);
			ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("convert.error.query.set",getQuery(model)),thw);
			return null;
		}else{
			return conn.prepareStatement(convertQuery);
		}
	}
	public final static void setParameter(DelegateQuerySetModel model,PreparedStatement ps,ISelector selector) throws Exception
	{
		// Chooses the value extractor that matches this statement instance.
		ColumnValueExtractor extractor = ColumnValueExtractorContext.getContext().lookupBaseOnInstance(ps)	;
		List<InnerElement> params = getParameterList(model);
		int i;
		int length = params.size();
		Object originalValue,convertValue;
		for(i=0;i<length;i++){
			InnerElement elm = params.get(i);
			originalValue = selector.getObject(elm.mappingIndex);
			// Looks up the selector value by the placeholder's mapping key and falls back to the
			// placeholder's default string when the value is null.
			convertValue = originalValue==null?elm.defaultIndex:originalValue;
			// Types 101, 102 and 103 add '%' before, after or on both sides; for example "abc"
			// with 103 becomes "%abc%". Other types pass the value unchanged. If both value and
			// default are null, these three types throw NullPointerException.
			switch(elm.type){
			case 101	:	
				convertValue = "%".concat(convertValue.toString());
				break;
			case 102	:	
				convertValue = convertValue.toString().concat("%");
				break;
			case 103	:	
				convertValue ="%"+ convertValue.toString()+"%";
				break;
			}
			// JDBC parameter indexes start at 1, so list position i binds to i+1, in the order the
			// placeholders appeared.
			extractor.setStatement(ps, i+1, elm.typeIndex, convertValue);
		}
	}
	private final static List<InnerElement> getParameterList(DelegateQuerySetModel model){
		return (List<InnerElement>)model.getAttribute(DelegateQuerySetModel.DELEGATE_PARAMETER_LIST);
	}
	private final static void setParameterList(DelegateQuerySetModel model,List<InnerElement> parameterList){
		List<InnerElement> list = getParameterList(model);
		list.clear();
		list.addAll(parameterList);
	}
	public final static String getQuerySetName(DelegateQuerySetModel model){
		return model.getId();
	}
	public final static void setQuerySetName(DelegateQuerySetModel model,String querySetName){
		model.setId(querySetName);
	}
	public final static String getConnectionName(DelegateQuerySetModel model){
		return model.getStringAttribute(DelegateQuerySetModel.DELEGATE_CONNECTION_NAME);
	}
	public final static void setConnectionName(DelegateQuerySetModel model,String connectionName){
		model.setAttribute(DelegateQuerySetModel.DELEGATE_CONNECTION_NAME,connectionName);
	}
	public final static String getConvertQuery(DelegateQuerySetModel model){
		return model.getStringAttribute(DelegateQuerySetModel.DELEGATE_CONVERT_QUERY);
	}
	public final static void setConvertQuery(DelegateQuerySetModel model,String convertQuery){
		model.setAttribute(DelegateQuerySetModel.DELEGATE_CONVERT_QUERY,convertQuery);
	}
	public final static String getQuery(DelegateQuerySetModel model){
		return model.getStringAttribute(DelegateQuerySetModel.DELEGATE_QUERY);
	}
	public final static void setQuery(DelegateQuerySetModel model,String query){
		model.setAttribute(DelegateQuerySetModel.DELEGATE_QUERY,query);
	}
	public static Throwable getParseError(DelegateQuerySetModel model) {
		return (Throwable)model.getAttribute(DelegateQuerySetModel.DELEGATE_CONVERT_ERROR);
	}
	public static void setParseError(DelegateQuerySetModel model, Throwable parseError) {
		model.setAttribute(DelegateQuerySetModel.DELEGATE_CONVERT_ERROR,parseError);
	}
	public final static String getBraceStart(DelegateQuerySetModel model){
		return model.getStringAttribute(DelegateQuerySetModel.DELEGATE_QUERY_BRACE_START);
	}
	public final static void setBraceStart(DelegateQuerySetModel model,String braceStart){
		model.setAttribute(DelegateQuerySetModel.DELEGATE_QUERY_BRACE_START,braceStart);
	}
	public final static String getBraceEnd(DelegateQuerySetModel model){
		return model.getStringAttribute(DelegateQuerySetModel.DELEGATE_QUERY_BRACE_END);
	}
	public final static void setBraceEnd(DelegateQuerySetModel model,String braceEnd){
		model.setAttribute(DelegateQuerySetModel.DELEGATE_QUERY_BRACE_END,braceEnd);
	}
	public final static boolean isAutoRegist(DelegateQuerySetModel model){
		return model.getBooleanAttribute(DelegateQuerySetModel.DELEGATE_AUTO_REGIST);
	}
	public final static void setAutoRegist(DelegateQuerySetModel model,boolean autoRegist){
		model.setAttribute(DelegateQuerySetModel.DELEGATE_AUTO_REGIST,autoRegist);
	}
	/**
	 * Builds a standalone model that is not registered. Auto-registration is turned off so
	 * validateModel skips registration, and the query and braces are set before inspect() because
	 * parsing reads them.
	 */
	public final static DelegateQuerySetModel createDefaultModel(String connectionName,String query,String braceStart,String braceEnd)
	{
		DelegateQuerySetModel model = new DelegateQuerySet();
		setAutoRegist(model,false);
		setBraceEnd(model,braceEnd);
		setBraceStart(model,braceStart);
		setConnectionName(model,connectionName);
		setQuery(model,query);
		model.validateModel();
		model.inspect();
		return model;
	}
	
	/**
	 * Collects the results of one parse. start() empties the list, each placeholder adds an
	 * element, and the parse ends with finishWithResult or finishWithError, which write to
	 * whichever model setModel last stored.
	 */
	private static class InnerPreparedQueryParseListener implements PreparedQueryParseListener{
		private final List<InnerElement> list = new ArrayList<InnerElement>();
		DelegateQuerySetModel model; 
		final void setModel(DelegateQuerySetModel model){
			this.model = model;
		}
		@Override
		public void start() {
			this.list.clear();
		}
		@Override
		public final void addParameter(int type,String mappingIndex,String defaultIndex,String typeIndex){
			list.add(new InnerElement(type, mappingIndex, defaultIndex, typeIndex));
		}
		@Override
		public final void finishWithError(Throwable thw) {
			list.clear();
			// Clearing the list first means the model's parameter list ends up empty after a parse
			// error.
			DelegateQuerySetModelHandler.setParseError(model,thw);
			ExceptionGW.filterThrowable(327679, ResourceContext.getBundledMessage("parse.error",DelegateQuerySetModelHandler.getQuery(model)), thw);
		}
		@Override
		public final void finishWithResult(String query) {
			DelegateQuerySetModelHandler.setConvertQuery(model,query);
		}
	}
	/**
	 * Holds one placeholder: its wildcard mode, the selector key, a default value, and a column
	 * type that ParamConstants.getGeneralColumnType converts from its text form.
	 */
	public static class InnerElement{
		public final int type;
		public final String mappingIndex;
		public final String defaultIndex;
		public final int typeIndex;
		public InnerElement(int type,String mappingIndex,String defaultIndex,String typeIndex){
			this.type = type;
			this.mappingIndex = mappingIndex;
			this.defaultIndex = defaultIndex;
			this.typeIndex = ParamConstants.getGeneralColumnType(typeIndex);
		}
	}
	
	
}
