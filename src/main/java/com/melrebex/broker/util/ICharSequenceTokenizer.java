/*
 * Splits a script string into a list of CharSequenceToken items.
 */
package com.melrebex.broker.util;

import java.util.List;

public interface ICharSequenceTokenizer {

	public List<CharSequenceToken> parse(String script);

}
