/*
 * Static logging facade over the LoggerFactory channel. Each level has four overloads that fill in
 * a null caller name or throwable and end in log. log sends the message, with any per-thread
 * filter array, to the channel and mirrors it to the log4j logger named common. A caller can store
 * a String[] under ENV_CURRENT_ADD_FILTER in ThreadAttribute before logging; log clears it
 * afterwards, so it applies to one message only.
 */
package com.melrebex.broker.logging;

import com.melrebex.broker.lang.ThreadAttribute;

public final class CommonLogGW { 
	
	private static final LogChannel channel = LoggerFactory.getChannel();
    /**
     * Key for the per-thread filter array, registered with ThreadAttribute when the class loads.
     */
    public static final String ENV_CURRENT_ADD_FILTER = CommonLogGW.class.getName().concat("~env~add~filter");
    static {
        ThreadAttribute.regist(ENV_CURRENT_ADD_FILTER, "thread.attribute.index.log.gw.add.filter");
    }
	public static final LogChannel getChannel(){return channel;}
	
	private static final org.apache.log4j.Logger common = org.apache.log4j.Logger.getLogger("common");
	
    static final String[] FQNSS = new String[]{
        LogChannel.prefix
    };
	/**
	 * Because the channel is the LoggerFactory singleton, whose isEnabled returns true, this
	 * returns true for any caller and level.
	 */
	public static final boolean isValidLevel(String callerName, byte level){
		return _isValidLevel(callerName, level);
	}
	
	public static final boolean isValidLevel(byte level){
		return _isValidLevel(null, level);
	}
	
	public static final void debug(String message){
		debug(null, message, null);
	}
	
	public static final void debug(String callerName, String message){
		debug(callerName, message, null);
	}
	
	public static final void debug(String message, Throwable thw){	
		debug(null, message, thw);
	}
	
	public static final void debug(String callerName, String message, Throwable thw){
		log(callerName, LogChannel.DEBUG, message, thw);
	}
	
	public static final void info(String message){
		info(null, message, null);
	}
	
	public static final void info(String callerName, String message){
		info(callerName, message, null);	
	}
	
	public static final void info(String message, Throwable thw){	
		info(null, message, thw);
	}
	
	public static final void info(String callerName, String message, Throwable thw){
		log(callerName, LogChannel.INFO, message, thw);
	}
	
	public static final void warn(String message){
		warn(null, message, null);
	}
	
	public static final void warn(String callerName, String message){
		warn(callerName, message, null);	
	}
	
	public static final void warn(String message, Throwable thw){	
		warn(null, message, thw);
	}
	
	public static final void warn(String callerName, String message, Throwable thw){
		log(callerName, LogChannel.WARN, message, thw);
	}
	
	public static final void error(String message){
		error(null, message, null);
	}
	
	public static final void error(String callerName, String message){
		error(callerName, message, null);	
	}
	
	public static final void error(String message, Throwable thw){	
		error(null, message, thw);
	}
	
	public static final void error(String callerName, String message, Throwable thw){
		log(callerName, LogChannel.ERROR, message, thw);
	}
	
	public static final void fatal(String message){
		fatal(null, message, null);
	}
	
	public static final void fatal(String callerName, String message){
		fatal(callerName, message, null);	
	}
	
	public static final void fatal(String message, Throwable thw){	
		fatal(null, message, thw);
	}
	
	public static final void fatal(String callerName, String message, Throwable thw){
		log(callerName, LogChannel.FATAL, message, thw);
	}
	
	public static final void ignore(String message){
		ignore(null, message, null);
	}
	
	public static final void ignore(String callerName, String message){
		ignore(callerName, message, null);	
	}
	
	public static final void ignore(String message, Throwable thw){	
		ignore(null, message, thw);
	}
	
	public static final void ignore(String callerName, String message, Throwable thw){
		log(callerName, LogChannel.IGNORE, message, thw);
	}
	
	private static final boolean _isValidLevel(String callerName, byte level){
		return channel.isEnabled(callerName, level);
	}
	
	/**
	 * IGNORE messages go to the channel's ignore, which LoggerFactory inherits as an empty method,
	 * so they are dropped and never reach log4j.
	 */
	public static final void log(String callerName, byte level, String message, Throwable thw){			
		if (level == LogChannel.IGNORE) {
			channel.ignore(callerName, message, thw);
		} else{	
		    channel.log(callerName, level, message, thw, (String[])ThreadAttribute.getTypedAttribute(ENV_CURRENT_ADD_FILTER, String[].class));
		    // Written at log4j debug level whatever level was requested, so the common logger
		    // shows it only when debug is enabled for that logger.
		    common.debug(message, thw);
		    // Removing the filter after the call keeps it from carrying over into later messages
		    // on the same thread.
		    ThreadAttribute.removeAttribute(ENV_CURRENT_ADD_FILTER);
		}
	}
}
