/*
 * Maps JDBC type codes to ColumnHandler objects, so that values are read from result sets and
 * callable statements, and bound to prepared statements, according to their type. Configuration
 * fills the annotated fields first. The validation method then builds the type-to-handler map,
 * links each handler back to this extractor and, when auto is set, registers the extractor with
 * the shared context. Types with no handler fall back to plain string reads and writes.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.jdbc.JdbcAdapterConstant;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ColumnValueExtractor {

	public final String getName() {
		return this.name;
	}

	public final String getDesc() {
		return this.desc;
	}

	public final boolean isDefaultEntry() {
		return this.defaultEntry;
	}

	public final int getPriority() {
		return this.priority;
	}

	/**
	 * Returns false when no prefix is configured. A prefix starting with "*" matches any non-null
	 * target. A string is matched by its own text and any other object by its class name, so the
	 * prefix "com.melrebex" matches an instance of com.melrebex.Foo.
	 */
	public final boolean isValidTarget(Object obj) {
		if(obj == null) return false;
		if(this.packagePrefix == null) return false;
		if(this.packagePrefix.startsWith("*")) return true;
		if(obj instanceof String) {
			return obj.toString().startsWith(this.packagePrefix);
		} else {
			return obj.getClass().getName().startsWith(this.packagePrefix);
		}
	}

	/**
	 * Unmapped types are read with getString. A failure is logged with its stack trace only when
	 * debug echo is enabled, and then rethrown.
	 */
	public final Object extract(int type, ResultSet rs, int idx) throws Exception {
		ColumnHandler handler = this.handlerMap.get(type);
		try {
			return (handler == null)
					? rs.getString(idx)
					: handler.extractResultSet(rs, idx, type);
		} catch (Exception e) {
			if(DebugEchoEvent.isEnable()) {
				CommonLogGW.error(ResourceContext.getBundledMessage("column.value.extract.error", String.valueOf(handler), e.getMessage()), e);
			} else {
				CommonLogGW.error(ResourceContext.getBundledMessage("column.value.extract.error", String.valueOf(handler), e.getMessage()));
			}
			throw e;
		}
	}

	/**
	 * Uses the same lookup and fallback as the ResultSet variant, but the error log never includes
	 * the stack trace.
	 */
	public final Object extract(int type, CallableStatement cs, int idx) throws Exception {
		ColumnHandler handler = this.handlerMap.get(type);
		try {
			return (handler == null)
					? cs.getString(idx)
					: handler.extractCallableStatement(cs, idx, type);
		} catch (Exception e) {
			CommonLogGW.error(ResourceContext.getBundledMessage("stmt.value.extract.error", String.valueOf(handler), e.getMessage()));
			throw e;
		}
	}

	/**
	 * A null value is bound as the blank string constant, not SQL NULL, whatever the type. A
	 * non-null value with no handler is bound as its toString() text.
	 */
	public final void setStatement(PreparedStatement stmt, int index, int type, Object obj) throws Exception {
		if(obj == null) {
			stmt.setString(index, Constant.BLANK_STRING);
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("set.null.parameter,parameter", String.valueOf(stmt), String.valueOf(index), String.valueOf(obj)));
			}
			return ;
		}

		ColumnHandler handler = this.handlerMap.get(type);
		if(handler == null) {
			stmt.setString(index, obj.toString());
			if(JdbcAdapterConstant.isDebugEcho()) {
				CommonLogGW.info(ResourceContext.getBundledMessage("set.parameter.no.handler.by.string", String.valueOf(stmt), String.valueOf(index), String.valueOf(obj)));
			}
			return ;
		}
		handler.setStatement(stmt, index, type, obj);
	}

	@MemberField(elementName = "name")
	private String name = null;

	@MemberField(elementName = "desc")
	private String desc = null;

	@MemberField(elementName = "package-prefix")
	private String packagePrefix = null;

	@MemberField(elementName = "default-entry")
	private boolean defaultEntry = false;

	@MemberField(elementName = "priority")
	private int priority = 0;

	@MemberField(elementName = "auto")
	private boolean autoLoad = true;

	@MemberField(clazz = ColumnHandler.class, elementName = "handler", nullable = false)
	private final List<ColumnHandler> handlers = new ArrayList<ColumnHandler>();

	/**
	 * Keyed by ColumnHandler.getType() and filled only by the validation method, so lookups made
	 * before validation find nothing and fall back to strings.
	 */
	final HashMap<Integer, ColumnHandler> handlerMap = new HashMap<Integer, ColumnHandler>();

	@ValidationMethod
	private final void validateColumnValueExtractor() {
		ColumnHandler handler, dummy;

		for(Iterator<ColumnHandler> i = handlers.iterator(); i.hasNext() ;) {
			handler = i.next();
			handler.setExtractor(this);
			// put replaces an earlier handler of the same type and returns it. When that happens
			// the clash is reported, and the remaining handlers and the registration are both
			// skipped.
			dummy = this.handlerMap.put(handler.getType(), handler);
			if(dummy != null) {
				ExceptionGW.filterMessage(
						-1,
						ResourceContext.getBundledMessage("duplicate.column.extractor", String.valueOf(handler.getType()), handler.toString(), dummy.toString())
						);
				return ;
			}
		}

		// Registration is reached only after every handler has been mapped without a duplicate.
		if(this.autoLoad) {
			ColumnValueExtractorContext.getContext().registColumnValueExtractor(this);
		}
	}
}
