/*
 * Converts strings between a base charset and separate in and out charsets by encoding to bytes in
 * one charset and decoding those bytes in another. validate must run after the three charsets are
 * set, because it computes the skip flags that let encode and decode return input unchanged when
 * the charsets match.
 */
package com.melrebex.magent.util;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;

public class Convertor {
	@MemberField protected String base;
	@MemberField protected String in;
	@MemberField protected String out;
	
	protected boolean inSkip;
	protected boolean outSkip;

	public Convertor(){}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}
	
	@ValidationMethod
	public void validate() throws Exception { 
		// The match ignores case, so "UTF-8" and "utf-8" count as the same charset and conversion
		// is skipped.
		inSkip = base.equalsIgnoreCase(in);
		outSkip = base.equalsIgnoreCase(out);
		
		// fails fast if any configured charset is unsupported
		"".getBytes(base);
		"".getBytes(in);
		"".getBytes(out);
	}
	
	public String decode(String src) {
		// Null input yields an empty string rather than null.
		if(src == null) return new String();
		if(outSkip) return src;
		try {
			// Encodes with base and decodes the bytes as out; an unsupported charset falls through
			// to returning src unchanged.
			return new String( src.getBytes(base), out);
		} catch (java.io.UnsupportedEncodingException e) {}
		return src;
	}
	
	public String encode(String src) {
		if(src == null) return new String();
		if(inSkip) return src;
		try {
			return new String( src.getBytes(in), base);
		} catch (java.io.UnsupportedEncodingException e) {}
		return src;
	}
	
}
