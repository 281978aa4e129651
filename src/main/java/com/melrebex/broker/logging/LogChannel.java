/*
 * Base for log outputs: subclasses decide whether a caller and level are enabled, and they write a
 * message with an optional throwable and filter array. The level helpers and the four-argument log
 * all delegate to the five-argument log with a null filter. ignore does nothing by default, and
 * priority orders channels inside LoggerFactory.
 */
package com.melrebex.broker.logging;

import com.melrebex.broker.lang.Constant;

public abstract class LogChannel {
	
	
	protected static final String prefix = Constant.getPackageName(LogChannel.class);
	
	/**
	 * Maps a level to its upper-case name; FINE, FINER, FINEST and any unknown byte fall back to
	 * "INFO".
	 */
	protected final String getLevelStr(byte level){
		switch(level){
			case OFF: return "OFF";
			case FATAL: return "FATAL";
			case ERROR: return "ERROR";
			case WARN: return "WARN";
			case INFO: return "INFO";
			case DEBUG: return "DEBUG";
			case IGNORE: return "IGNORE";
		}
		return "INFO";
	}
	
	/**
	 * Smaller values are more severe. IGNORE sits apart at 127 and has no entry in LEVEL_INDEXED.
	 */
	public static final byte OFF = 0;
	public static final byte FATAL = 1;
	public static final byte ERROR = 2;
	public static final byte WARN = 3;
	public static final byte INFO = 4;
	public static final byte FINE = 5;
	public static final byte FINER = 6;
	public static final byte FINEST = 7;
	public static final byte DEBUG = 8;
	public static final byte IGNORE = 127;
	
	/**
	 * Each index equals the matching level constant, e.g. "warn" at index 3 is WARN;
	 * LoggerFactory.getLevel relies on this.
	 */
	public static final String []LEVEL_INDEXED = new String[]{
			"off",
	        "fatal",
	        "error",
	        "warn",
	        "info",
	        "fine",
	        "finer",
	        "finest",
	        "debug"};
	
	public final void debug(String callerName, Object message, Throwable thw) {
		log(callerName, DEBUG, message, thw);
	}

	
	public final void debug(String callerName, Object message) {
		log(callerName, DEBUG, message, null);
	}
	
	public final void error(String callerName, Object message, Throwable thw) {
		log(callerName, ERROR, message, thw);
	}
	
	public final void error(String callerName, Object message) {		
		log(callerName, ERROR, message, null);
	}

	public final void fatal(String callerName, Object message, Throwable thw) {
		log(callerName, FATAL, message, thw);
	}
	
	public final void fatal(String callerName, Object message) {		
		log(callerName, FATAL, message, null);
	}

	public final void info(String callerName, Object message, Throwable thw) {
		log(callerName, INFO, message, thw);
	}
	
	public final void info(String callerName, Object message) {		
		log(callerName, INFO, message, null);
	}
	
	public final void warn(String callerName, Object message, Throwable thw) {
		log(callerName, WARN, message, thw);
	}
	
	public final void warn(String callerName, Object message) {		
		log(callerName, WARN, message, null);
	}
	
	public final boolean isInfoEnabled(String callerName){
		return isEnabled(callerName, INFO);
	}
	
	public final boolean isDebugEnabled(String callerName){		
		return isEnabled(callerName, DEBUG);
	}
	
	public abstract void reloadConfig();
	
	public abstract boolean isEnabled(String callerName, byte level);
	
	/**
	 * Empty by default, so an IGNORE message is discarded unless a subclass overrides this.
	 */
	public void ignore(String callerName, Object message, Throwable thw) {}
	
	/**
	 * Lower values sort first when LoggerFactory orders its channels; the default is 0.
	 */
	int priority = 0;
    public int getPriority() {
        return priority;
    }
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public final void log(String callerName, byte level, Object message, Throwable thw){
        log(callerName, level, message, thw, null);
    }
	
	public abstract void log(String callerName, byte level, Object message, Throwable thw, String[] addFilter);
}
