package com.melrebex.broker.parser;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * state of one parse run of a {@link Handler}: the reader, the text buffer the
 * commands fill and empty, the location and (when asked) the trace of commands.
 */
public abstract class ParserContext implements Closeable {

	/** returned by a command to stop the parse */
	public static final Command FINISH = new Command() {
		// The handler checks for FINISH by identity and returns before execute is called.
		byte execute(ParserContext ctx, byte nextState) {
			return nextState;
		}
	};

	/** result of a command that changes the course of the handler */
	public static abstract class Command {
		/** runs the command and returns the state the handler goes on with */
		abstract byte execute(ParserContext ctx, byte nextState) throws IOException;
	}

	/** the handler goes on with the given state instead of the one of the table */
	public static class UpdateStateCommand extends Command {
		final byte state;

		public UpdateStateCommand(byte state) {
			this.state = state;
		}

		byte execute(ParserContext ctx, byte nextState) {
			return state;
		}
	}

	/**
	 * reads the input up to the close expression (case ignored) and then up to the end mark,
	 * and hands the text before the close expression to {@link #handleContent(String)}.
	 */
	public static abstract class BlockSkipCommand extends Command {
		final String closeExpression;
		final char endMark;

		public BlockSkipCommand(String closeExpression, char endMark) {
			this.closeExpression = closeExpression;
			this.endMark = endMark;
		}

		protected abstract void handleContent(String body);

		/**
		 * After each character, the tail of the body is compared with the close expression,
		 * ignoring case. On a match the close expression is cut off and input is dropped up to and
		 * including endMark. With close "</script", end '>' and input "a<b</SCRIPT >x", the body
		 * is "a<b" and reading goes on at "x". Without a match, the body is everything up to the
		 * end of input.
		 */
		byte execute(ParserContext ctx, byte nextState) throws IOException {
			StringBuilder body = new StringBuilder();
			int length = closeExpression.length();
			int read;
			while ((read = ctx.read()) != -1) {
				body.append((char) read);
				int start = body.length() - length;
				if (start >= 0 && body.substring(start).equalsIgnoreCase(closeExpression)) {
					body.setLength(start);
					while ((read = ctx.read()) != -1 && read != endMark);
					break;
				}
			}
			handleContent(body.toString());
			return nextState;
		}
	}

	/** one command the handler ran, recorded when the context records commands */
	public static class EventNode {
		public final Handler handler;
		public final char readChar;
		public final byte currentByte;
		public final byte command;
		public final byte currentState;

		EventNode(Handler handler, char readChar, byte currentByte, byte command, byte currentState) {
			this.handler = handler;
			this.readChar = readChar;
			this.currentByte = currentByte;
			this.command = command;
			this.currentState = currentState;
		}
	}

	/** when true the handler adds nothing to the buffer (read by the handlers) */
	public boolean skip;

	private final Reader reader;
	private final boolean recordCommand;
	private final StringBuilder buffer = new StringBuilder();
	private final ArrayList<EventNode> events = new ArrayList<EventNode>();
	private int line = 1;
	private int column = 0;

	protected ParserContext(Reader reader, boolean recordCommand) {
		this.reader = reader;
		this.recordCommand = recordCommand;
	}

	/**
	 * '\n' starts a new line at column 0, and every other character, '\r' included, moves the
	 * column by one. End of input changes neither.
	 */
	final int read() throws IOException {
		int read = reader.read();
		if (read == '\n') {
			line++;
			column = 0;
		} else if (read != -1) {
			column++;
		}
		return read;
	}

	final void record(Handler handler, char readChar, byte currentByte, byte command, byte currentState) {
		// Nothing is recorded unless the context was made with recordCommand, and the list grows
		// for the whole run.
		if (recordCommand)
			events.add(new EventNode(handler, readChar, currentByte, command, currentState));
	}

	public final void appendBuffer(char c) {
		buffer.append(c);
	}

	public final void appendBuffer(char[] c, int offset, int length) {
		buffer.append(c, offset, length);
	}

	public final void appendBuffer(String s) {
		buffer.append(s);
	}

	/** takes the text of the buffer (empty string when nothing was added) and clears it */
	public final String popupBuffer() {
		String text = buffer.toString();
		buffer.setLength(0);
		return text;
	}

	public final ArrayList<EventNode> getEvents() {
		return events;
	}

	public String getLocationInfo() {
		return "line " + line + ", column " + column;
	}

	/**
	 * This throws IllegalStateException with the location in front of the message, so the
	 * handler's return after raiseError is reached only when a subclass overrides it.
	 */
	public void raiseError(String message) {
		throw new IllegalStateException(getLocationInfo() + " : " + message);
	}

	public void close() throws IOException {
		reader.close();
	}
}
