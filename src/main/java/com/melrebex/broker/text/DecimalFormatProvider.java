/*
 * Formats a value as a decimal after converting it to double and dividing it by an optional
 * denominator. For example, NANO_T0_MS turns 2500000 into 2.5 and prints "2.5(ms)".
 */
package com.melrebex.broker.text;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.StringUtils;

import java.text.DecimalFormat;
import java.text.Format;

public final class DecimalFormatProvider extends FormatProvider<Double> {
	
	public final static FormatProvider NANO_T0_MS = new DecimalFormatProvider("#.###(ms)", 1000 * 1000);
	public final static FormatProvider BYTE_T0_KB = new DecimalFormatProvider("#.###(M)", 1000 * 1000);

	public DecimalFormatProvider() { }
	
	public DecimalFormatProvider(String format, double denominator) {
		this.syntax = format;
		this.type = FormatProvider.TYPE_INTEGER;
		this.denominator = denominator;
	}
	
	@Override
	protected final Double convert(Object obj) {
		if (obj == null) {
			return Constant.ZERO_DOUBLE;
		}
		
		// Non-number values that StringUtils.isNull reports as empty count as zero, as null does.
		if ((!(obj instanceof Number)) && StringUtils.isNull(obj, true)) {
			return Constant.ZERO_DOUBLE;
		}
		
		try {
			double value = (obj instanceof Number) ? ((Number)obj).doubleValue() : Double.parseDouble(obj.toString());
			// A null or zero denominator skips the division, so no infinity or NaN is produced;
			// text that fails to parse falls through to zero.
			return ((this.denominator == null) || (this.denominator.doubleValue() == 0))  ? value : (value / this.denominator.doubleValue());
		}
		catch (Throwable thw) {}
		
		return Constant.ZERO_DOUBLE;
	}

	@Override
	protected Format createFormat() {
		return new DecimalFormat(this.syntax);
	}
	
	@MemberField(elementName="format", nullable=false)
	private String syntax = null;
	
	@MemberField(elementName="denominator")
	private Double denominator = null;
}
