/*
 * Splits a source string into tokens and skips blanks. Single characters become one-character
 * tokens, and quoted text runs to the matching quote with escapes resolved. Operator runs form one
 * token or open a block comment, and anything else runs until a blank, operator or single
 * character. Line comments at the start of a line are rewrapped in the block comment markers. The
 * validation method must build expressionTerminateChars from the configured sets before any parse.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;

import java.util.ArrayList;
import java.util.List;

public final class CharSequenceTokenizer implements ICharSequenceTokenizer {

	public CharSequenceTokenizer() {
	}

	public final List<CharSequenceToken> parse(String source){
		CharSequenceToken token = null;
		StringBuffer buffer = null;
		IRandomCharSequence sequence = null;
		List<CharSequenceToken> list = null;
		try{
			buffer = ResourceContext.getAppendable();
			sequence = new IteratableCharSequence(source);
	    	list = new ArrayList<CharSequenceToken>();
			while((token = getNextToken(sequence))!=null)
				list.add(token);
			return list;
		}catch(Throwable thw){
			ObjectFinalizer.finalizeList(list);
			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("", source.subSequence(0, (source.length()>30)?30:source.length()).toString()), thw);
		}finally{
			ResourceContext.recycleAppendable(buffer);
			ObjectFinalizer.close(sequence);
		}
		return null;
	}
	
	final void setTokenToLimit(IRandomCharSequence sequence, CharSequenceToken token, char limit){
		char current = 0;
		while(true){
			current = sequence.read();
			if(current==0)
				break;
			else if(current==limit){
				token.append(current);
				break;
			}
			switch(current){
			// An escaped character never ends the token. \n, \r and \t become control characters,
			// and any other, such as an escaped quote, is kept as itself.
			case '\\':
				current = sequence.read();
				switch(current){
				case 'n':
					token.append('\n');
					break;
				case 'r':
					token.append('\r');
					break;
				case 't':
					token.append('\t');
					break;
				default:
					token.append(current);
				}
				break;
			default:
				token.append(current);
			}
		}
	}
	
	final void setOperatorToken(IRandomCharSequence sequence, CharSequenceToken token){
		char current = 0;
		while(true){
			current = sequence.read();
			if(current==0)
				break;
			else if(operaterChars.indexOf(current)>=0)
				token.append(current);
			else if(token.getBody().equals(blockCommentStart)){
				token.append(current);
				setBlockComment(sequence, token);
				break;
			}else{
				sequence.pushBack();
				break;
			}
		}
	}
	
	final void setBlockComment(IRandomCharSequence sequence, CharSequenceToken token){
		char current = 0;
		final int from = token.buffer.length();
		final int endLength = blockCommentEnd.length();
		while((current = sequence.read())!=0){
			token.append(current);
			final int end = token.buffer.length();
			// from marks where the comment body starts, so the start marker's characters cannot
			// form the end marker. An unclosed comment consumes the rest of the input.
			if(end-from>=endLength && blockCommentEnd.contentEquals(token.buffer.subSequence(end-endLength, end)))
				break;
		}
	}
	
	final void setExpressionToken(IRandomCharSequence sequence, CharSequenceToken token){
		char current = 0;
		while((current = sequence.read())!=0){
			// The terminator is pushed back to begin the next token. Quotes are not terminators,
			// so a quote inside an expression stays in it.
			if(expressionTerminateChars.indexOf(current)>=0){
				sequence.pushBack();
				break;
			}
			token.append(current);
		}
	}
	
	public final CharSequenceToken getNextToken(IRandomCharSequence sequence){
		char current = 0;
		// The start point is the sequence index taken before leading blanks are skipped.
		CharSequenceToken token = new CharSequenceToken(sequence.getIndex());
		while(true){
			current = sequence.read();
			if(current==0){
				if(token.buffer.length()>0){
					return token;
				}else{
					ObjectFinalizer.close(token);
					return null;
				}
			}else if(blankChars.indexOf(current)>=0){
				continue;
			}else if(lineCommentCharacters.indexOf(current)>=0){
				char lineComp = sequence.before();
				// A line comment character counts only when before() returns a newline; otherwise
				// it is tokenized like any other character. The comment character is dropped, and
				// the rest of the line, newline included, is wrapped in the block comment markers.
				if(lineComp=='\n'){
					setTokenToLimit(sequence, token, '\n');
					token.insert(0, blockCommentStart);
					token.append(blockCommentEnd);
					return token;
				}
			}
			token.append(current);
			if(singleChars.indexOf(current)>=0){
				return token;
			}else if(current=='"' || current=='\''){
				setTokenToLimit(sequence, token, current);
				return token;
			}else if(operaterChars.indexOf(current)>=0){
				setOperatorToken(sequence, token);
				return token;
			}else{
				setExpressionToken(sequence, token);
				return token;
			}
		}
	}
	
	String expressionTerminateChars = null;
	
	@ValidationMethod
	private final void validateCharSequenceTokenizer(){
		StringBuffer buffer = null;
		try{
			buffer = ResourceContext.getAppendable();
			buffer.append(this.blankChars);
			buffer.append(this.operaterChars);
			buffer.append(this.singleChars);
			this.expressionTerminateChars = buffer.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}

	@MemberField(elementName="blank-character")
	String blankChars = " \r\n\t";
	@MemberField(elementName="operater-character", nullable=false)
	String operaterChars = null;
	@MemberField(elementName="line-comment-char")
	String lineCommentCharacters = "#`':";
	@MemberField(elementName="single-character", nullable=false)
	String singleChars = null;
	@MemberField(elementName="block-comment-start", nullable=false)
	String blockCommentStart = null;
	@MemberField(elementName="block-comment-end", nullable=false)
	String blockCommentEnd = null;
}
