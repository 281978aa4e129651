package com.melrebex.broker.parser.html;

/**
 * 문서에서 사용되는 상수들 
 */
@Deprecated
public interface MarkupConstant {
	/** 일반 글자 */
	public final static byte B_COMMON = 0;
	/** 다른 태그가 시작한다 */
	public final static byte B_TAG_START = 1;
	/** 태크가 끝났다 */
	public final static byte B_TAG_END = 2;
	/** ' */
	public final static byte B_SINGLE_QUTOA = 3;
	/** " */
	public final static byte B_DOUBLE_QUTOA = 4;
	/** ! */
	public final static byte B_EMPRESS = 5;
	/** 공백,콜바꿈이다 */
	public final static byte B_SPACE_CR_LF_TAB = 6;
	/** / */
	public final static byte B_SLASH = 7;
	/** = */
	public final static byte B_EQUAL = 8;
	/** - */
	public final static byte B_MINUS = 9;
		
	// 기타 상수들 :인데스가 중복되지 않도록 해야 한다 
	public final static byte C_SKIP 					= 0;
	/**
	 * C_ numbers restart at 0 and overlap the B_ and S_ values, so a case byte only has meaning
	 * within the C_ group.
	 */
	public final static byte C_ADD 						= 1;
	public final static byte C_ATTR_NAME_END 			= 2;
	public final static byte C_ATTR_NAME_START 			= 3;
	public final static byte C_ATTR_VALUE_END 			= 4;
	public final static byte C_ATTR_VALUE_START 		= 5;
	public final static byte C_COMMENT_END 				= 6;
	public final static byte C_COMMENT_START 			= 7;
	public final static byte C_CLOSE_TAG 				= 8;
	public final static byte C_TAG_START 				= 9;
	public final static byte C_TAG_END 					= 10;
	public final static byte C_TAG_NAME_END 			= 11;
	public final static byte C_TAG_NAME_START 			= 12;	
	public final static byte C_EMTPY_ATTRIBUTE_FOUND 	= 13;
	public final static byte C_EMPRESS_TAG_START 		= 14;
	public final static byte C_EMPRESS_TAG_END 			= 15;
	/**
	 * This is the last case. C_ values run 0 to 16 with no gaps, so a new case takes 17 and must
	 * not reuse a number.
	 */
	public final static byte C_EMPRESS_OTHER_START 		= 16;
	
	/** 오류 */
	public final static byte 	S_ERROR 				= 0;
	/** &lt */
	public final static byte  	S_TAG_START  			= 1;
	/** &lt; ! */
	public final static byte  	S_EMPRESS_TAG_START  	= 2;
	/** &lt *간혹 아주 간혹 명시시 중간에 및 글자가 있는 것도 있지만 여기까지 한다 */
	public final static byte  	S_EMPRESS_TAG_END  		= 3;
	/** 명시와 상관없는 태그 p로 시작하는 p 태그를 의미 */
	public final static byte  	S_IN_EMPRESS_OTHER  	= 4;
	public final static byte 	S_EMPRESS_COMMENT_FIRST 		= 5;
	/** 주석 안 글자부분 */
	public final static byte 	S_IN_EMPRESS_COMMENT  	= 6;
	/** 주석 닫음 1st */
	public final static byte 	S_EMPRESS_COMMENT_CLOSE_FIRST = 7;
	/** 주석 닫음 2nd */
	public final static byte 	S_EMPRESS_COMMENT_CLOSE_SECOND = 8;
	public final static byte 	S_IN_TAG_NAME  			= 9;
	public final static byte 	S_AFTER_TAG_NAME 		= 10;
	/** 이름 */
	public final static byte 	S_IN_ATT_NAME 			= 11;
	public final static byte 	S_AFTER_ATT_NAME 		= 12;	
	/** = */
	public final static byte 	S_AFTER_SET_VAL 		= 13;
	public final static byte 	S_IN_ATT_VAL_NQ			= 14;
	/** ' */
	public final static byte 	S_IN_ATT_VAL_SQ 		= 15;	
	public final static byte 	S_IN_ATT_VAL_DQ 		= 16;
	public final static byte 	S_AFTER_ATT_VAL 		= 17;
	public final static byte 	S_TAG_END 				= 18;
	public final static byte 	S_IN_TEXT 				= 19;
	/**
	 * There are two comment states, this one and S_IN_EMPRESS_COMMENT at 6, and each needs its own
	 * number.
	 */
	public final static byte 	S_IN_COMMENT 			= 20;

	public final static byte 	S_AFTER_CLOSE_TAG 		= 21;
	public final static byte 	S_IN_CLOSE_TAG_NAME 	= 22;
	
	public final static byte 	S_AFTER_CLOSE_TAG_NAME 	= 23;
	public final static byte 	S_CLOSE_TAG_END 		= 24;
	public final static byte 	S_COMMENT_END 			= 25;
	/**
	 * This is the last state. States run 0 to 26 with no gaps, so a new one takes 27, and every
	 * constant here must fit in a byte, at most 127.
	 */
	public final static byte 	S_AFTER_TAG_SELF_END 	= 26;
	
	/** 속성 추출 정책  */
	public final static int 	POLICY_PARSE_ATTRIBUTE 	= 1; 
	/** 텍스트 추출 정책  */
	public final static int 	POLICY_PARSE_PLANE_TEXT = 2;
	/**  주석 추출 정책 */
	public final static int 	POLICY_PARSE_COMMENT 	= 4;	
	/**  블록 태그 추출 정책  */
	public final static int 	POLICY_PARSE_BLOCK_TAG_BODY = 8;
	/** 전체 다 */
	public final static int 	POLICY_FULL				= -1;
}
