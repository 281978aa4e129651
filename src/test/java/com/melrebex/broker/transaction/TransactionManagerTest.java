/*
 * Drives the thread's transaction manager through a root transaction and a nested sub-transaction.
 * It records in done the order in which registered controls commit or roll back. It also checks
 * that attributes are scoped per level, a mismatched id is refused, and a second destroy fails.
 */
package com.melrebex.broker.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TransactionManagerTest {

	/**
	 * Shared log of control calls written as name:action and compared through the list's toString.
	 */
	final List<String> done = new ArrayList<String>();

	ITransactionControl<String> control(final String name) {
		return new ITransactionControl<String>() {
			public String getTransactionObject() {
				return name;
			}

			public void commit() {
				done.add(name + ":commit");
			}

			public void rollback() {
				done.add(name + ":rollback");
			}

			public String getTransactionName() {
				return name;
			}
		};
	}

	@Test
	public void subTransactionRollsBackAndRootCommits() {
		TransactionManager manager = TransactionManager.getManager();
		manager.createTransaction();
		try {
			assertTrue(manager.isInTransaction());
			manager.registTransactionControl(control("root"));
			manager.registAttribute("user", "kim");
			long sub = manager.startTransaction();
			manager.registTransactionControl(control("sub"));
			// An attribute registered in the root is not visible inside the sub-transaction.
			assertEquals(null, manager.getAttribute("user"));
			// Completing the sub-transaction with false rolls back only its own control; the root
			// attribute is visible again afterwards.
			manager.completeTransaction(sub, false);
			assertEquals("[sub:rollback]", done.toString());
			assertEquals("kim", manager.getAttribute("user"));
			sub = manager.startTransaction();
			try {
				// An id other than the one startTransaction returned must fail with
				// TransactionCrashException.
				manager.completeTransaction(sub + 1, true);
				fail();
			} catch (TransactionCrashException expected) {
			}
		} finally {
			// Destroying with true commits the root control; this runs even when an assertion
			// fails, so no open transaction is left on the thread.
			manager.destroyTransaction(true);
		}
		assertEquals("[sub:rollback, root:commit]", done.toString());
		assertFalse(manager.isInTransaction());
		try {
			// A second destroy, with no transaction open, must throw.
			manager.destroyTransaction(true);
			fail();
		} catch (TransactionCrashException expected) {
		}
	}
}
