/*
 * Byte and string pieces used to write XML markup, headers, doctypes and character references
 * directly to byte streams. Each byte form comes from String.getBytes with the platform default
 * charset. For these ASCII markup characters, that gives one byte per character under
 * ASCII-compatible defaults.
 */
package com.melrebex.broker.util.xml;

/**
 * 一般的なxmlのタグの定義
 * 
 */
public interface XMLConstants {

//  XML要素出力のためのデフォルト文字列定義---開始
	public static final String __STR_NEW_LINE = System.getProperty("line.separator");
	public static final String __STR_TAB = "\t";
	public static final String __STR_TAG_OPEN = "<"; 
	public static final String __STR_COMMENT_OPEN = "<!--"; 
	public static final String __STR_COMMENT_CLOSE = "-->"; 
	public static final String __STR_END_TAG_OPEN = "</"; 
	public static final String __STR_TAG_CLOSE = ">"; 
	public static final String __STR_NO_CHILD_TAG_CLOSE = "/>"; 
	public static final String __STR_ATTR_OPEN = "=\"";
	public static final String __STR_ATTR_CLOSE = "\"";
	public static final String __STR_BLANK = " ";

	public static final String __STR_PROCESSING_INSTRUCTION_NODE_OPEN = "<?";
	public static final String __STR_PROCESSING_INSTRUCTION_NODE_CLOSE = "?>";
	
	public static final String __STR_N_PERCENT = "&";
	public static final String __STR_SEMICOLON = ";";
	
	public static final String __STR_CDATA_OPEN = "<![CDATA[";
	public static final String __STR_CDATA_CLOSE = "]]>";

	/**
	 * Derived from the line.separator property, so it is one byte on systems using LF and two on
	 * those using CRLF.
	 */
	public static final byte[] __NEW_LINE = __STR_NEW_LINE.getBytes();
	public static final byte[] __TAB = __STR_TAB.getBytes();
	public static final byte[] __TAG_OPEN = __STR_TAG_OPEN.getBytes(); 
	public static final byte[] __COMMENT_OPEN = __STR_COMMENT_OPEN.getBytes(); 
	public static final byte[] __COMMENT_CLOSE = __STR_COMMENT_CLOSE.getBytes(); 
	public static final byte[] __END_TAG_OPEN = __STR_END_TAG_OPEN.getBytes(); 
	public static final byte[] __TAG_CLOSE = __STR_TAG_CLOSE.getBytes(); 
	public static final byte[] __NO_CHILD_TAG_CLOSE = __STR_NO_CHILD_TAG_CLOSE.getBytes(); 
	public static final byte[] __ATTR_OPEN = __STR_ATTR_OPEN.getBytes();
	public static final byte[] __ATTR_CLOSE = __STR_ATTR_CLOSE.getBytes();
	public static final byte[] __BLANK = __STR_BLANK.getBytes();

	public static final byte[] __PROCESSING_INSTRUCTION_NODE_OPEN = __STR_PROCESSING_INSTRUCTION_NODE_OPEN.getBytes(); 
	public static final byte[] __PROCESSING_INSTRUCTION_NODE_CLOSE = __STR_PROCESSING_INSTRUCTION_NODE_CLOSE.getBytes(); 
	
	public static final byte[] __N_PERCENT = __STR_N_PERCENT.getBytes(); 
	public static final byte[] __SEMICOLON = __STR_SEMICOLON.getBytes(); 

	public static final byte[] __CDATA_OPEN = __STR_CDATA_OPEN.getBytes();
	public static final byte[] __CDATA_CLOSE = __STR_CDATA_CLOSE.getBytes();

	/**
	 * Written as HEADER_START, the encoding name, then HEADER_END; with UTF-8 the result is <?xml
	 * version="1.0" encoding="UTF-8"?>.
	 */
	public static final byte[] HEADER_START = "<?xml version=\"1.0\" encoding=\"".getBytes(); 
	public static final byte[] HEADER_END = "\"?>".getBytes(); 
	/**
	 * Written as DOCTYPE_START, root name, DOCTYPE_MIDDLE, system id, then DOCTYPE_END, for
	 * example <!DOCTYPE config SYSTEM "config.dtd">.
	 */
	public static final byte[] DOCTYPE_START = "<!DOCTYPE ".getBytes(); 
	public static final byte[] DOCTYPE_MIDDLE = " SYSTEM \"".getBytes(); 
	public static final byte[] DOCTYPE_END = "\">".getBytes(); 
//	XML要素出力のためのデフォルト文字列定義---終了

//	XML特殊文字記号
	public static final byte[] EXTR_LT = "&lt;".getBytes();
	/**
	 * Entity replacements for the single-byte markup characters LT, GT, AMP and QUOT defined
	 * below.
	 */
	public static final byte[] EXTR_GT = "&gt;".getBytes();
	public static final byte[] EXTR_AMP = "&amp;".getBytes();
	public static final byte[] EXTR_QUOT = "&quot;".getBytes();
	
	/**
	 * EXTR_SHARP, a decimal number and SEMI_COLON form a numeric character reference such as
	 * &#13;.
	 */
	public static final byte[] EXTR_SHARP = "&#".getBytes();
	public static final byte[] SEMI_COLON = ";".getBytes();

	/**
	 * Two backslash bytes, the doubled form of INVERT_SLASH.
	 */
	public static final byte[] DOUBLE_INVERT_SLASH = "\\\\".getBytes();
	public static final byte INVERT_SLASH = 0x5C;
	public static final byte LT = 0x3C;
	public static final byte GT = 0x3E;
	public static final byte AMP = 0x26;
	public static final byte QUOT = 0x22;
	public static final byte CR =0x0d;
	public static final byte LF	=0x0a;
	
//正規化しのための文字参照
	public static final byte[] CR_CANONICAL = Integer.toString(0x0d).getBytes();
	/**
	 * Integer.toString gives the decimal digits, so CR_CANONICAL is 13 and this is 10; placed
	 * between EXTR_SHARP and SEMI_COLON they give &#13; and &#10;.
	 */
	public static final byte[] LF_CANONICAL = Integer.toString(0x0a).getBytes();
}
