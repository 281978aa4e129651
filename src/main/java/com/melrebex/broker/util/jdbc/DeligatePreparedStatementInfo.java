/*
 * Turns SQL text containing ${key} placeholders into JDBC statements and runs them with values
 * taken from an ISelector. getInstance parses each SQL text and brace pair once and caches the
 * result. The constructor strips comments, and convertSql replaces each placeholder, with its
 * surrounding quotes or % signs, by ? and records a PreparedParameter for it. getStatement then
 * gives a PreparedStatement when that conversion succeeded, or a plain Statement otherwise.
 * executeQuery and executeUpdate must receive that same statement: they bind parameters in the
 * first case and expand the template to literal SQL in the second.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.template.CommonTemplateUtil;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.IFile;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.MapDelegateSelector;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.config.MagentConfig;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeligatePreparedStatementInfo {
	
	/**
	 * Read once at class load; unless the logging.sql property equals "true" in any case, no SQL
	 * text is built for logging, whatever the logger level.
	 */
	private static final boolean SQL_DEBUG = MagentConfig.getProperty("logging.sql","false").equalsIgnoreCase("true");
	private static final MessageResource resource = MessageResource.getResource( DeligatePreparedStatementInfo.class );
	private static final Logger logger = Logger.getLogger(DeligatePreparedStatementInfo.class);
	public static final char STRING_PARAM_INDEX = '\'';
	public static final char STRING_LIKE_INDEX = '%';
	public static final String COMMENT_START = "/*";
	public static final int COMMENT_START_LENGTH = COMMENT_START.length();
	public static final String COMMENT_END   = "*/";
	public static final int COMMENT_END_LENGTH   = COMMENT_END.length();
	
	/**
	 * Flags are combined with bitwise OR: 0x08 marks any LIKE form, 0x02 a leading % and 0x04 a
	 * trailing %.
	 */
	public static final byte NORMAL_STRING_TYPE_FLAG = (byte) 0x00;
	public static final byte NUMERIC_TYPE_FLAG       = (byte) 0x01;
	public static final byte BEFORE_LIKE_TYPE_FLAG   = (byte) 0x02;
	public static final byte AFTER_LIKE_TYPE_FLAG    = (byte) 0x04;
	public static final byte LIKE_TYPE_PARAMETER_FLAG= (byte) 0x08;

	/**
	 * ^ binds tighter than | and a value XOR itself is 0, so this is 1 and NORMAL below is 0; the
	 * LIKE constants work out to BEFORE 10, AFTER 12 and BOTH 14.
	 */
	public static final byte NUMERIC_TYPE_PARAMETER       = 0x01 | LIKE_TYPE_PARAMETER_FLAG ^ LIKE_TYPE_PARAMETER_FLAG;
	public static final byte NORMAL_STRING_TYPE_PARAMETER = 0x00 | LIKE_TYPE_PARAMETER_FLAG ^ LIKE_TYPE_PARAMETER_FLAG;
	//'%?'		
	public static final byte BEFORE_LIKE_TYPE_PARAMETER   = BEFORE_LIKE_TYPE_FLAG | LIKE_TYPE_PARAMETER_FLAG;
	//'?%'
	public static final byte AFTER_LIKE_TYPE_PARAMETER    = AFTER_LIKE_TYPE_FLAG  | LIKE_TYPE_PARAMETER_FLAG;
	//'%?%'
	public static final byte BOTH_LIKE_TYPE_PARAMETER     = BEFORE_LIKE_TYPE_PARAMETER | AFTER_LIKE_TYPE_PARAMETER;
	/**
	 * Default braces used by getInstance(String), so placeholders look like ${key}.
	 */
	private static final String START_INDEX = "${";
	private static final String END_INDEX = "}";
	

	
	/**
	 * Prepares the converted SQL with ? markers only when parsing succeeded; otherwise a plain
	 * Statement is returned, and the execute methods feed it literal SQL expanded from the
	 * template.
	 */
	public final static Statement getStatement(	Connection conn ,  DeligatePreparedStatementInfo info) throws SQLException{
		if(info.isSuccess()){
			return conn.prepareStatement(info.queryConvert);
		}
		else{
			return conn.createStatement();
		}
	}

	/**
	 * The map is wrapped in a selector for the expansion, and the selector is closed in finally
	 * even when the query throws.
	 */
	public final static ResultSet executeQuery(String info , Statement stmt , Map map , String start , String end) throws Exception{
		ISelector selector = null;
		try{
			selector = MapDelegateSelector.getInstance(map);
			return executeQuery(info,stmt,selector,start,end);
		}
		finally{
			ObjectFinalizer.close(selector);
		}
	}
	
	/**
	 * Expands the template directly into literal SQL with no prepared parameters, then applies a
	 * 10 second query timeout.
	 */
	public final static ResultSet executeQuery(String info , Statement stmt , ISelector selector ,
		String start , String end) throws Exception{
		StringBuffer buffer = null;
		String query = null;
		try{	
			buffer = new StringBuffer();
			CommonTemplateUtil.transferString(buffer, info, selector, start, end,false);
			query = buffer.toString();
			if(SQL_DEBUG && logger.isDebugEnabled()){
				logger.debug(new StringBuilder("execute >> ").append(query).toString());
			}
			stmt.setQueryTimeout(10);
			return stmt.executeQuery( query );
		}
		catch(Throwable thw){
			logger.error(resource.getBundle("execute.error" , query) , thw);
			ExceptionGW.filterThrowable(resource.getBundle("execute.error" , query) ,thw);
			return null;
		}
		finally{
			buffer.setLength(0);
		}
	}

	/**
	 * Dispatches on isSuccess: when parsing succeeded, stmt must be the PreparedStatement from
	 * getStatement or the cast fails; otherwise the template is expanded to literal SQL on every
	 * call.
	 */
	public final static ResultSet executeQuery(DeligatePreparedStatementInfo info , Statement stmt , ISelector selector)
	throws Throwable{
		String query = null;
		try{
			logExecuteInfo( info , selector );
			if(info.isSuccess()){
				PreparedStatement ps = (PreparedStatement)stmt;
				setParameter(info, ps , selector );
				return ps.executeQuery();	
			}
			else{
				query = info.getQueryExcuteConvert(selector);
				stmt.setQueryTimeout(10);
				return stmt.executeQuery(query);
			}
		}
		catch(Throwable thw){
			logger.error(resource.getBundle("execute.error" , query) , thw);
			ExceptionGW.filterThrowable(thw);
			return null;
		}
	}
	public final static int executeUpdate(DeligatePreparedStatementInfo info , Statement stmt ,ISelector selector) throws Throwable
	{
		Connection conn = stmt.getConnection();
		// Locks on the connection, so updates issued through one connection from several threads
		// run one at a time.
		synchronized(conn){
			String query = null;
			try{
				logExecuteInfo( info , selector );
				if(info.isSuccess()){
					PreparedStatement ps = (PreparedStatement)stmt;
					setParameter( info , ps , selector );
					ps.setQueryTimeout(10);
					return ps.executeUpdate();
				}
				else{
					query = info.getQueryExcuteConvert(selector);
					stmt.setQueryTimeout(10);
					return stmt.executeUpdate(query);	
				}		
			}
			catch(Throwable thw){
				logger.error(resource.getBundle("execute.error" , query), thw);
				ExceptionGW.filterThrowable(thw);
				// -1 reports failure when filterThrowable does not rethrow.
				return -1;
			}			
		}
	}
	
	private final static void logExecuteInfo( DeligatePreparedStatementInfo info , ISelector selector ) throws Exception
	{
		// The expanded SQL is built only when both the logging.sql switch and INFO level are on,
		// because it exists only for the log.
		if(SQL_DEBUG && logger.isInfoEnabled()){
			logger.info(new StringBuilder("execute >> ").append(info.getQueryExcuteConvert(selector)).toString());
		}
	}
	
    /**
     * Binds values in the order the placeholders appeared, so the n-th ${...} becomes JDBC index
     * n+1; a key used twice is looked up and bound twice. The method is static synchronized, so
     * bindings for all instances share the class lock.
     */
    private synchronized static void setParameter( DeligatePreparedStatementInfo info , PreparedStatement ps , ISelector selector )
	throws Exception
	{
    	// Without a selector, only SQL that has no placeholders may go on.
    	if(selector == null){
    		if(info.listParameters.size() > 0){throw new SQLException("PrepareParameter is Exist but Parameter Map is NULL!!");}
    		else{return;}
    	}
    	for(int i = 0 ;i < info.listParameters.size() ;i++)
    	{
    		PreparedParameter param = info.listParameters.get(i);
    		
    		// Constant.BLANK_STRING is passed as the fallback for this lookup.
    		Object value = selector.getObject(param.getIndex(), Constant.BLANK_STRING);	
    		// File values are streamed as binary, with the length taken from available() on the
    		// opened stream, whatever the placeholder's quoting.
    		if (value instanceof IFile) {
    			IFile file = (IFile)value;
				InputStream in = file.getInputStream();
				ps.setBinaryStream(i+1, in, in.available());
			}
    		//NUMERIC
    		else if( (param.getType()&NUMERIC_TYPE_FLAG ) > 0 ){
    			if( value == null){
        			throw new RuntimeException(new StringBuilder("CAN'T SET NUMERIC TO NULL:").append(param.getIndex()).toString());
        		}
    			// The value's toString must parse as an int: "42" binds 42, while "4.2" or a
    			// number beyond int range makes parseInt throw NumberFormatException.
    			ps.setInt( i + 1 , Integer.parseInt( value.toString() ));
    		}
    		else{
    			//WITH % OPER
    			if( (param.getType() & LIKE_TYPE_PARAMETER_FLAG) > 0 ){
    				StringBuffer buffer = null;
    				try{
    		    		buffer = new StringBuffer();
    					if( (param.getType() & BEFORE_LIKE_TYPE_FLAG) > 0 ){
    						buffer.append(STRING_LIKE_INDEX);
    					}
    					buffer.append(value);
    					if( (param.getType() & AFTER_LIKE_TYPE_FLAG) > 0 ){
    						buffer.append(STRING_LIKE_INDEX);
    					}
    					value = buffer.toString();
    				}
    				finally{
    					buffer.setLength(0);buffer = null;
    				}
    			}
        		// A null string value binds as blank text, not SQL NULL.
        		ps.setString( i + 1 , value==null? Constant.BLANK_STRING :value.toString() );
    		}
    	}
    }
    
    /**
     * Cache of parsed instances keyed by sql+start+end; entries are never removed, and the
     * synchronized getInstance methods are the only code that touches it.
     */
    private static final HashMap<String , DeligatePreparedStatementInfo> map = new HashMap<String , DeligatePreparedStatementInfo>();
    public synchronized static final DeligatePreparedStatementInfo getInstance( String sql )
    	{
    		return getInstance(sql,START_INDEX,END_INDEX);
    	}
    /**
     * Repeated calls with the same SQL and braces return the same instance, so its parsed
     * parameter list is parsed once and then shared.
     */
    public synchronized static final DeligatePreparedStatementInfo getInstance( String sql ,String start , String end )
    {
    	String key = null;
    	StringBuffer buffer = null;
		try{
			buffer = new StringBuffer();
			buffer.append(sql);
			buffer.append(start);
			buffer.append(end);
			key = buffer.toString();
		}
		finally{
			buffer.setLength(0);
		}
		DeligatePreparedStatementInfo info = map.get( key );
		if( info != null ) return info;
		// Parsing happens here; a RuntimeException from an unclosed placeholder propagates, and
		// nothing is cached.
		info = new DeligatePreparedStatementInfo( sql , start , end );
		map.put(key,info);
		return info;
    }

    private final String queryOriginal;
    /**
     * The comment-stripped SQL, with ? substituted when parsing succeeded.
     */
    private final String queryConvert;
    /**
     * One entry per placeholder occurrence, in text order, filled by convertSql.
     */
    private final ArrayList<PreparedParameter> listParameters;
	/**
	 * Decides whether statements are prepared and bound, or run as expanded literal SQL.
	 */
	private final boolean success;
	/**
	 * Precomputed summary returned by toString().
	 */
	private final String string;
	private final String braceStart;
	private final String braceEnd;
