/*
 * Base for wrappers around JDBC objects that form a parent-child tree. Each child registers with
 * its parent on construction. Closing an instance first closes every tracked child, then detaches
 * it from its parent, then finalizes the wrapped object. The reentrancy flags stop the recursive
 * close and state walks from looping.
 */
package com.melrebex.broker.util.jdbc.datasource;

import com.melrebex.broker.lang.AbnormalCloseEvent;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class DataSourceInstance<T> extends CloseAdapter {
	final DataSourceInstance	   parent;
	final DataSourceDelegate	   sourceDelegate;
	T						   instanceDelegate;
	private final List<DataSourceInstance> trace = new ArrayList<DataSourceInstance>();
	/**
	 * Takes the source delegate from the parent, so parent must not be null here.
	 */
	protected DataSourceInstance(DataSourceInstance parent, T delegate) {
		this(parent, parent.sourceDelegate, delegate);
	}
	/**
	 * A non-null parent gets this instance added to its trace; addTrace ignores duplicates.
	 */
	protected DataSourceInstance(DataSourceInstance parent,
		DataSourceDelegate sourceDelegate, T delegate) {
		super(parent != null);
		this.parent = parent;
		this.sourceDelegate = sourceDelegate;
		instanceDelegate = delegate;
		if (parent != null) {
			parent.addTrace(this);
		}
	}

	public T getDelegate() {
		return instanceDelegate;
	}
	public final DataSourceDelegate getSourceDelegate() {
		return sourceDelegate;
	}

	/**
	 * Finalizes the wrapped object without clearing the reference or closing children.
	 */
	public void interrupt() {
		ObjectFinalizer._finalize(instanceDelegate);
	}
	protected final void addTrace(DataSourceInstance client) {
		synchronized (trace) {
			if (trace.contains(client)) {
				return;
			}

			trace.add(client);
		}
	}

	protected final void removeTrace(DataSourceInstance client) {
		synchronized (trace) {
			trace.remove(client);
		}
	}

	protected final List<DataSourceInstance> getTrace() {
		return trace;
	}

	protected void handleException(SQLException e) throws SQLException {
		handleException(null, e);
	}

	protected void handleException(String sql, SQLException e)
		throws SQLException {
		if (sql != null) {
			throw new DataSourceException(sql, e);
		}

		throw e;
	}
	boolean checking = false;

	/**
	 * Only walks the children. If the walk re-enters the same instance, the checking flag makes it
	 * return at once.
	 */
	protected void checkState() {
		if (checking) {
			return;
		}

		try {
			checking = true;
			DataSourceInstance[] subs = trace.toArray(new DataSourceInstance[trace.size()]);

			for (int i = 0; i < subs.length; i++) {
				subs[i].checkState();
			}

			return;
		} finally {
			checking = false;
		}
	}

	public final void clearTrace() {
		boolean event = AbnormalCloseEvent.isAvailable();
		// Iterates a snapshot because each child's close removes it from this trace. When the
		// abnormal-close event is available, each child still tracked here is reported by id
		// before it is closed.
		DataSourceInstance[] subs = trace.toArray(new DataSourceInstance[trace.size()]);

		for (int i = 0; i < subs.length; i++) {
			if (event) {
				AbnormalCloseEvent.fireUnclosedInstanceFound(subs[i].getId());
			}

			subs[i].close();

			subs[i] = null;
		}
	}

	boolean closing = false;

	/**
	 * Order: children first, then detach from the parent, then the wrapped object. A nested close
	 * of the same instance returns at once because of the closing flag.
	 */
	@Override
	protected final void innerClose() {
		if (closing) {
			return;
		}

		try {
			closing = true;
			clearTrace();

			if (parent != null) {
				parent.removeTrace(this);
			}

			delegateClose();
		} finally {
			closing = false;
		}
	}

	/**
	 * The reference is set to null even if finalizing fails.
	 */
	protected void delegateClose() {
		try {
			ObjectFinalizer._finalize(instanceDelegate);
		} finally {
			instanceDelegate = null;
		}
	}
}
