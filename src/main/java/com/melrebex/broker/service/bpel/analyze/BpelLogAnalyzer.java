/*
 * Runs a two-phase log analysis driven by a BpelLogAdviser. parse reads one file, or each matching
 * file in a directory, and groups lines into entries that begin at a header line. It takes the
 * date and the braced thread name from each header and hands each kept entry to the adviser.
 * analyze then walks the adviser's aggregate sheet one row per thread, joins that thread's log
 * lines, and derives start and end times, an exception message and normal/error counts. It then
 * runs the attribute extractors and asks the adviser to write the result.
 */
package com.melrebex.broker.service.bpel.analyze;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.MapDelegateSelector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class BpelLogAnalyzer {
	
	public static final String LOG_DATE = "LOG_DATE";
	public static final String LOG = "LOG";
	
	public static final String START_TIME = "START_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE";	
	public static final String CNT_NORMAL = "CNT_NORMAL";
	public static final String CNT_ERROR = "CNT_ERROR";
	
	public static final String ATTR1 = "ATTR1";
	public static final String ATTR2 = "ATTR2";
	public static final String ATTR3 = "ATTR3";
	public static final String ATTR4 = "ATTR4";
	public static final String ATTR5 = "ATTR5";
	public static final String ATTR6 = "ATTR6";
	public static final String ATTR7 = "ATTR7";
	public static final String ATTR8 = "ATTR8";
	public static final String ATTR9 = "ATTR9";
	public static final String ATTR10 = "ATTR10";		
	
	public static final String EXT1 = "EXT1";
	public static final String EXT2 = "EXT2";
	public static final String EXT3 = "EXT3";
	
	final BpelLogAdviser adviser;
	final BpelLogAttrExtractor [] extractor;
	
	public BpelLogAnalyzer(BpelLogAdviser adviser, BpelLogAttrExtractor [] extractor) {
		this.adviser = adviser;
		this.extractor = extractor;
	}
	
	/**
	 * Package-visible flag checked between files and between lines; once it is false, parsing
	 * stops, and neither the pending last entry nor fireParseComplete is delivered.
	 */
	boolean parseGoingon = true;
	long iParseLineTotal = 0;
	long iParseLineTarget = 0;
	
	/**
	 * pattern is matched against the whole file name with Pattern.matches, so bpel.*\.log selects
	 * bpel1.log but not old_bpel1.log.
	 */
	public final void parse(File targetFile, final String pattern) {
		parseGoingon = true;
		iParseLineTotal = 0;
		iParseLineTarget = 0;
		
		adviser.fireParseStart();
		
		if(targetFile.isDirectory()) {
			FileFilter filter = new FileFilter() {
				public boolean accept(File pathname) {
					if(Pattern.matches(pattern, pathname.getName()))
						return true;
					
					return false;
				}
			};		
			
			// listFiles gives no guaranteed order, so files are parsed in the order the file
			// system returns.
			File [] targetFiles = targetFile.listFiles(filter);			
			int length = targetFiles.length;
			
			for(int i=0;i < length && parseGoingon;i++){
				File elm = targetFiles[i];
				parseFile(elm);
			}
		}else {
			parseFile(targetFile);
		}
		
		if(parseGoingon) {
			adviser.fireParseComplete();
		}
	}
	
	private final void parseFile(File targetFile){
		BufferedReader br = null;
		String line = null;		
		
		String LOG_DATE = null;
		String thread = null;
		String threadName = null;
		StringBuffer log = new StringBuffer();
		   
		ISelector selector = null;
		
		try{
			adviser.info("start file:".concat(targetFile.getName()));
			
			selector = MapDelegateSelector.getInstance(null);			
			// The file is always decoded as KSC5601, whatever the platform default.
			br= new BufferedReader( new InputStreamReader( new FileInputStream( targetFile ), "KSC5601" ) );
			
			// The loop ends when the reader reports no ready input, or when parsing is stopped.
			while( br.ready() && parseGoingon){
				
				if( (line = br.readLine() ) == null )
					continue;
				if( line.length()==0 )
					continue;	
				
				// Counts only non-empty lines; iParseLineTarget counts header lines that carry a
				// thread name.
				iParseLineTotal++;
				
				if( adviser.isLogStart(line) ){
					// a new entry begins: hand over the previously collected one
					if(thread != null ){
						String sLogCompose = log.toString();
				
						if(adviser.isValidLog(sLogCompose)){
							threadName = adviser.filterThreadName(thread, sLogCompose);
							adviser.fireMessageFound(thread, threadName, LOG_DATE, sLogCompose);
						}
					}
					
					LOG_DATE = null;
					thread = null;
					
					log.setLength(0);
					
					// substring(1,20) takes the 19 characters between the bracket at index 0 and
					// the one at index 20.
					LOG_DATE = line.substring(1,20);
					
					// thread name is enclosed in braces after the header
					int idxBz = line.indexOf("{",30), idxEz ;
					if(idxBz < 0){
						adviser.warn("no thread start index:"+line);
						// A header without a thread leaves thread null, so the lines that follow
						// are collected but never delivered.
						continue;					
					}
					idxEz = line.indexOf("}",idxBz);
					if(idxEz < 0){
						adviser.warn("no thread start index:"+line);
						continue;					
					}				
					
					thread = line.substring(idxBz+1,idxEz);
					// The text after the closing brace starts the entry body; continuation lines
					// are appended after a CRLF.
					log.append(line.substring(idxEz+1));
					iParseLineTarget++;
					
						
					// Progress is checked only on header lines, so a multiple of 10000 reached on
					// a continuation line produces no report.
					if(iParseLineTotal % 10000 == 0){
						adviser.fireReachRap(iParseLineTotal, iParseLineTarget);
					}
									
				} else{	
					log.append("\r\n");
					log.append(line);
				}
			}
			
			// hand over the last collected entry
			if(thread != null && parseGoingon){
				String sLogCompose = log.toString();
				
				if(adviser.isValidLog(sLogCompose)){
					threadName = adviser.filterThreadName(thread, sLogCompose);
					adviser.fireMessageFound(thread, threadName, LOG_DATE, sLogCompose);
				}
			}
			
		}catch(Throwable thw){
			adviser.fireParseError(thw);
			return;
		}finally{
			ObjectFinalizer.close(br);		
			ObjectFinalizer.close(selector);
		}
	}
	
	/**
	 * Rebuilt at each analyze from the constructor's extractors followed by those configured in
	 * the adviser's info, then reused for every thread.
	 */
	final ArrayList<BpelLogAttrExtractor> extractors = new ArrayList<BpelLogAttrExtractor>();
	
	public final void analyze() {
		
		adviser.fireAnalyzeStart();
		
		adviser.info("start analyze");
		BpelLogAnalyzeInfo info = adviser.getInfo();
		
		extractors.clear();
		
		if(extractor != null) {
			for(BpelLogAttrExtractor ex : extractor)
				extractors.add(ex);
		}
			
		info.setupBpelLogAttrExtractor(extractors);

		ISheet sheet = null;
		try
		{				
			sheet = adviser.createAggregateTarget();
			
			sheet.open();			
			
			// The record count is used only in the progress message sent every 100 rows.
			int length = sheet.getRecordCnt(), count = 0;
			while(sheet.next()){
				// The sheet itself is passed as the selector, so each thread's results are written
				// into the current row.
				processTargetThread(sheet);
				
				count++;
				
				if( (count % 100)==0 ){
					adviser.info("complete:".concat(String.valueOf(count)).concat("/").concat(String.valueOf(length)));
				}
			}			
			
			sheet.endRead();			
		}catch(Throwable thw){
			adviser.fireAnalyzeError(thw);
			return;
		}finally {
			ObjectFinalizer.close(sheet);
			sheet = null;
		}
			
		adviser.fireAnalyzeComplete();
	}
	
	/**
	 * Errors are printed and reported through adviser.error, and they skip only this thread;
	 * analyze continues with the next row.
	 */
	private final void processTargetThread(ISelector selector){
		ISheet sheet = null;
		StringBuffer buffer = null;
		try
		{			
			buffer = ResourceContext.getAppendable();
			buffer.setLength(0);
			
			
			sheet = adviser.getAggregateList(selector);
			sheet.open();
			
			String startTime = null, endTime = null, logDate, logElm;
			while(sheet.next()){
				logDate = sheet.getParameter(LOG_DATE);
				logElm = sheet.getParameter(LOG);
				
				// Each line is the date, a tab, the log text and CRLF; start and end time are the
				// first and last dates in the order the sheet returns its rows.
				buffer.append(logDate).append('\t').append(logElm).append('\r').append('\n');
				
				if( startTime == null )
					startTime = logDate;
				
				endTime = logDate;
			}
			
			sheet.endRead();
			
			// A thread with no rows gets no columns set and no thread log.
			if( buffer.length() == 0 ){
				return;
			}
			
			String logAggregate = buffer.toString();
			
			selector.setParameter(START_TIME, startTime);				
			selector.setParameter(END_TIME, endTime);					
			selector.setParameter(LOG, logAggregate);					

			// buffer is reused here: extractException clears it, which works because logAggregate
			// was already copied out as a String.
			String exceptionMessage = extractException(buffer, logAggregate);
			// String.valueOf writes a null message as the text "null", while the counts below test
			// the null itself.
			selector.setParameter(EXCEPTION_MESSAGE, String.valueOf(exceptionMessage));		
			
			// For each thread exactly one of CNT_NORMAL and CNT_ERROR is 1.
			selector.setObject(CNT_NORMAL, Integer.valueOf( exceptionMessage==null ? 1 : 0 ) );
			selector.setObject(CNT_ERROR, Integer.valueOf( exceptionMessage==null ? 0 : 1 ) );
			
			for(BpelLogAttrExtractor ex : extractors)
				ex.extract(selector, logAggregate);
					
			adviser.createThreadLog(selector);

		}catch(Throwable thw){
			thw.printStackTrace();
			adviser.error(thw.toString());
			return;
		}finally {
			ResourceContext.recycleAppendable(buffer);
			ObjectFinalizer.close(sheet);
			sheet = null;
		}		
	}
	
	// returns the text between "Exception" and the first stack frame, null if there is no exception
	final String extractException(StringBuffer buffer, String sLogCompose){
		
		// For example, with "NullPointerException: x" followed by CRLF, a tab and "at Foo.bar",
		// skipping 10 characters passes the 9 letters of Exception and the colon. The loop then
		// keeps a space and x, drops CR and LF, and turns the tab into a space, giving " x ".
		int idxBz = sLogCompose.indexOf("Exception"), idxEz;
		if(idxBz < 0)
			return null;
		
		idxEz = sLogCompose.indexOf("at ", idxBz);
		// An exception with no following "at " yields a blank string, which still counts as an
		// error because it is not null.
		if(idxEz < 0)
			return Constant.BLANK_STRING;		
		
		char elm;		
		
		buffer.setLength(0);
		// If "at " begins within 10 characters of the match, as in "Exception at", the loop does
		// not run and the result is empty.
		for(int i=idxBz+10;i < idxEz;i++){
			elm = sLogCompose.charAt(i);
			switch(elm){
				case '\r':
				case '\n': break;
				case '\t':	buffer.append(' ');
							break;
				default: buffer.append(elm);
			}
		}				
		
		return buffer.toString();		
	}	
}
