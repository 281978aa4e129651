/*
 * Implements a console command that lists, starts or stops kernel services by dispatching on its
 * second argument. The constructor fills an ArrayMap with three ServiceHandler instances keyed
 * "list", "start" and "stop". execute picks one of them from args[1] and passes it the session and
 * an optional keyword from args[2]. Services are found through KernelServiceDelegatorForSearch,
 * and every reply goes back through IoSession.write. usageMessage is built from the configured
 * usage text by validateServiceHandleCommand, so that method must run before execute can print
 * usage.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.KernelServiceContext;
import com.melrebex.broker.kernel.KernelServiceDelegatorForSearch;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.StringDigestDelegator;

/**
 * For Service context management command<br/> provides start/stop/list commands
 * 
 * 
 */
public final class ServiceHandleCommand extends CommandEntry
{
	/**
	 * Maps each subcommand word to its handler; it is filled once in the constructor and
	 * afterwards only read by execute.
	 */
	private final ArrayMap<String, ServiceHandler> map = new ArrayMap<String, ServiceHandler>();

	public ServiceHandleCommand()
	{
		this.map.put("list", new ServiceHandler()
		{
			final void handle(IoSession session, String keyword)
					throws Throwable
			{
				StringBuffer sb = null;

				try
				{
					// The buffer is borrowed from ResourceContext and handed back in the finally
					// block, so it is returned even when the search or the write throws.
					sb = ResourceContext.getAppendable();

					// Header row: each column goes through appendRightLimittedString with a space
					// and widths 4, 20, 10 and 50, separated by tabs and ended by CRLF; the data
					// rows below use the same widths so the columns line up.
					StringDigestDelegator.appendRightLimittedString(sb, "ID",
							' ', 4);
					sb.append('\t');
					StringDigestDelegator.appendRightLimittedString(sb,
							"KEY WORD", ' ', 20);
					sb.append('\t');
					StringDigestDelegator.appendRightLimittedString(sb,
							"STATUS", ' ', 10);
					sb.append('\t');
					StringDigestDelegator.appendRightLimittedString(sb, "NAME",
							' ', 50);
					sb.append('\r').append('\n');

					// keyword is null here when execute got no third argument, and it is passed on
					// unchanged as the search filter.
					KernelService[] ks = KernelServiceDelegatorForSearch
							.getServiceList(keyword);

					for (KernelService k : ks)
					{
						StringDigestDelegator.appendRightLimittedString(sb, String
								.valueOf(k.getServiceNumber()), ' ', 4);
						sb.append('\t');
						StringDigestDelegator.appendRightLimittedString(sb, k
								.getServiceKeyword(), ' ', 20);
						sb.append('\t');
						StringDigestDelegator.appendRightLimittedString(sb, k
								.getStatusName(), ' ', 10);
						sb.append('\t');
						StringDigestDelegator.appendRightLimittedString(sb, k
								.getServiceName(), ' ', 50);
						sb.append('\r').append('\n');
					}

					// The whole table is sent in one write after all rows are built.
					session.write(sb.toString());
				}
				finally
				{
					ResourceContext.recycleAppendable(sb);
				}
			}
		});

		this.map.put("start", new ServiceHandler()
		{
			final void handle(IoSession session, String keyword)
					throws Throwable
			{
				// Start needs a keyword; with no third argument only this message is sent.
				if (keyword == null)
				{
					session.write("service keyword is null");
				}
				else
				{
					KernelService ks = KernelServiceDelegatorForSearch
							.getServiceByKeyWord(keyword);

					if (ks == null)
					{
						session.write(ResourceContext.getBundledMessage(
								"cannot.find.service", keyword));
					}
					else
					{
						// Statuses 0, 10 and 30 start the service, 20 only reports it is running,
						// and 40 or 50 re-register it before starting; any other status writes
						// nothing.
						switch (ks.getStatus())
						{
						case 0:
						case 10:
						case 30:

							ks.start();
							session.write(ks.getServiceDesc().concat(
									" start successfully"));

							break;
						case 20:

							session.write(ks.getServiceDesc().concat(
									" is already started"));
							break;

						case 40:
						case 50:

							// The message goes out before registService(null, ks) and start, so
							// the client sees it even if either call throws; no success message
							// follows.
							session.write(ks.getServiceDesc().concat(
									" is invalid status. so try regist and start"));

							KernelServiceContext.getServiceContext().registService(null, ks);
							ks.start();
							
							break;
						}
					}

				}
			}
		});

		this.map.put("stop", new ServiceHandler()
		{
			final void handle(IoSession session, String keyword)
					throws Throwable
			{
				if (keyword == null)
				{
					session.write("service keyword is null");
				}
				else
				{
					KernelService ks = KernelServiceDelegatorForSearch
							.getServiceByKeyWord(keyword);

					if (ks == null)
					{
						session.write(ResourceContext.getBundledMessage(
								"cannot.find.service", keyword));
					}
					else
					{
						// Only status 20 calls stop; 0, 10 and 30 just report, and any unlisted
						// status writes nothing.
						switch (ks.getStatus())
						{
						case 0:
						case 10:
						case 30:
							session.write(ks.getServiceDesc().concat(
									" is already stoped or initial state"));
							break;
						case 20:
							ks.stop();
							session.write(ks.getServiceDesc().concat(
									" stop successfully"));
							break;

						case 40:
						case 50:

							// Unlike the start handler, statuses 40 and 50 here only produce a
							// message and the service is left untouched.
							session.write(ks.getServiceDesc().concat(
									" is invalid remove or destroy"));
							break;
						}
					}

				}
			}
		});
	}

	public void execute(IoSession session, String[] args) throws Throwable
	{
		String serviceCode = null;
		String keyword = null;

		// args[0] is the command word, args[1] selects the handler and args[2] is the keyword;
		// anything past index 2 is ignored, so {cmd, start, svcA, extra} starts svcA.
		switch (args.length)
		{
		case 0:
		case 1:
			session.write(this.usageMessage);
			return;
		case 2:
			serviceCode = args[1];
			break;
		default:
			serviceCode = args[1];
			keyword = args[2];
			break;
		}

		// Catches a null element at args[1], which the length check alone lets through.
		if (serviceCode == null)
		{
			session.write(this.usageMessage);
			return;
		}

		// An unknown word such as "restart" finds no handler and gets the bundled
		// command.not.found message.
		ServiceHandler handler = this.map.get(serviceCode);

		if (handler == null)
		{
			session.write(ResourceContext.getBundledMessage("command.not.found",
					serviceCode));
			return;
		}
		else
		{
			handler.handle(session, keyword);
		}
	}

	@MemberField(elementName = "usage", nullable = false)
	private String usage = null;

	String usageMessage = null;

	@ValidationMethod
	private final void validateServiceHandleCommand()
	{
		// CRLF is appended once here so execute can write usageMessage as it is.
		this.usageMessage = String.valueOf(this.usage).concat("\r\n");
	}
}
