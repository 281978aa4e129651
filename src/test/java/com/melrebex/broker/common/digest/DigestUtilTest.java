/*
 * Checks that DigestUtil.copyMemberField can copy from a base-class instance into an instance of
 * its subclass. The MemberField-annotated name field, which the subclass inherits, must arrive
 * with its value.
 */
package com.melrebex.broker.common.digest;

import static org.junit.Assert.assertEquals;

import com.melrebex.broker.annotation.MemberField;

import org.junit.Test;

public class DigestUtilTest {

	public static class Account {
		@MemberField(elementName = "name")
		String name = null;
	}

	public static class AdminAccount extends Account {
		@MemberField(elementName = "role")
		String role = null;
	}

	@Test
	public void baseInstanceCopiesIntoItsSubclass() throws Throwable {
		Account account = new Account();
		account.name = "kim";
		AdminAccount admin = new AdminAccount();
		DigestUtil.copyMemberField(account, admin);
		assertEquals("kim", admin.name);
	}
}
