/*
 * Loads a data source pool and a delegate query set from query-delegate.xml, with the database
 * name from the test.db property. The property defaults to magent. The first test calls the query
 * set's MBean operation by name on the platform MBean server. It checks one result sheet and two
 * error messages. The second takes connections from the pool until it runs out. Each test
 * unregisters the MBean and destroys the pool, so the next load can register the same name again.
 */
package com.melrebex.broker.util.jdbc.queryset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrebex.broker.TestSupport;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.service.pool.db.DataSourcePoolService;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.ISheet;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.junit.Test;

/** A delegate query set configured from XML, run against MariaDB through the operation of its MBean. */
public class QueryDelegateTest {

	static final String DB = System.getProperty("test.db", "magent");
	/**
	 * invoke matches the operation by these parameter types, a query set name and an ISelector.
	 */
	static final String[] SIGNATURE = { String.class.getName(), ISelector.class.getName() };

	@Test(timeout = 60000)
	public void querySetRunsThroughItsMBean() throws Exception {
		TestSupport.loadModels();
		List<?> module = TestSupport.loadModule(getClass(), "query-delegate.xml", Collections.singletonMap("db", DB));
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(QueryDelegateMBean.OBJECT_NAME_PREFIX + "queries");
		try {
			ISheet sheet = (ISheet) server.invoke(name, "executeDelegateQuerySetModel", new Object[] { "current-database", null },
					SIGNATURE);
			try {
				// The sheet is opened before next and closed in finally, even when an assertion
				// fails.
				sheet.open();
				assertTrue(sheet.next());
				assertEquals(DB, sheet.getObject("DB"));
			} finally {
				sheet.close();
			}
			try {
				server.invoke(name, "executeDelegateQuerySetModel", new Object[] { "no-such-query", null }, SIGNATURE);
				fail();
			} catch (RuntimeMBeanException unknown) {
				assertTrue(unknown.getCause().getMessage(), unknown.getCause().getMessage().contains("query.set.not.found[no-such-query]"));
			}
			try {
				// This query set exists but its execution fails, and the error message names it.
				server.invoke(name, "executeDelegateQuerySetModel", new Object[] { "unsigned-max", null }, SIGNATURE);
				fail();
			} catch (RuntimeMBeanException unreadable) {
				assertTrue(unreadable.getCause().getMessage(), unreadable.getCause().getMessage().contains("execute.queryset.error[unsigned-max]"));
			}
		} finally {
			server.unregisterMBean(name);
			((KernelService) module.get(0)).destroy();
		}
	}

	@Test(timeout = 60000)
	public void exhaustedPoolHandsOutNoExtraConnection() throws Exception {
		TestSupport.loadModels();
		List<?> module = TestSupport.loadModule(getClass(), "query-delegate.xml", Collections.singletonMap("db", DB));
		DataSourcePoolService pool = (DataSourcePoolService) module.get(0);
		try (Connection first = pool.getConnection(); Connection second = pool.getConnection()) {
			// With two connections held, a timed request returns null instead of a third, and the
			// active count stays at 2.
			assertNull(pool.getConnection(300));
			assertEquals(2, pool.getNumActive());
		} finally {
			// The module also registers the query set MBean, which must be removed even though
			// this test never calls it.
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(QueryDelegateMBean.OBJECT_NAME_PREFIX + "queries"));
			pool.destroy();
		}
	}
}
