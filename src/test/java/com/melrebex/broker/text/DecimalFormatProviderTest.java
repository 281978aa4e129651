/*
 * Loads a format provider from format.xml and checks its output. 2621440 divided by 1024 is
 * 2560.0, shown with a grouping comma and the (KB) suffix; the string 1536 is parsed first, giving
 * 1.5. Text that is not a number and null both give 0.0, and NANO_T0_MS turns 2500000 nanoseconds
 * into 2.5 ms.
 */
package com.melrebex.broker.text;

import static org.junit.Assert.assertEquals;

import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;

import org.junit.Test;

public class DecimalFormatProviderTest {

	@Test
	public void formatsScaledNumbers() throws Exception {
		FormatProvider<?> kb = XMLSerializer.getSerializer().load(XMLInputSourceContext.create(getClass(), "format.xml", false),
				FormatProvider.class);
		assertEquals("2,560.0(KB)", kb.format(2621440L));
		assertEquals("1.5(KB)", kb.format("1536"));
		assertEquals("0.0(KB)", kb.format("none"));
		assertEquals("0.0(KB)", kb.format(null));
		assertEquals("2.5(ms)", DecimalFormatProvider.NANO_T0_MS.format(2500000L));
	}
}
