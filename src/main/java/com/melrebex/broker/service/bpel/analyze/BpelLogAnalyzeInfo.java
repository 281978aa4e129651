/*
 * Holds the settings of one log analysis as string attributes: a name and description, connection
 * settings, parse patterns and up to ten regular expressions for the ATTR1 to ATTR10 columns. A
 * missing name reads as "no-name", and every other missing attribute reads as a blank string.
 * setupBpelLogAttrExtractor turns each usable expression into an extractor. BpelLogAnalyzer runs
 * these extractors over each thread's aggregated log and copies the found text into the selector.
 */
package com.melrebex.broker.service.bpel.analyze;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.AttrBaseModel;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.RegexpUtil;
import com.melrebex.broker.util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class BpelLogAnalyzeInfo extends AttrBaseModel implements Cloneable{

	
	private static final long serialVersionUID = -7534848886940821371L;
	
	public static final String KEY_INFO_NAME = "info-name";
	public static final String KEY_INFO_DESC = "info-desc";
	public static final String KEY_CONNECT_DRIVER = "connect-driver";
	public static final String KEY_CONNECT_URL = "connect-url";
	public static final String KEY_CONNECT_USER = "connect-user";
	public static final String KEY_CONNECT_PASSWD = "connect-pwd";
	public static final String KEY_PARSE_FIND_PATTERN_INDEX = "parse-find-pattern-regexp";
	public static final String KEY_PARSE_KEYWORD_PATTERN_INDEX = "parse-keyword-pattern-regexp";
	public static final String KEY_PARSE_EXCEPT_PATTERN_INDEX = "parse-exception-pattern-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_1_INDEX = "analyze-attr-1-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_2_INDEX = "analyze-attr-2-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_3_INDEX = "analyze-attr-3-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_4_INDEX = "analyze-attr-4-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_5_INDEX = "analyze-attr-5-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_6_INDEX = "analyze-attr-6-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_7_INDEX = "analyze-attr-7-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_8_INDEX = "analyze-attr-8-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_9_INDEX = "analyze-attr-9-regexp";
	public static final String KEY_ANALYZE_ATTRIBUTE_10_INDEX = "analyze-attr-10-regexp";
	
	public BpelLogAnalyzeInfo(){
		super();
	}
	
	private BpelLogAnalyzeInfo(BpelLogAnalyzeInfo source){
		// Copy constructor used by clone; the attributes are copied by the AttrBaseModel
		// constructor.
		super(source);
	}
	
	public final void load(BpelLogAnalyzeInfo source){
		loadFromOther(source);
	}
	
	/**
	 * Builds the copy through the private constructor and does not call Object.clone.
	 */
	public final BpelLogAnalyzeInfo clone(){
		return new BpelLogAnalyzeInfo(this);
	}
	
	public Object getDefaultAttribute(String key) {
		if(KEY_INFO_NAME.equals(key))
			return "no-name";
		
		return Constant.BLANK_STRING;
	}	
	
	public final void setupBpelLogAttrExtractor(ArrayList<BpelLogAttrExtractor> list){
		// Extractors are appended in order 1 to 10 after any already in the list, so an earlier
		// extractor writing the same column can be overwritten by a later one.
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_1_INDEX, 			BpelLogAnalyzer.ATTR1 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_2_INDEX, 			BpelLogAnalyzer.ATTR2 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_3_INDEX, 			BpelLogAnalyzer.ATTR3 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_4_INDEX, 			BpelLogAnalyzer.ATTR4 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_5_INDEX, 			BpelLogAnalyzer.ATTR5 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_6_INDEX, 			BpelLogAnalyzer.ATTR6 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_7_INDEX, 			BpelLogAnalyzer.ATTR7 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_8_INDEX, 			BpelLogAnalyzer.ATTR8 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_9_INDEX, 			BpelLogAnalyzer.ATTR9 			);
		_makeExtractor(list, KEY_ANALYZE_ATTRIBUTE_10_INDEX, 		BpelLogAnalyzer.ATTR10 			);		
	}
	
	private final void _makeExtractor(ArrayList<BpelLogAttrExtractor> list, final String sourceIndex, final String targetIndex){
		
		String exp = getStringAttribute(sourceIndex);
		
		// No extractor is added for an expression that StringUtils.isNull reports as empty.
		if( StringUtils.isNull(exp, true) )
			return;
		
		// The pattern is compiled once per setup and shared by every call of the extractor; an
		// invalid expression makes Pattern.compile throw PatternSyntaxException.
		final Pattern pattern = Pattern.compile(exp);
		
		list.add(new BpelLogAttrExtractor(){
			public final void extract(ISelector selector, String logAggregate) {
				String tempElm = RegexpUtil.find(pattern, logAggregate);
				// When nothing is found, the target column keeps whatever value it already had.
				if( tempElm==null )
					return;
				
				selector.setParameter(targetIndex, tempElm);				
			}
		});		
	}	
}
