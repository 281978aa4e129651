/*
 * Runs Main and ResourceMain in their own JVMs through TestSupport.run and expects a non-zero exit
 * code with the given reason in the output.
 */
package com.melrebex.broker.boot;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.TestSupport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The broker's own starts, run as a user runs them, on a machine without the vendor's licence file. */
public class BootStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each run gets a fresh folder, so its out.txt is separate; the whole output is the assertion
	 * message, so a failure prints it.
	 */
	private void assertRefused(String why, String... args) throws Exception {
		File dir = tmp.newFolder();
		assertNotEquals(0, TestSupport.run(dir, args));
		String out = TestSupport.output(dir);
		assertTrue(out, out.contains(why));
	}

	@Test(timeout = 120000)
	public void bootStartsRefuseWithoutLicence() throws Exception {
		assertRefused("LicenseException: licens.file.missing", Main.class.getName());
		// With both a boot URI and the XML, ResourceMain gets past the parameter check that the
		// one-argument run below fails, and stops at the licence check.
		assertRefused("LicenseException: licens.file.missing", ResourceMain.class.getName(), "xml.boot.uri=boot.xml",
				"<boot type=\"list\"/>");
	}

	@Test(timeout = 60000)
	public void resourceMainNeedsTwoParameters() throws Exception {
		assertRefused("parameter is invalid", ResourceMain.class.getName(), "xml.boot.uri=boot.xml");
	}
}
