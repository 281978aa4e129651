/*
 * Writes a thread dump from a JMX ThreadMXBean either back to the session or into a file under a
 * configured directory. The validation method resolves containerService by containerName, probes
 * the default target, and checks that dumpBaseDirectory exists as a directory; this sets up the
 * state execute relies on. execute chooses the output stream from args[1] and the host from
 * args[2] or the configured default. It then fetches that host's ThreadMXBean and lets the
 * configured formatter write into the stream. Failures are logged and reported to the session, and
 * the stream is passed to ObjectFinalizer.close in the finally block.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.jmx.JMXConnectionContainerService;
import com.melrebex.broker.service.jmx.JMXConnectionContextService;
import com.melrebex.broker.service.jmx.thread.ThreadMXBeanFormatter;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.Descripter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ThreadMXBean;

/**
 * For thread dump command entry <br/> usage:<br/>: args[0],
 * [args[1]],[args[2]]<br/> desc: args[1] is optional. if args[1] is specified
 * dump text output to file(args[1]+.dump)<br/> if args[1] is not specified
 * dump text sends to echo(back)<br/> if args[2] is specified, args[2] replace
 * default-target-host
 * 
 */
public final class ThreadDumpCommandEntry extends CommandEntry
{
	private static final String DUMP_OUT_SUCCESS_MESSAGE = "dump out success.";

	/**
	 * Set during validation from dumpBaseDirectory; dump file names are resolved against it.
	 */
	File dumpOutputBase = null;

	/**
	 * Resolved during validation; execute asks it for the ThreadMXBean of each target host.
	 */
	JMXConnectionContainerService containerService = null;

	public final void execute(IoSession session, String[] args) throws Throwable
	{
		OutputStream out = null;
		ThreadMXBean tmbean = null;
		// Starts as the configured default so the catch block can name a host even when the
		// failure happens before args[2] is read.
		String targetHost = this.target;
		boolean echo = false;

		try
		{
			// A file is used only when the name is longer than one character: {dump, t1} writes
			// t1.dump, while {dump, x} or {dump} echoes to the session.
			if (args.length > 1 && args[1] != null && args[1].length() > 1)
			{
				// The name is resolved against the base and canonicalised, and the result must
				// start with the canonical base plus a separator. For example, base /data/dump and
				// name ../x give /data/x.dump, which fails and throws IllegalArgumentException,
				// reported by the catch below.
				File dumpFile = new File(this.dumpOutputBase, args[1]
						.concat(".dump")).getCanonicalFile();
				String basePath = this.dumpOutputBase.getCanonicalPath();
				// With the separator added, a sibling such as /data/dump2 cannot pass the prefix
				// test for /data/dump.
				if (!basePath.endsWith(File.separator))
				{
					basePath = basePath.concat(File.separator);
				}
				if (!dumpFile.getPath().startsWith(basePath))
				{
					throw new IllegalArgumentException(args[1]);
				}
				out = new FileOutputStream(dumpFile);
			}
			else
			{
				out = new ByteArrayOutputStream();
				echo = true;
			}

			// The host override follows the same more-than-one-character rule, so a one-letter
			// host keeps the default.
			if (args.length > 2 && args[2] != null && args[2].length() > 1)
			{
				targetHost = args[2];
			}

			tmbean = this.containerService.getThreadMXBean(targetHost);

			this.formatter.format(tmbean, out);

			if (echo)
			{
				// The cast holds because echo is true only when out was created as a
				// ByteArrayOutputStream.
				session.write(((ByteArrayOutputStream) out).toString());
			}
			else
			{
				session.write(DUMP_OUT_SUCCESS_MESSAGE);
			}
		}
		catch (Throwable thw)
		{
			// Every failure, including the path check and formatter errors, is reported with
			// target.lookup.error for the host plus a description of the throwable.
			CommonLogGW.warn(ResourceContext.getBundledMessage("target.lookup.error",
					targetHost), thw);
			session.write(ResourceContext.getBundledMessage("target.lookup.error",
					targetHost));
			session.write(Descripter.makeDescription(thw));
		}
		finally
		{
			ObjectFinalizer.close(out);
		}
	}

	@ValidationMethod
	public final void valiateThreadDumpCommandEntry() throws Exception
	{
		try
		{
			// Lookup and probe failures are only logged, not rethrown, so validation still goes on
			// to the directory check.
			this.containerService = JMXConnectionContextService.getService()
					.lookupContainer(this.containerName);

			// The default target's bean is fetched once only so a bad target is logged during
			// validation; the result is discarded.
			this.containerService.getThreadMXBean(this.target);
		}
		catch (Throwable thw)
		{
			CommonLogGW.warn(ResourceContext.getBundledMessage("target.lookup.error",
					this.target), thw);
		}

		this.dumpOutputBase = new File(this.dumpBaseDirectory);

		// Validation throws a RuntimeException unless the base path exists and is not a regular
		// file; the default "." is the working directory.
		if (this.dumpOutputBase.exists() && !this.dumpOutputBase.isFile())
		{
		}
		else
		{
			throw new RuntimeException(ResourceContext.getBundledMessage(
					"invalid.dump.base.directory", this.dumpBaseDirectory));
		}
	}

	@MemberField(elementName = "container-service-name")
	String containerName = null;

	public final String getContainerName()
	{
		return containerName;
	}

	public final void setContainerName(String containerName)
	{
		this.containerName = containerName;
	}

	@MemberField(elementName = "default-target-host")
	String target = "local";

	/**
	 * @return the default target
	 */
	public String getTarget()
	{
		return target;
	}

	/**
	 * @param target
	 *            the default target to set
	 */
	public void setTarget(String target)
	{
		this.target = target;
	}

	@MemberField(elementName = "dump-output-base")
	String dumpBaseDirectory = ".";

	/**
	 * @return the dumpBaseDirectory
	 */
	public String getDumpBaseDirectory()
	{
		return dumpBaseDirectory;
	}

	/**
	 * @param dumpBaseDirectory
	 *            the dumpBaseDirectory to set
	 */
	public void setDumpBaseDirectory(String dumpBaseDirectory)
	{
		this.dumpBaseDirectory = dumpBaseDirectory;
	}

	@MemberField(elementName = "dump-formatter", nullable = false)
	ThreadMXBeanFormatter<OutputStream> formatter = null;

	public final ThreadMXBeanFormatter<OutputStream> getFormatter()
	{
		return formatter;
	}

	/**
	 * @param formatter
	 *            the formatter to set
	 */
	public final void setFormatter(
			ThreadMXBeanFormatter<OutputStream> formatter)
	{
		this.formatter = formatter;
	}

}
