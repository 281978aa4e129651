/*
 * Checks that CharactorStreamAnalyzer cuts a byte stream or a char range into lines and passes
 * each to parse, whose events reach a registered listener.
 */
package com.melrebex.broker.analyze;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CharactorStreamAnalyzerTest {

	static final class Lines extends CharactorStreamAnalyzer {
		@Override
		protected void parse(String content) {
			fire(new AnalyzeEvent(AnalyzeEvent.TYPE_FOUND, content));
		}
	}

	@Test
	public void linesReachTheListener() throws Exception {
		final List<Object> found = new ArrayList<Object>();
		Lines analyzer = new Lines();
		analyzer.addEventListener(new AnalyzeEventListener() {
			@Override
			protected void fire(AnalyzeEvent event) {
				found.add(event.getArg());
			}
		});
		// The expected list shows that lines are trimmed, the empty line between the two CRLFs is
		// dropped, a bare LF also ends a line, and a last line without a newline still arrives.
		analyzer.parse(new ByteArrayInputStream(" first \r\n\r\n둘째\nlast".getBytes(StandardCharsets.UTF_8)), "UTF-8");
		assertEquals("[first, 둘째, last]", found.toString());
		found.clear();
		// Offset 2 and length 6 select "ab\ncd\n", so the leading "xx" is never parsed.
		analyzer.parse("xxab\ncd\n".toCharArray(), 2, 6);
		assertEquals("[ab, cd]", found.toString());
	}
}
