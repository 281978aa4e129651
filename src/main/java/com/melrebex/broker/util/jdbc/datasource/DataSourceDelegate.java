/*
 * Holds the settings of one JDBC data source and creates its physical connections.
 * validateDataSourceDelegate loads the driver, splits the URL list, builds the charset converter
 * and picks the column value extractor; until it runs, urls is empty and nothing can connect.
 * createPureConnection then tries each URL in order and wraps the first working connection in a
 * DataSourceConnection. activateConnection and deactivateConnection run the optional check queries
 * on a given connection.
 */
package com.melrebex.broker.util.jdbc.datasource;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.DigestClassLoader;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.CharsetConvertor;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.jdbc.extractor.ColumnValueExtractor;
import com.melrebex.broker.util.jdbc.extractor.ColumnValueExtractorContext;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class DataSourceDelegate {
	@MemberField(elementName = "initial", nullable = false)
	private String initial			 = null;
	@MemberField(elementName = "driver", nullable = false)
	String		   driverClassName	 = null;
	@MemberField(elementName = "url", nullable = false)
	String		   url				 = null;
	@MemberField(elementName = "user")
	String		   username			 = null;
	@MemberField(elementName = "password")
	String		   password			 = null;
	@MemberField(elementName = "charsets", nullable = false)
	String		   charsets			 = null;
	@MemberField(elementName = "activate-query")
	String		   activateQuery	 = null;
	@MemberField(elementName = "deactivate-query")
	String		   deactivateQuery	 = null;
	@MemberField
	boolean		   autoCommit;
	@MemberField(elementName = "extractor")
	String			   columnExtractorName;
	@MemberField(elementName = "check-connection-on-start")
	boolean		   checkConnectionOnStart;
	@MemberField(type = 7)
	final Properties prop = new Properties();
	Driver					 driver = null;
	/**
	 * Filled at validation with one trimmed entry per comma-separated part of url, kept in the
	 * order createPureConnection tries them.
	 */
	final ArrayList<String> urls	= new ArrayList<String>();
	/**
	 * Set at validation to true only when the matching query is non-null and non-empty.
	 */
	private boolean				activateQueryPresent;
	private boolean				deactivateQueryPresent;
	/**
	 * Stays DEFAULT unless charsets lists exactly three comma-separated names and the converter
	 * builds.
	 */
	CharsetConvertor		   charsetConvertor	= CharsetConvertor.DEFAULT;
	public final void activateConnection(DataSourceConnection connection)
		throws SQLException {
		checkConnection(connection, activateQueryPresent ? activateQuery : null);
	}

	/**
	 * Child instances still tracked by the connection are closed first, then the deactivate query
	 * runs, if any.
	 */
	public final void deactivateConnection(DataSourceConnection connection)
		throws SQLException {
		connection.clearTrace();

		checkConnection(connection,
			deactivateQueryPresent ? deactivateQuery : null);
	}

	public final DataSourceConnection createConnection(
		DataSourceClosingHandler handler) throws Exception {
		return createPureConnection(handler);
	}
	@ValidationMethod
	private final void validateDataSourceDelegate() throws Throwable {
		// User and password go into prop, the Properties passed to Driver.connect.
		if (username != null) {
			prop.setProperty("user", username);
		}

		if (password != null) {
			prop.setProperty("password", password);
		}

		// An explicit driver element wins over a "driver" entry in prop. If neither gives a
		// non-empty name, ExceptionGW is told, with the password masked in the message.
		String driver = (driverClassName == null)
			? prop.getProperty("driver") : driverClassName;

		if ((driver == null) || driver.equals("")) {
			System.out.println("Driver field null!!!");

			ExceptionGW.filterMessage(-1,
				ResourceContext.getBundledMessage("driver.must.be.defined",
					String.valueOf(maskedProperties())));
		}

		// The driver class is loaded through DigestClassLoader and instantiated here, and
		// connections are then made with driver.connect directly.
		@SuppressWarnings("unchecked")
		Class<? extends Driver> driverClass = (Class<? extends Driver>)DigestClassLoader.getClassloader()
			 .loadClass(driver);
		this.driver = driverClass.newInstance();

		for (String url : url.split(",")) {
			urls.add(url.trim());
		}

		activateQueryPresent = ((activateQuery != null) && (activateQuery.length() > 0));
		deactivateQueryPresent = ((deactivateQuery != null) && (deactivateQuery.length() > 0));

		charsetConvertor = CharsetConvertor.DEFAULT;
		// Example: "a,b,c" builds a converter from those three names, while "a,b" only logs that
		// the assignment is skipped. A converter that fails to build is logged as a warning; in
		// both cases DEFAULT stays.
		String[] elms = charsets.split(",");

		switch (elms.length) {
		case 3:

			try {
				charsetConvertor = new CharsetConvertor(elms[0], elms[1],
						elms[2]);
			} catch (Throwable thw) {
				CommonLogGW.warn(ResourceContext.getBundledMessage(
						"create.convertor.error", charsets), thw);
			}
			break;

		default:
			CommonLogGW.info(ResourceContext.getBundledMessage(
					"charset.assign.skip", charsets));
		}

		// With no extractor name the extractor is chosen from the driver instance; otherwise it is
		// chosen by name for this driver.
		columnExtractor = (columnExtractorName == null)
			? ColumnValueExtractorContext.getContext().lookupBaseOnDriver(driver)
			: ColumnValueExtractorContext.getContext()
			.lookupBaseOnName(driver, columnExtractorName);

		// Opens one connection with no closing handler and closes it at once. Any failure is only
		// logged, so validation still completes.
		if (checkConnectionOnStart) {
			Connection conn = null;
			try {
				conn = createPureConnection(null);
			} catch (Throwable thw) {
				CommonLogGW.warn("connection.check.error", thw);
			} finally {
				ObjectFinalizer.close(conn);
			}
		}
	}

	/**
	 * Tries the URLs in list order and returns on the first that connects. A null from
	 * Driver.connect, which JDBC drivers return for a URL they do not accept, is turned into an
	 * error so the next URL is tried. Each failed attempt is logged and its connection closed, and
	 * autoCommit is applied before wrapping.
	 */
	final DataSourceConnection createPureConnection(
		DataSourceClosingHandler handler) throws Exception {
		for (String connectUrl : urls) {
			Connection conn = null;
			try {
				CommonLogGW.info(ResourceContext.getBundledMessage("try.connect",
						connectUrl));

				conn = driver.connect(connectUrl, prop);

				if (conn == null) {
					throw new RuntimeException(ResourceContext.getBundledMessage(
							"connection.create.fail", connectUrl,
							Descripter.makeDescription(maskedProperties())));
				}

				CommonLogGW.info(ResourceContext.getBundledMessage(
						"success.connect.to", connectUrl,
						String.valueOf(autoCommit)));

				conn.setAutoCommit(autoCommit);
				return new DataSourceConnection(this, conn, handler);
			} catch (Exception thw) {
				CommonLogGW.error(ResourceContext.getBundledMessage(
						"connect.error", connectUrl,
						Descripter.makeDescription(maskedProperties())), thw);
				ObjectFinalizer.close(conn);
				conn = null;
			}
		}

		// When every URL fails or the list is empty, ExceptionGW gets the URL list and masked
		// properties; null is returned if it does not throw.
		ExceptionGW.filterMessage(-1,
			ResourceContext.getBundledMessage("create.connection.finally.error",
				Descripter.makeDescription(urls), Descripter.makeDescription(maskedProperties())));

		return null;
	}

	// copy of the connection properties with the password hidden, for messages
	private final Properties maskedProperties() {
		Properties masked = new Properties();
		masked.putAll(prop);
		if (masked.containsKey("password")) {
			masked.setProperty("password", "****");
		}
		return masked;
	}
	/**
	 * A null or empty query does nothing. If the query yields a result set, only its first row is
	 * fetched. An SQLException is logged with the query and rethrown, and the statement and result
	 * set are closed either way.
	 */
	private final void checkConnection(DataSourceConnection connection,
		String query) throws SQLException {
		if ((query == null) || (query.length() < 1)) {
			return;
		}

		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = connection.getDelegate().createStatement();

			if (stmt.execute(query)) {
				rs = stmt.getResultSet();
				rs.next();
			}
		} catch (SQLException sqe) {
			CommonLogGW.warn(ResourceContext.getBundledMessage(
					"jdbc.connection.validation.check.query.execute.error",
					query), sqe);
			throw sqe;
		} finally {
			ObjectFinalizer.close(rs);
			ObjectFinalizer.close(stmt);
		}
	}
	public final String getDriverClassName() {
		return driverClassName;
	}
	/**
	 * Set during validation; null before it runs.
	 */
	ColumnValueExtractor columnExtractor  = null;

	public final ColumnValueExtractor getColumnExtractor() {
		return columnExtractor;
	}

	public CharsetConvertor getCharsetConvertor() {
		return charsetConvertor;
	}
	public final String getInitial() {
		return initial;
	}
}
