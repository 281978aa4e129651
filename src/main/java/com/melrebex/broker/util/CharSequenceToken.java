/*
 * Holds one token from the tokenizer: the input position where it began and a mutable body. Every
 * accessor throws once the token is closed. charAt returns 0 outside the body, the same value the
 * tokenizer reads as end of input.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ResourceContext;

public final class CharSequenceToken extends CloseAdapter{

	/**
	 * 토컨의 시작위치
	 */
	final int startPoint;
	
	/**
	 * token의 body
	 */
	final StringBuffer buffer;
	
	public CharSequenceToken(int position){
		super(true);
		this.startPoint = position;
		this.buffer = new StringBuffer();
	}

	public final int getStartPoint(){
		check();
		return startPoint;
	}
	
	public final String getBody(){
		check();
		return buffer.toString();
	}
	
	public final void setBody(String body){
		check();
		this.buffer.setLength(0);
		this.buffer.append(body);
	}
	
	public final void append(char c){
		check();
		this.buffer.append(c);
	}
	
	public final void append(String s){
		check();
		this.buffer.append(s);
	}

	public final void append(CharSequenceToken other){
		check();
		// Reads the other token's buffer directly, so that token's closed state is not checked.
		this.buffer.append(other.buffer);
	}

	public void insert(int offset, String str){
		check();
		this.buffer.insert(offset, str);
	}
	
	public final int length(){
		check();
		return this.buffer.length();
	}
	
	public final char charAt(int idx){
		check();
		return (idx<0 || idx>=this.buffer.length())?0:this.buffer.charAt(idx);
	}

	@Override
	protected void innerClose() {
	}
	
	private final void check(){
		if(isClose())
			throw new RuntimeException("already close token");
	}
	
	@Override
	public String toString(){
		check();
		StringBuffer tmp = null;
		try{
			tmp = ResourceContext.getAppendable();
			// A token starting at 4 with body abc renders as "4:abc". The pooled buffer goes back
			// in finally.
			tmp.append(String.valueOf(startPoint));
			tmp.append(':');
			tmp.append(getBody());
			return tmp.toString();
		}finally{
			ResourceContext.recycleAppendable(tmp);
		}
	}
}
