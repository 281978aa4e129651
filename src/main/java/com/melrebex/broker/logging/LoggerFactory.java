/*
 * Single LogChannel that fans each message out to the channels registered with it. Registration
 * changes a synchronized list and marks it modified. The next log call copies the list to an array
 * sorted by ascending priority and reuses that array until the next change. With no channels
 * registered, a message is printed to standard output only when the system property echo.empty.log
 * is true.
 */
package com.melrebex.broker.logging;

import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.BitsUtil;
import com.melrebex.broker.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class LoggerFactory extends LogChannel{
	
	public static final String CORE_CATALOG = "runtime";
	private LoggerFactory(){}
	private static final LoggerFactory channel = new LoggerFactory();
	public static final LogChannel getChannel(){
		return channel;
	}
	private static final boolean ECHO_EMPTY_LOG;
	static{
	    ECHO_EMPTY_LOG = System.getProperty("echo.empty.log", "false").equalsIgnoreCase("true");
	}
	public static final LoggerFactory getLoggerFactory(){return channel;}
	
	private static final Comparator<LogChannel> comparator = new Comparator<LogChannel>(){

		public final int compare(LogChannel lhs, LogChannel rhs) {
			return lhs.getPriority() - rhs.getPriority();
		}};
	
	private final List<LogChannel> channels = new ArrayList<LogChannel>();
	private LogChannel []channelArray = new LogChannel[0];
	private boolean modify = true;
	
	public final void addChannel(LogChannel ch){
		synchronized(channels){
			// Duplicates by equals are ignored, so each channel is called at most once per
			// message.
			if(channels.contains(ch)) return;
			channels.add(ch);
			modify = true;
		}
	}
	
	public final void removeChannel(LogChannel ch){
		synchronized(channels){
			if(channels.remove(ch))
				modify = true;
		}
	}
	
	private LogChannel []getChannelArray(){
		synchronized(channels){
			if(modify){
				channelArray = channels.toArray(new LogChannel[channels.size()]);
				// Sorting happens only here, so a priority changed after a channel was added takes
				// effect at the next add or remove.
				Arrays.sort(channelArray, comparator);
				modify = false;
			}
		}
		return channelArray;
	}
	
	public void reloadConfig() {}
	/**
	 * Always true, so this channel never filters by caller or level itself.
	 */
	public final boolean isEnabled(String callerName, byte level){
	    return true;
	}
	public final void log(String callerName, byte level, Object message, Throwable thw, String[] addFilter) {
        LogChannel []array = getChannelArray();
        int length = array.length;
        if(length == 0) {
            StringBuffer b = null;
            try{
                b = new StringBuffer();
                b.append(DateUtil.getCommonTime())
                    .append('\t')
                    .append(Thread.currentThread().getName())
                    .append('\t')
                    .append(getLevelStr(level))
                    .append(':')
                    .append(callerName)
                    .append(':')
                    .append(message);
                
                
                if(ECHO_EMPTY_LOG)
                    System.out.println(b.toString());
            }finally{
                b = null;
            }
            // The stack trace goes to standard error whether or not the line was echoed.
            if(thw != null){
                thw.printStackTrace();
            }
            return;
        }
        for(int ii = 0; ii < length; ii++){
            try{
                array[ii].log(callerName, level, message, thw, addFilter);
            }catch(Throwable thw2){
                thw2.printStackTrace();
            }
        }
	}
	

    public static final byte getLevel(String level){
        
        // Looks the name up in LEVEL_INDEXED, e.g. "debug" gives index 8, which is DEBUG; a name
        // that is not found, such as "ignore", gives INFO.
        int ix = ArrayUtilities.findArrayIndex(LEVEL_INDEXED,level,false);
        if(ix < 0)
            return INFO;
        
        return BitsUtil.getByte(ix);
    }

}
