/*
 * Base class that a concrete front end extends to receive parse and analyze callbacks, log
 * messages and data-sheet requests from BpelLogAnalyzer. It holds optional regex patterns that
 * decide which entries are kept and how thread names are made unique. It also keeps a per-parse
 * map from each raw thread name to its current unique name, which is cleared when parsing starts.
 */
package com.melrebex.broker.service.bpel.analyze;

import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;
import com.melrebex.broker.util.RegexpUtil;
import com.melrebex.broker.util.UniqueKey;

import java.util.regex.Pattern;

public abstract class BpelLogAdviser {
	
	private final BpelLogAnalyzeInfo info = new BpelLogAnalyzeInfo();
	
	private Pattern findPattern = null;
	private Pattern keywordPattern = null;
	private Pattern [] exceptPatterns = null;

	public final void setFindPattern(Pattern findPattern) {
		this.findPattern = findPattern;
	}
	
	public final void setKeywordPattern(Pattern keywordPattern) {
		this.keywordPattern = keywordPattern;
	}

	public final void setExceptPatterns(Pattern [] exceptPatterns){
		this.exceptPatterns = exceptPatterns;
	}	
	
	protected BpelLogAdviser() {
	}
	
	public abstract void fireAnalyzeStart();
	
	public abstract void fireAnalyzeComplete();
	
	public abstract void fireAnalyzeError(Throwable thw);
	
	public final void fireParseStart() {
		map.clear();
		doParseStart();
		info("parse start");
	}
	protected abstract void doParseStart();
	
	public abstract void fireParseComplete();
	
	public abstract  void fireInterruptByUser();
	
	public abstract void fireParseError(Throwable thw);
	
	public BpelLogAnalyzeInfo getInfo(){
		return info;
	}
	
	private final ArrayMap<String, String> map = new ArrayMap<String, String>();
	/**
	 * Without a find pattern the raw thread name is returned. When the find pattern matches an
	 * entry, a new name thread:keyword:uniqueKey is built and remembered; keyword is the keyword
	 * pattern's match inside the find match, or the whole find match if there is none. For
	 * example, thread T1 with find match order=42 and keyword 42 becomes T1:42 followed by a
	 * unique key. Entries without a match reuse the thread's last name, or get null if none was
	 * built since parse start.
	 */
	public String filterThreadName(String thread, String sLogCompose) {
		String uk, matched, keyword;
		
		if(findPattern == null)
			return thread;
				
		 matched = RegexpUtil.find(findPattern, sLogCompose);
		 if(matched != null){
			 keyword = RegexpUtil.find(keywordPattern, matched);
			 uk = thread.concat(":")
					   .concat(keyword == null ? matched : keyword)
					   .concat(":")
					   .concat(UniqueKey.getUniqueKey());
			 map.put(thread, uk);
		 }
		
		uk = map.get(thread);
				 
		return uk;
	}
	
	public abstract void fireMessageFound(String thread, String threadName, String startTime, String logCompose);
	
	/**
	 * Reports progress as target line count over total line count through info.
	 */
	public void fireReachRap(long iParseLineTotal, long iParseLineTarget) {
		info(new StringBuilder("reach:").append(String.valueOf(iParseLineTarget)).append(" / ").append(String.valueOf(iParseLineTotal)).toString());
	}
	
	public abstract void info(String message);

	public abstract void warn(String message);

	public abstract void error(String message);

	// a log entry starts with "[<19-char date>]" followed by " (" at columns 26-27
	public boolean isLogStart(String LINE){
		// Lines shorter than 30 characters are rejected first, which also keeps the charAt checks
		// within bounds.
		if ( LINE.length()<30 )
			return false;
		else if ( LINE.charAt(0)=='[' && LINE.charAt(20)==']' && LINE.charAt(27)=='(' && LINE.charAt(26)==' ')
			return true;
		else
			return false;
	}
	
	public boolean isValidLog(String sLogCompose){
		// Requires exceptPatterns to have been set; any single match rejects the entry.
		for (Pattern pattern : this.exceptPatterns) {
			if(RegexpUtil.find(pattern, sLogCompose) != null){
				return false;
			}
		}
		return true;
	}		
	
	public abstract ISheet createAggregateTarget();
		
	public abstract ISheet getAggregateList(ISelector selector);
	
	public abstract void createThreadLog(ISelector selector);
	
}
