package com.melrebex.broker.parser;

/**
 * helpers shared by the handlers of the parser packages
 */
public final class ParserUtil {

	/** expression that closes the body of a block tag : &lt;/tag */
	public static final String getCloseTagExpression(String tagName) {
		// No '>' is added, so "script" gives "</script" and a close tag with space before '>'
		// still matches.
		return "</" + tagName;
	}
}
