/*
 * Keeps a process-wide registry of named SQL text collections. Each instance holds id-to-SQL
 * entries and registers itself under its broadcast value when its validation method runs. A later
 * set with the same name replaces the earlier one, and lookup returns null for unknown names.
 */
package com.melrebex.broker.util.jdbc;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;

import java.util.HashMap;

public final class SQLSet {
	private static final HashMap<String, SQLSet> context = new HashMap<String, SQLSet>();

	public static final SQLSet lookup(String name) {
		synchronized (context) {
			return context.get(name);
		}
	}

	private static final void regist(SQLSet set) {
		synchronized (context) {
			context.put(set.broadcast, set);
		}
	}

	@MemberField private final String broadcast = null;

	@MemberField(elementName = "sql")
	private final HashMap<String, String> sqls = new HashMap<String, String>();

	public final String getSql(String id) {
		return sqls.get(id);
	}

	@ValidationMethod private final void validateSQLSet() {
		regist(this);
	}
}
