/*
 * Creates an embedded Derby database in a temporary directory through DerbyUtil's delegate. It
 * checks the DUAL table the new database answers with and the table helpers, then shuts Derby down
 * and deletes the directory.
 */
package com.melrebex.broker.util.jdbc.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class DerbyUtilTest {

	@Test(timeout = 60000)
	public void delegateCreatesDatabaseThatAnswers() throws Exception {
		Path home = Files.createTempDirectory("derby");
		// Sends Derby's log file into the temporary directory so nothing is left in the working
		// directory; the property is cleared at the end.
		System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
		String path = home.resolve("db").toString();
		DerbyConnectionDelegate delegate = DerbyUtil.getDelegate(path);
		try {
			Connection conn = delegate.getConnection();
			// The new database answers the one-row DUAL query with X.
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT DUMMY FROM DUAL")) {
				assertTrue(rs.next());
				assertEquals("X", rs.getString(1));
			}
			assertTrue(DerbyUtil.isTableExist(conn, "DUAL"));
			assertFalse(DerbyUtil.isTableExist(conn, "NONE"));
			assertEquals(1, DerbyUtil.getTableRecord(conn, "DUAL"));
			// The name argument is a LIKE pattern, so DU% matches DUAL.
			assertEquals(Arrays.asList("DUAL"), DerbyUtil.getTableNames(conn, "DU%"));
			assertTrue(DerbyUtil.dropTable(conn, "DUAL"));
			assertFalse(DerbyUtil.isTableExist(conn, "DUAL"));
		} finally {
			delegate.destroy();
			try {
				// Derby reports a successful system-wide shutdown by throwing SQLException, which
				// is expected and ignored; the shutdown lets the files be deleted.
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (SQLException shutdown) {
			}
			// Sorting in reverse path order deletes each file before the directory that holds it.
			Files.walk(home).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			System.clearProperty("derby.stream.error.file");
		}
	}
}
