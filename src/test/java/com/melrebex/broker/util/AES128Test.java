package com.melrebex.broker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AES128Test {

	@Test
	public void encryptedTextDecryptsBackAndFitsOnAConfigLine() throws Exception {
		AES128 aes = new AES128("<AES128-KEY-16B>"); // the key of magent.Main
		// Non-ASCII text and the empty string must round-trip as well.
		for (String plain : new String[] { "magentpw", "비밀번호 pässwörd ✓", "" }) {
			String encrypted = aes.encrypt(plain);
			// Main writes it into config.ini as db_connect_pass=<encrypted>{@%$], where '#' would start a comment
			assertFalse(encrypted, encrypted.contains("#") || encrypted.contains("\n"));
			assertEquals(plain, aes.decrypt(encrypted));
		}
	}
}
