package com.melrebex.broker.text;

import com.melrebex.broker.annotation.MemberField;

import java.text.Format;

public abstract class FormatProvider<T> {
	
	public static final int TYPE_INTEGER = 0x1;
	public static final int TYPE_REAL = 0x2;
	
	@MemberField(elementName = "type")
	int type = 0;
	
	Format format = null;
	
	/**
	 * The Format is created on the first call and reused for every later one.
	 */
	public final String format(Object obj) {
		if (this.format == null) {
			this.format = this.createFormat();
		}
		
		return this.format.format(this.convert(obj));
	}
	
	protected abstract Format createFormat();
	
	protected final int getType() {
		return this.type;
	}
	
	protected abstract T convert(Object obj);
}
