package com.melrebex.broker.parser;

import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;

/**
 * table driven character parser.
 * <p>
 * every character read is turned into a byte code ({@link #addByteCode(char, byte)}, 0 when not added);
 * the pair (state, byte code) gives a type code {next state, command, command ...}
 * ({@link #addTypeCode(byte, byte, byte[])}). The commands are handed in order to
 * {@link #handleCommand(ParserContext, char, byte, byte)}, then the handler goes on with the next state.
 * State -128 with byte code 127 sets the type code of every pair without one of its own.
 */
public abstract class Handler {
	private static final byte ANY_STATE = -128;
	private static final byte ANY_BYTE = 127;

	protected final int policy;
	private final byte startState;
	/**
	 * There is one byte code per char value, 65536 entries in all, and characters never added have
	 * code 0.
	 */
	private final byte[] byteCodes = new byte[Character.MAX_VALUE + 1];
	private final byte[][][] typeCodes = new byte[256][][];
	private byte[] defaultTypeCode;

	protected Handler(int policy, byte errorState, byte startState) {
		this.policy = policy;
		this.startState = startState;
		this.defaultTypeCode = new byte[] {errorState};
	}

	protected final void addByteCode(char c, byte code) {
		byteCodes[c] = code;
	}

	protected final void addByteCode(String chars, byte code) {
		addByteCode(chars, code, false);
	}

	/** @param keepAdded when true, characters that already have a byte code keep it */
	protected final void addByteCode(String chars, byte code, boolean keepAdded) {
		for (int i = 0; i < chars.length(); i++) {
			char c = chars.charAt(i);
			if (!keepAdded || byteCodes[c] == 0)
				byteCodes[c] = code;
		}
	}

	protected final void addTypeCode(byte state, byte[] codes, byte[] typeCode) {
		for (byte code : codes)
			addTypeCode(state, code, typeCode);
	}

	protected final void addTypeCode(byte state, byte code, byte[] typeCode) {
		if (state == ANY_STATE && code == ANY_BYTE) {
			defaultTypeCode = typeCode;
			return;
		}
		// States and codes are signed bytes, and & 0xFF turns them into indexes 0 to 255, so state
		// -128 uses row 128 and code -1 uses column 255. A row is made only for a state that gets
		// a type code.
		byte[][] row = typeCodes[state & 0xFF];
		if (row == null)
			row = typeCodes[state & 0xFF] = new byte[256][];
		row[code & 0xFF] = typeCode;
	}

	/** parses the whole input of the context (or up to {@link ParserContext#FINISH}) */
	public final void handle(ParserContext ctx) throws IOException {
		byte state = startState;
		int read;
		while ((read = ctx.read()) != -1) {
			char c = (char) read;
			byte code = byteCodes[c];
			byte[][] row = typeCodes[state & 0xFF];
			// A pair without its own type code falls back to the default. The default is
			// {errorState}, with no commands, until state -128 with code 127 replaces it.
			byte[] typeCode = (row == null || row[code & 0xFF] == null) ? defaultTypeCode : row[code & 0xFF];

			byte next = typeCode[0];
			// The error check comes before any command, so an error pair never touches the buffer.
			if (isErrorState(next)) {
				ctx.raiseError(ResourceContext.getBundledMessage("invalid.parse.character",
						String.valueOf(c), getByteName(code), getStateName(state)));
				return;
			}
			// Commands run in table order. A returned Command may replace the next state, and
			// FINISH ends the parse at once.
			for (int i = 1; i < typeCode.length; i++) {
				ctx.record(this, c, code, typeCode[i], state);
				ParserContext.Command command = handleCommand(ctx, c, state, typeCode[i]);
				if (command == ParserContext.FINISH)
					return;
				if (command != null)
					next = command.execute(ctx, next);
			}
			state = next;
		}
	}

	/** runs one command; returns null, or a command that changes the course of the parse */
	protected abstract ParserContext.Command handleCommand(ParserContext ctx, char readChar, byte currentState, byte command) throws IOException;

	public abstract String getCommandName(byte command);

	public abstract String getStateName(byte state);

	public abstract String getByteName(byte code);

	public abstract boolean isErrorState(byte state);
}
