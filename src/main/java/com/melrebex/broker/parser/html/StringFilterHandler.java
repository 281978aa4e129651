package com.melrebex.broker.parser.html;

import java.io.Reader;

/**
 * XML,HTML 등의 MarkUp문서에서 텍스트만 추출할 때 사용한다.
 */
@Deprecated
public final class StringFilterHandler extends MarkUpHandlerAdapter {
	/**
	 * 추출용 핸들러 내부 구현
	 */
	static class Context extends MarkUpHandlerAdapter.MarkupContext {
		/**
		 * 추출 문서 설정
		 * 
		 * @param reader
		 */
		public Context(Reader reader,boolean recordCommand) {
			super(reader, recordCommand);
		}
		/** 핸들러 출력용입니다. */
		final StringBuffer buffer = new StringBuffer();		
		/** 텍스트를 조사 합니다.  */
		protected void raisePlaneText(String text) {			
			// Only plain text reaches the buffer. The empty handlers below drop tags, attributes,
			// comments and block bodies.
			buffer.append(text);
		}
		
	    protected void raiseAttribute(String name, String value) {
	    }	    
		protected void raiseComment(String comment) {
		}
		protected void raiseTag(String qname, boolean close) {
	    }
		protected void raiseTagEnd(String qname) {
		}
		protected void raiseBlankAttribute(String name) {
	    }
		protected void raiseBlockTagBody(String text) {
		}
	}

	/** 핸들러 단위 입니다. */
	private final static StringFilterHandler handler = new StringFilterHandler();
	
	/**
	 * 문서에서 텍스트만 얻어냅니다.
	 */
	public final static String stripHtmlText(Reader in) {
		try {
			Context context = new Context(in,false);
			handler.handle(context);
			StringBuffer buffer = context.buffer;
			int index = 0;
			// Each literal "&nbsp;" left in the extracted text becomes one space before trimming;
			// 6 is the length of "&nbsp;". Replacement restarts the search from the start each
			// time.
			while ((index = buffer.indexOf("&nbsp;")) >= 0) {
				buffer.replace(index, index + 6, " ");
			}
			return buffer.toString().trim();
		} catch (Throwable thw) {
			// Every failure, Errors included, is rethrown unchecked, so callers need no throws
			// clause.
			throw new RuntimeException(thw);
		}
	}

	/** 텍스트만 조사 합니다. */
	private StringFilterHandler() {
		super(MarkupConstant.POLICY_PARSE_PLANE_TEXT);
	}
}