/**
 * EMPTY LIST 
 */
	public DeligatePreparedStatementInfo(){
		queryOriginal = null;
		queryConvert = null;
		listParameters = null;
		string = null;
		braceStart= null;
		braceEnd = null;
		success = false;
	}
    protected DeligatePreparedStatementInfo( String src , String start , String end )
  		{
    		listParameters = new ArrayList<PreparedParameter>();
   		queryOriginal = src;
   		braceStart = start;
   		braceEnd   = end;
   		// Comments are removed first, so placeholders inside them are neither counted nor bound.
   		String commentSkipSql = stripComment( queryOriginal );
				String convert = null;
				// bSuccess stays false when the original text contains STMT after its first
				// character, or when convertSql rejects a placeholder's quoting; in both cases the
				// stripped SQL is kept and the query runs as expanded literal text.
				boolean bSuccess = false;
				//HINT VALID CHECK
				if(queryOriginal.indexOf("STMT") > 0){
					convert = commentSkipSql;
				}
				else{
				try{
					convert = convertSql( listParameters , commentSkipSql , start , end);
					bSuccess = true;
				}
   			catch(ParseInvalidException e){
   				convert = commentSkipSql;
   			}
				}
		this.queryConvert = convert;
		this.success = bSuccess;

		StringBuffer buffer = null;
		try{
			buffer = new StringBuffer();
			buffer.append("ps:");
			buffer.append("[org:");buffer.append(queryOriginal);buffer.append("]\r\n");
			buffer.append("[convert:");buffer.append(queryConvert);buffer.append("]");
			string = buffer.toString();
		}
		finally{
			buffer.setLength(0);
		}	
   	}

  public final String getQueryOriginal() {return queryOriginal;}

  public final String getQueryConvert() { return queryConvert;}

  /**
   * Expands the placeholders of the original SQL, comments included, into literal text; it is used
   * for the non-prepared path and for logging.
   */
  public final String getQueryExcuteConvert(ISelector selector){
		return CommonTemplateUtil.getConvertString(queryOriginal, selector, braceStart, braceEnd,false);
  }

  public final String getBraceStart() { return braceStart;}

  public final String getBraceEnd() {return braceEnd;}
  
  public final boolean isSuccess() {return success;}

	/**
	 * SIMPLE COMMENT EXCEPTION
	 * @param source
	 * @return
	 */
	static final String stripComment( final String source ){
		if(source == null) throw new RuntimeException("TARGET QUERY IS NULL");
		String filter = null;
		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer();
			int idxCmtStart = 0;
			int idxCmtEnd = 0;
			int idxCopyStart = 0;
			while((idxCmtStart = source.indexOf( COMMENT_START , idxCopyStart ) ) >= 0 && ( idxCmtEnd = source.indexOf( COMMENT_END , idxCmtStart ) ) >= 0){
				buffer.append( source.substring( idxCopyStart , idxCmtStart ) );
				idxCopyStart = idxCmtEnd + COMMENT_END_LENGTH;
			}
			buffer.append( source.substring( idxCopyStart) );
			filter = buffer.toString();
		}
		finally{
			buffer.setLength(0);
			buffer = null;
		}
		String elm = null;
		try {
			buffer = new StringBuffer();
			int idxCopyStart = 0;
			int idxCopyEnd = 0;
			while (true) {
				// Lines are split on \n alone; a \r before it is removed by trim.
				idxCopyEnd = filter.indexOf( '\n' , idxCopyStart );
				if( idxCopyEnd < 0 ) break;
				elm = filter.substring( idxCopyStart , idxCopyEnd ).trim();
				if( elm.length() != 0 
					&& !elm.startsWith( "--" ) 
					) {
					buffer.append(elm);
					buffer.append('\r');
					buffer.append('\n');
				}
				idxCopyStart = idxCopyEnd + 1;
			}
			elm = filter.substring( idxCopyStart).trim();
			if( elm.length() != 0 && !elm.startsWith( "--" ) ) buffer.append(elm);
			return buffer.toString();
		}
		finally{
			buffer.setLength(0);
			buffer = null;
		}
	}
	/**
	 * 가변데이터 표시를 실제 ? 로 변환하고 parameters 에 파라미터 정보를 담는다.
	 * @param parameters
	 * @param source
	 * @return
	 */
	static final String convertSql( final List parameters , final String source 
		, final String sStartIndex , final String sEndIndex
		)
	{
		//대상이되는 parameters list 변경.(SOURCE 변경 자체는없음)
		parameters.clear();
		// Example with ${ and }: in "WHERE A = '${id}'" the characters before the marker are a
		// space and a quote, and the one after } is a quote. The type is NORMAL_STRING, the copy
		// skips from the opening quote to just past the closing one, and the output is "WHERE A =
		// ?".
		final int startIndexLength = sStartIndex.length();
		final int endIndexLength = sEndIndex.length();
		StringBuffer buffer = null;
		char[] charBuffer = null;
		try{
			buffer = new StringBuffer();
			charBuffer = ArrayContainer.getCharactorArray(2);
			int idxStart = 0;
			int idxEnd = 0;
			int idxCopyStart = 0;
			String mappingIndex = null;
			byte type;
			int cpStart=0,cpLen = 0;
			int idx_m2_start=0,idx_m1_start=0,idx_p1_end=0,idx_p2_end=0;
			// Each pass handles one placeholder: it classifies the neighbouring characters,
			// records a PreparedParameter, then copies the text before it followed by ?.
			while((idxStart = source.indexOf( sStartIndex, idxCopyStart )) >= 0 ){
				idxEnd = source.indexOf( sEndIndex , idxStart );
				// An unclosed placeholder aborts with a plain RuntimeException, not the
				// ParseInvalidException that the constructor catches.
				if( idxEnd < 0) throw new RuntimeException( new StringBuilder("PARSE ERROR NEAR=>").append( source.substring( idxStart - 3 ) ).toString() );
				mappingIndex = source.substring(idxStart + startIndexLength , idxEnd );
				//[STRING_PARAM_INDEX ~ STRING_PARAM_INDEX]						-> ?
				//[STRING_PARAM_INDEX STRING_LIKE_INDEX ~ STRING_LIKE_INDEX STRING_PARAM_INDEX]	-> ?
				//[STRING_PARAM_INDEX STRING_LIKE_INDEX ~ STRING_PARAM_INDEX ]						-> ?
				//[ ~ STRING_LIKE_INDEX STRING_PARAM_INDEX] 						-> ? 
				//[NUMERIC]														-> ?
				//[~]															-> UNKNOWN EXCEPTION
				
				//COPY BEFORE INDEX UNTIL PARAM START INDEX
				idx_m2_start = idxStart < 2 ? 0 : idxStart - 2;
				// Neighbour positions are clamped to the string's bounds, so charAt stays inside
				// it when a placeholder sits at either end.
				idx_m1_start = idxStart < 1 ? 0 : idxStart - 1;
				idx_p1_end = idxEnd + endIndexLength < source.length() ? idxEnd + endIndexLength : source.length() - 1;
				idx_p2_end = idxEnd + endIndexLength + 1 < source.length() ? idxEnd + endIndexLength + 1: source.length() - 1;
				//INIT STATUS
				type = Byte.MIN_VALUE;
				// type starts at Byte.MIN_VALUE, which matches no case below, so quoting that fits
				// none of the four string patterns reaches default and throws
				// ParseInvalidException.
				charBuffer[0] = source.charAt(idx_m2_start);
				charBuffer[1] = source.charAt(idx_m1_start);
				charBuffer[2] = source.charAt(idx_p1_end);
				charBuffer[3] = source.charAt(idx_p2_end);
				//STRING NUMERIC
				if(charBuffer[0] == STRING_PARAM_INDEX || charBuffer[1]==STRING_LIKE_INDEX || charBuffer[0] == STRING_LIKE_INDEX || charBuffer[1] == STRING_PARAM_INDEX){
					//NORMAL STRING
					//? | STRING_PARAM_INDEX ? STRING_PARAM_INDEX
					//'?'
					if(charBuffer[1] == STRING_PARAM_INDEX && charBuffer[2] == STRING_PARAM_INDEX){type = NORMAL_STRING_TYPE_PARAMETER;}
					//* | STRING_LIKE_INDEX ? STRING
					//'%?%'
					else if(charBuffer[0] ==STRING_PARAM_INDEX 
							&& charBuffer[1] == STRING_LIKE_INDEX
							&& charBuffer[2] == STRING_LIKE_INDEX 
							&& charBuffer[3] == STRING_PARAM_INDEX)  {type = BOTH_LIKE_TYPE_PARAMETER;}
						//'%?'		
					else if(charBuffer[0] ==STRING_PARAM_INDEX && charBuffer[1] == STRING_LIKE_INDEX && charBuffer[2] == STRING_PARAM_INDEX) {type= BEFORE_LIKE_TYPE_PARAMETER;}
					//'?%'
					else if(charBuffer[1] ==STRING_PARAM_INDEX && charBuffer[2] == STRING_LIKE_INDEX && charBuffer[3] == STRING_PARAM_INDEX) {type= AFTER_LIKE_TYPE_PARAMETER;}
				}
				//NUMERIC
				else{
					// A marker with no quote or % in the two characters before it counts as
					// numeric: "A = ${n}" becomes "A = ?".
					type = NUMERIC_TYPE_PARAMETER;
				}	
				cpStart=0;cpLen=0;
				// cpStart is where copying stops before the ?, and cpLen is the end position (not
				// a length) where copying resumes; the quotes and % signs around the marker are
				// consumed, and setParameter adds the % back to the value.
				switch(type){
					case NUMERIC_TYPE_PARAMETER://1
						cpStart = idxStart;
						cpLen = idxEnd + endIndexLength;break;
					case NORMAL_STRING_TYPE_PARAMETER://0
						cpStart = idxStart - 1;
						cpLen = idxEnd + endIndexLength + 1;break;
					case BEFORE_LIKE_TYPE_PARAMETER://10
						cpStart = idxStart - 2;
						cpLen = idxEnd + endIndexLength + 1;break;
					case AFTER_LIKE_TYPE_PARAMETER://12
						cpStart = idxStart - 1;
						cpLen = idxEnd + endIndexLength + 1 + 1;break;
					case BOTH_LIKE_TYPE_PARAMETER:
						cpStart = idxStart - 2;
						cpLen = idxEnd + endIndexLength + 2;
						break;
					default:
						logger.warn( new StringBuilder( "uncompotable prepared statement sql:").append( source ).toString() );
						throw new ParseInvalidException( new StringBuilder( "invalid parameter type:" ).append( String.valueOf(type) ).toString() );
				}
				// The text between the braces, for example id, becomes the lookup key.
				parameters.add( new PreparedParameter( type , mappingIndex ) );
				buffer.append(source.substring(idxCopyStart, cpStart));//add startIndex~length
				buffer.append("?");//add '?'
				idxCopyStart = cpLen;
			}
			//FINALLY PASTE
			buffer.append(source.substring(idxCopyStart));
			return buffer.toString();
		}
		finally{
			buffer.setLength(0);
			buffer = null;
			// The char array is handed back through recycleCharactorArray even when parsing
			// throws.
			ArrayContainer.recycleCharactorArray(charBuffer);
			charBuffer = null;
		}
	}

	public String toString(){return toString(null);}
	/**
	 * @param selector
	 * @return
	 */
	public String toString(ISelector selector){
		// Without a selector this returns the precomputed original and converted SQL; with one, it
		// expands the original SQL with the selector's values.
		if( selector == null){
			return string;
		}
		return CommonTemplateUtil.getConvertString(queryOriginal
			, selector
			, braceStart
			, braceEnd , true);
	}
	/**
	 * Pairs a placeholder's type flags with its key; name only feeds toString, and any type
	 * outside the five constants gives UNKNOWN TYPE.
	 */
	static class PreparedParameter{
		final byte type;
		final String index;
		final String name;
		PreparedParameter(byte t,String i){
			index = i;type=t;
			switch(t){
				case NUMERIC_TYPE_PARAMETER:
					name = "NUMERIC_TYPE_PARAMETER:".concat(index);break;
				case NORMAL_STRING_TYPE_PARAMETER:
					name = "NORMAL_STRING_TYPE_PARAMETER:".concat(index);break;
				case BEFORE_LIKE_TYPE_PARAMETER:
					name = "BEFORE_LIKE_TYPE_PARAMETER:".concat(index);break;
				case AFTER_LIKE_TYPE_PARAMETER:
					name = "AFTER_LIKE_TYPE_PARAMETER:".concat(index);break;
				case BOTH_LIKE_TYPE_PARAMETER:
					name = "BOTH_LIKE_TYPE_PARAMETER:".concat(index);break;
				default:name = "UNKNOWN TYPE";
			}
		}
		public byte getType() {return type;}
		public String getIndex() {return index;}
		public String toString(){
			return name;
		}		
	}	
	/**
	 * Thrown by convertSql for quoting it cannot classify; the constructor catches it and falls
	 * back to literal-SQL execution.
	 */
	public static class ParseInvalidException extends RuntimeException{
		private static final long serialVersionUID = -8504111343906816984L;
		public ParseInvalidException() {
			super();
		}
		public ParseInvalidException(String message, Throwable cause) {
			super(message, cause);
		}
		public ParseInvalidException(String message) {
			super(message);
		}
		public ParseInvalidException(Throwable cause) {
			super(cause);
		}	
	}
}
