/*
 * A template method that parses its first argument as a number. With one argument it uses
 * NumberUtil.convertNumeric; with a second argument it parses an int in that radix through
 * Integer.parseInt.
 */
package com.melrebex.broker.template.freemarker.model;

import com.melrebex.broker.util.NumberUtil;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 문자열 인자를 숫자로 변환한다 (두번째 인자는 radix)
 * 
 */
public final class ParseIntegerModel implements TemplateMethodModelMod {
	@Override
	public final TemplateModel exec(Environment env, List<String> arguments) throws TemplateModelException {
		int ln = arguments.size();
		// Any argument count other than one or two throws RuntimeException.
		if (ln <1 || ln>2 )
			throw new RuntimeException("invalid arg count");
		String value = arguments.get(0);
		switch (ln) {
			case 1:
				return new SimpleNumber(NumberUtil.convertNumeric(value, false));
			case 2:
				String radixValue = arguments.get(1);
				int radix = NumberUtil.convertInt(radixValue);
				// Example: ("ff", "16") gives 255. Digits that are invalid for the radix throw
				// NumberFormatException.
				return new SimpleNumber(Integer.parseInt(value, radix));
		}
		return new SimpleNumber(0);
	}
}
