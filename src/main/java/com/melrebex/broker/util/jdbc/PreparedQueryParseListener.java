/*
 * Receives parse events for a prepared query: a start, each parameter found, and a finish with raw
 * SQL or an error.
 */
package com.melrebex.broker.util.jdbc;

public interface PreparedQueryParseListener {
	public void addParameter(int offset, String id, String type, String mode);

	public void start();

	public void finishWithResult(String rawSQL);

	public void finishWithError(Throwable thrown);
}
