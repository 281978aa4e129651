/*
 * Turns a Throwable into the text sent back to the client. The replaceable static filter returns
 * the localized message by default, and filter maps a null Throwable to "OK".
 */
package com.melrebex.broker.middleware.connector;

/**
 * 错误信息过滤器
 * <p>
 * 将抛错过程中获取的错误资源过滤成可以返回给Client的字符串对象
 */
public abstract class MessageFilter {

	private static MessageFilter filter = new MessageFilter(){
		@Override
		protected String generateMessage(Throwable thw){
			return thw.getLocalizedMessage();
		}
	};
	
	public static final MessageFilter getFilter(){
		return filter;
	}
	
	protected static final void setFilter(MessageFilter mf){
		filter = mf;
	}
	
	public final String filter(Throwable thw){
		String str = thw != null ? generateMessage(thw) : "OK";
		return str;
	}
	
	protected abstract String generateMessage(Throwable thw);
}
