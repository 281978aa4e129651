/*
 * Base for console commands that call the AdminMBean found at validation under bind-service-name
 * and then render the CommonResponse by its type. A subclass builds the request in getResponse and
 * overrides the hooks its response type needs: the three iterate hooks for row sheets, and affect
 * for counts. Hooks left at their defaults throw. Failures inside execute are logged and reported
 * to the session as a command error. The response is closed in the finally block on every path.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.jmx.LocalMBeanServerContext;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.bpel.jmx.AdminMBean;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.param.CommonDataSheetSelector;
import com.melrebex.broker.util.param.CommonResponse;

public abstract class BpelCommandEntry extends CommandEntry
{
	protected final static String	FAIL_MESSAGE="FAIL:";
	
	protected BpelCommandEntry() { }
	private AdminMBean	mbean		=null;
	protected AdminMBean getMbean(){ return mbean; }
	
	@Override public final void execute(IoSession s, final String[] command) throws Throwable
	{
		AdminMBean mbean=getMbean();
		CommonResponse response=null;
		try
		{
			response=getResponse(mbean,s,command);
			// A null response means the arguments were rejected, so the configured usage message
			// is written instead.
			if(response==null)
			{
				s.write(usageMessage);
				return;
			}
			switch(response.getType())
			{
			// Type 1 carries a data sheet. startResultIterate runs once, occurResultIterate once
			// per row the selector yields, and finishResultIterate once after endRead. The
			// selector is closed even when a hook throws.
			case 1:
				ISelector selector=null;
				try
				{
					selector=CommonDataSheetSelector.getInstance(response.getSheet());
					selector.open();
					this.startResultIterate(s,command);															// unchecked exception
					while(selector.next())
						this.occurResultIterate(s,command,selector);												// unchecked exception
					selector.endRead();
					
					this.finishResultIterate(s,command);														// unchecked exception
					return;
				}catch(final Throwable thw)
				{
					ExceptionGW.filterThrowable(
							131071,
							ResourceContext.getBundledMessage("sheet.type.extract.error",response.toString()),
							thw);
				}finally{ ObjectFinalizer.close(selector); }
				return;
			case 2:
				try
				{
					// Type 2 hands the affected row count to affect.
					this.affect(s,command,(response.getAffectCount()));
					return;
				}catch(final Throwable thw)
				{
					ExceptionGW.filterThrowable(
							131071,
							ResourceContext.getBundledMessage("count.type.extract.error",response.toString()),
							thw);
				}
				return;
			case 3:
				// Type 3 rethrows the response's stored error, which the outer catch reports.
				throw response.getErrorMessage();
			default:
				ExceptionGW.filterMessage(
						131071,
						ResourceContext.getBundledMessage("unknown.response.type",response.toString())
						);
		
			}
		}catch(Throwable thw)
		{
			// The log line describes the full command arguments, while the session only sees the
			// throwable's toString.
			final String message=ResourceContext.getBundledMessage("command.execute.error",getCommandId(),Descripter.makeDescription(command));
			CommonLogGW.error(message,thw);
			s.write(ResourceContext.getBundledMessage("command.execute.error",getCommandId(),thw.toString()));
			return;
		}finally{
			ObjectFinalizer.close(response);
		}
	}
	protected abstract CommonResponse getResponse(final AdminMBean mbean,IoSession session,final String[] command) throws Throwable;
	
	/** 
	 * called with the affected row count of a count type response
	 * @param session
	 * @param command
	 * @param affectCount 영향을 받은 row의 수
	 * @throws Exception
	 */
	protected void affect(final IoSession session, final String[] command,int affectCount) throws Exception {
		// Each default hook throws, so a response type whose hooks a subclass did not override
		// ends in the outer catch as a command error.
		throw new RuntimeException("must implements this method");
	}
	protected void startResultIterate(IoSession session,final String[] command) throws Exception {
		throw new RuntimeException("must implements this method");
	}
	protected void occurResultIterate(final IoSession session,final String[] command,ISelector selector) throws Exception {
		throw new RuntimeException("must implements this method");
	}
	protected void finishResultIterate(IoSession session,final String[] command) throws Exception {
		throw new RuntimeException("must implements this method");
	}
	@ValidationMethod private final void validateBpelCommandEntry()
	{
		// The mbean is looked up once here and cached. If nothing is found, ExceptionGW is asked
		// to report the missing bean.
		mbean=LocalMBeanServerContext.getContext().lookupLocalMXBean(serviceName,AdminMBean.BEAN_NAME,AdminMBean.class);
		if(mbean==null)
			ExceptionGW.filterMessage("cannot.find.target.mbean",new String[]{serviceName,String.valueOf(AdminMBean.BEAN_NAME)});		// incomplete object
	}
	
	@MemberField(elementName="bind-service-name")	private String serviceName 		=null;
	@MemberField(elementName="usage-message")		String usageMessage		=null;

	public final String getUsageMessage(){ return usageMessage; }
	public final void setUsageMessage(String s){ usageMessage=s; }
}
