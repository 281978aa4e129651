/*
 * Runtime exception that wraps a first throwable as its cause, collects further throwables, and
 * prints them all after its own trace.
 */
package com.melrebex.broker.lang;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public final class ThreadStackChain extends RuntimeException {
	
	private static final long serialVersionUID = -2121324993326486582L;

	ThreadStackChain(Throwable thw){
		// The message is the cause's message after a fixed prefix; a null cause throws
		// NullPointerException here.
		super(new StringBuilder("Chain Start Message:").append(thw.getMessage()).toString(), thw);
	}
	
	List<Throwable> list = null;
	
	public final int getChainedStackSize(){ return (list == null ? 0: list.size());}
	
 
	/**
	 * Creates the list on first use and returns the new count, so the first call returns 1.
	 */
	public final int addStack(Throwable thw){
		if(list == null)
			list = new ArrayList<Throwable>();
		list.add(thw);
		return list.size();
	}
	
	/**
	 * Returns null until addStack has been called.
	 */
	public final List<Throwable> getStackList(){
		return list;
	}
	

 
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		_print(s, null);
	}
 
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		_print(null, s);
	}
	
	/**
	 * Prints the chained throwables in the order they were added, to stream when it is set and
	 * otherwise to write.
	 */
	private final void _print(PrintStream stream, PrintWriter write){
		if(this.list == null) return; 
		List<Throwable> list = this.list;
		int length = list.size();
		Throwable thw = null;
		for(int ii = 0; ii < length; ii++){
			thw = list.get(ii);
			if(stream != null)
			thw.printStackTrace(stream);
			else
			thw.printStackTrace(write);
		}
	}
}
