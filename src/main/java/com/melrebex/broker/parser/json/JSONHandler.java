/*
 * Parses JSON text, optionally wrapped as a callback call such as name({...}), into nested maps
 * and lists held by a JSONModel. The constructor gives each character a byte class and builds
 * per-state transition tables whose actions name the next handler state plus command codes.
 * handleCommand runs those commands, buffering characters and passing finished keys, strings,
 * numbers, literals and bracket or separator events to Context. Context keeps its own structural
 * state and a stack of open containers, and throws JSONParseException on any misplaced token.
 * parse drives one shared handler under a lock because the escape and saved-state caches live on
 * that instance.
 */
package com.melrebex.broker.parser.json;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.parser.Handler;
import com.melrebex.broker.parser.ParserContext;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.model.ProxyModelContext;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Deprecated
public final class JSONHandler extends Handler implements PkgConstant {
	/**
	 * Single shared instance built once; its tables do not change after construction, but
	 * cacheState and cacheUnicode change during each parse, which is why parse locks on it.
	 */
	private static final JSONHandler handler = new JSONHandler();
	
	/**
	 * Parses the whole reader into a new model whose JSON_OBJECT attribute holds the root map; the
	 * context records every event so a failure can be replayed in the log, and it is closed
	 * whether parsing succeeds or fails.
	 */
	public static final JSONModel parse(Reader in, boolean log) throws Exception {
		Context ctx = new Context(in, true);
		try {
			synchronized (handler) {
				// Resetting both caches inside the lock keeps a half-read escape or a saved state
				// left by an earlier failed parse out of this one; -128 is the empty marker that
				// pushCurrentState and popupCurrentState test for.
				handler.cacheState = -128;
				handler.cacheUnicode = null;
				handler.handle(ctx);
			}
			return ctx.model;
		} catch (Exception e) {
			if (log) {
				CommonLogGW.error("################################## Parser Error ##################################");
				// One log line per recorded event: the character read, its byte class, the command
				// run and the handler state, each turned into a name by this handler's lookup
				// methods.
				ArrayList<ParserContext.EventNode> events = ctx.getEvents();
				for(ParserContext.EventNode event : events) {
					Handler eventHandler = event.handler;
					CommonLogGW.error(ResourceContext.getBundledMessage("event",
						String.valueOf(event.readChar),
				 		eventHandler.getByteName(event.currentByte),
				 		eventHandler.getCommandName(event.command),
				 		eventHandler.getStateName(event.currentState)
					));
				}
				CommonLogGW.error("################################################################################");
				CommonLogGW.error("error stack", e);
			}
			// Rethrown unchanged, so callers get JSONParseException for grammar errors and any
			// other exception, such as NumberFormatException from number conversion, as it was
			// thrown.
			throw e;
		} finally {
			ObjectFinalizer.close(ctx);
		}
	}
	
	/**
	 * Digits get class 1, the letters a b c d e f l n r s t u in either case get classes 2 to 13,
	 * and the whole alphabet is also passed with class 14 and its extra flag set. Punctuation,
	 * slash and backslash, brackets, blanks (29), line ends (30) and parentheses follow. In each
	 * transition the first byte of the action is the next handler state and the remaining bytes
	 * are commands run in order, numbered as in handleCommand.
	 */
	private JSONHandler() {
		super(0, (byte)0, (byte)1);
		addByteCode("1234567890", (byte)1);
		addByteCode("aA", (byte)2);
		addByteCode("bB", (byte)3);
		addByteCode("cC", (byte)4);
		addByteCode("dD", (byte)5);
		addByteCode("eE", (byte)6);
		addByteCode("fF", (byte)7);
		addByteCode("lL", (byte)8);
		addByteCode("nN", (byte)9);
		addByteCode("rR", (byte)10);
		addByteCode("sS", (byte)11);
		addByteCode("tT", (byte)12);
		addByteCode("uU", (byte)13);
		addByteCode("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", (byte)14, true);
		addByteCode('+', (byte)15);
		addByteCode('-', (byte)16);
		addByteCode('"', (byte)17);
		addByteCode(':', (byte)18);
		addByteCode(',', (byte)19);
		addByteCode('.', (byte)20);
		addByteCode('_', (byte)21);
		addByteCode('=', (byte)22);
		
		addByteCode('/', (byte)23);
		addByteCode('\\', (byte)24);
		
		addByteCode('{', (byte)25);
		addByteCode('}', (byte)26);
		addByteCode('[', (byte)27);
		addByteCode(']', (byte)28);
		addByteCode(' ', (byte)29);
		addByteCode('\t', (byte)29);
		addByteCode('\r', (byte)30);
		addByteCode('\n', (byte)30);
		addByteCode('(', (byte)31);
		addByteCode(')', (byte)32);
		
		// transitions per parser state
		addTypeCode((byte)-128, (byte)127, new byte[]{0});
		
		// State 1 is the start: '{' enters value state 4 and opens the root object, a letter
		// begins a callback name in state 6 after checking the buffer, and blanks and line ends
		// are skipped.
		addTypeCode((byte)1, new byte[]{25}, new byte[]{4, 9});
		addTypeCode((byte)1, ARRAY_OF_NAME_LITTERAL, new byte[]{6, 6, 1});
		addTypeCode((byte)1, new byte[]{29, 30}, new byte[]{1, 0});
		
		// State 6 collects the callback name; a blank or line end emits it and moves to state 5,
		// while '(' emits it and starts the body in state 4. Example: for cb({...}) the buffer
		// holds "cb" when '(' arrives.
		addTypeCode((byte)6, ARRAY_OF_NAME_LITTERAL, new byte[]{6, 1});
		addTypeCode((byte)6, new byte[]{30, 29}, new byte[]{5, 7});
		addTypeCode((byte)6, (byte)31, new byte[]{4, 7});
		
		// State 5 waits for '(' after the name, ignoring blanks and line ends.
		addTypeCode((byte)5, new byte[]{30, 29}, new byte[]{5, 0});
		addTypeCode((byte)5, (byte)31, new byte[]{4, 0});
		
		// State 4 dispatches on the first character of each token. A ')' ends a callback call: it
		// moves to state 2, checks that every container is closed, and then returns FINISH to stop
		// parsing.
		addTypeCode((byte)4, new byte[]{25}, new byte[]{4, 9});
		addTypeCode((byte)4, new byte[]{32}, new byte[]{2, 8, 22});
		addTypeCode((byte)4, new byte[]{26}, new byte[]{4, 10});
		addTypeCode((byte)4, new byte[]{27}, new byte[]{4, 15});
		addTypeCode((byte)4, new byte[]{28}, new byte[]{4, 16});
		// A literal such as true starts in state 9, a string after '"' in state 7, and a number
		// after '-' or a digit in state 8; each start command only warns if the buffer still holds
		// text.
		addTypeCode((byte)4, ARRAY_OF_PRIMITIVE_START_LITTERAL, new byte[]{9, 19, 1});
		addTypeCode((byte)4, new byte[]{17}, new byte[]{7, 11});
		addTypeCode((byte)4, new byte[]{16, 1}, new byte[]{8, 17, 1});
		// ',' and ':' go to the Context separator checks, which depend on what the current
		// container expects.
		addTypeCode((byte)4, new byte[]{19}, new byte[]{4, 13});
		addTypeCode((byte)4, new byte[]{18}, new byte[]{4, 14});
		addTypeCode((byte)4, new byte[]{29, 30}, new byte[]{4, 0});
		
		// State 9 ends a literal on a blank, line end, '}', ',' or ']'. raisePrimitive (20) runs
		// before the structural command so that the value is stored in the container before the
		// container is closed or the separator is handled.
		addTypeCode((byte)9, new byte[]{30, 29}, new byte[]{4, 20});
		addTypeCode((byte)9, new byte[]{26}, new byte[]{4, 20, 10});
		addTypeCode((byte)9, new byte[]{19}, new byte[]{4, 20, 13});
		addTypeCode((byte)9, new byte[]{28}, new byte[]{4, 20, 16});
		addTypeCode((byte)9, ARRAY_OF_PRIMITIVE_LITTERAL, new byte[]{9, 1});
		
		// Number characters are the signs, the digits, '.' and e/E (class 6), and they end like
		// literals, with raiseNumber (18). Example: for "-1.5," the buffer holds -1.5, then ','
		// stores Double -1.5 and afterwards handles the separator.
		addTypeCode((byte)8, new byte[]{15, 16, 1, 20, 6}, new byte[]{8, 1});
		addTypeCode((byte)8, new byte[]{29, 30}, new byte[]{4, 18});
		addTypeCode((byte)8, new byte[]{19}, new byte[]{4, 18, 13});
		addTypeCode((byte)8, new byte[]{26}, new byte[]{4, 18, 10});
		addTypeCode((byte)8, new byte[]{28}, new byte[]{4, 18, 16});
		
		// A closing quote emits the buffered string with command 12 and returns to state 4.
		addTypeCode((byte)7, new byte[]{17}, new byte[]{4, 12});
		addTypeCode((byte)7, ARRAY_OF_STRING_LITTERAL, new byte[]{7, 1});
		// A raw line end inside a string leads to state 0, the error state.
		addTypeCode((byte)7, new byte[]{30}, new byte[]{0});
		// A backslash switches to escape state 10 without being buffered.
		addTypeCode((byte)7, new byte[]{24}, new byte[]{10, 0});
		
		// A simple escape is translated by command 5. A 'u' moves the text buffered so far into
		// cacheUnicode (command 2), so that the buffer collects only the hex digits.
		addTypeCode((byte)10, ARRAY_OF_ESCAPE_LITTERAL, new byte[]{7, 5});
		addTypeCode((byte)10, new byte[]{13}, new byte[]{11, 2});
		
		// States 11 to 14 buffer four hex digits; after the fourth digit, command 4 decodes them
		// and parsing returns to string state 7.
		addTypeCode((byte)11, ARRAY_OF_UNICODE_LITTERAL, new byte[]{12, 3});
		addTypeCode((byte)12, ARRAY_OF_UNICODE_LITTERAL, new byte[]{13, 3});
		addTypeCode((byte)13, ARRAY_OF_UNICODE_LITTERAL, new byte[]{14, 3});
		addTypeCode((byte)14, ARRAY_OF_UNICODE_LITTERAL, new byte[]{7, 3, 4});
	}
	
	/**
	 * Only handler state 0 counts as an error, the target of the catch-all entry and of a line end
	 * inside a string.
	 */
	public boolean isErrorState(byte state) {
		if (state == 0x00) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Name lookups for command, state and byte-class codes, used when parse logs the recorded
	 * events.
	 */
	public String getCommandName(byte commandCode) {
		return COMMAND.getConstantName(commandCode);
	}
	
	public String getStateName(byte stateCode) {
		return STATE.getConstantName(stateCode);
	}
	
	public String getByteName(byte byteCode) {
		return BYTE.getConstantName(byteCode);
	}
	
	/**
	 * Handler state saved by pushCurrentState; -128 means nothing is saved.
	 */
	private byte cacheState = -128;
	private String cacheUnicode = null;
	
	static final int STATE_INIT_PLACEHOLDER_UNUSED = 0;
	
	/**
	 * Runs one command for the character just read. Every command returns null except 22, which
	 * returns FINISH. Grammar errors throw through raiseError, while a non-empty buffer at the
	 * start of a token only adds a warning.
	 */
	protected ParserContext.Command handleCommand(ParserContext context, char readChar, byte currentState, byte command) throws IOException  {
		Context ctx = (Context)context;
		switch(command) {
		case 0: return null;
		case 1:
			context.appendBuffer(readChar);
			return null;
		case 2:
			// The text before the escape is parked here. If the buffer was empty, the cache stays
			// null, and the check for a second escape does not trigger.
			if (cacheUnicode == null) {
				cacheUnicode = ctx.popupBuffer();
			} else {
				ctx.raiseError(ResourceContext.getBundledMessage("unicode.start.twice"));
			}
			return null;
		case 3:
			ctx.appendBuffer(readChar);
			return null;
		case 4:
			{
				String read = ctx.popupBuffer();
				char c = (char)Integer.parseInt(read, 16);
				// The prefix is put back before the decoded char so that the string keeps its
				// order.
				if (cacheUnicode != null) {
					ctx.appendBuffer(cacheUnicode);
					cacheUnicode = null;
				}
				ctx.appendBuffer(c);
			}
			return null;
		case 5:
			// Only the listed letters are valid escapes; any other letter that reaches here aborts
			// the parse.
			switch(readChar) {
			case '"': context.appendBuffer('"'); break;
			case '/': context.appendBuffer('/'); break;
			case '\\': context.appendBuffer('\\'); break;
			case 'b': context.appendBuffer('\b'); break;
			case 'f': context.appendBuffer('\f'); break;
			case 'n': context.appendBuffer('\n'); break;
			case 'r': context.appendBuffer('\r'); break;
			case 't': context.appendBuffer('\t'); break;
			default: ctx.raiseError(ResourceContext.getBundledMessage("invalid.escape.charactor", String.valueOf(readChar)));
			}
			return null;
		case 6:
			{
				// Takes whatever the buffer holds before a callback name starts; leftover text
				// only adds a warning, as in cases 11, 17 and 19.
				String read =ctx.popupBuffer();
				if (read != null) {
					ctx.raiseWarn(ResourceContext.getBundledMessage("start.callback.but.buffer.has.content", read));
				}
			}
			return null;
		case 7:
			ctx.raiseCallback(ctx.popupBuffer());
			return null;
		case 8:
			ctx.fireRaiseCallbackFinish();
			return null;
		case 9:
			ctx.fireObjectStart();
			return null;
		case 10:
			ctx.fireObjectEnd();
			return null;
		case 11:
			{
				String read = ctx.popupBuffer();
				if (read != null) {
					ctx.raiseWarn(ResourceContext.getBundledMessage("start.string.but.buffer.has.content", read));
				}
			}
			return null;
		case 12:
			ctx.raiseString(ctx.popupBuffer());
			return null;
		case 13:
			ctx.fireRaiseArraySeperator();
			return null;
		case 14:
			ctx.fireRaisePareSeperator();
			return null;
		case 15:
			ctx.fireArrayStart();
			return null;
		case 16:
			ctx.fireArrayEnd();
			return null;
		case 17:
			{
				String read = ctx.popupBuffer();
				if (read != null) {
					ctx.raiseWarn(ResourceContext.getBundledMessage("start.string.but.buffer.has.content", read));
				}
			}
			return null;
		case 18:
			ctx.raiseNumber(ctx.popupBuffer());
			return null;
		case 19:
			{
				String read = ctx.popupBuffer();
				if (read != null) {
					ctx.raiseWarn(ResourceContext.getBundledMessage("start.primitive.but.buffer.has.content", read));
				}
			}
			return null;
		case 20:
			ctx.raisePrimitive(ctx.popupBuffer());
			return null;
		case 21:
			// Saves the current handler state in the single cacheState slot; popupCurrentState
			// hands it back later.
			pushCurrentState(ctx, currentState);
			return null;
		case 22:
			return ParserContext.FINISH;
		default:
			ctx.raiseError(ResourceContext.getBundledMessage("unknown.command.type", COMMAND.getConstantName(command)));
			return null;
		}
	}
	
	/**
	 * Returns a command that restores the saved state and clears the slot, so each pop needs a
	 * push before it; an empty slot raises an error.
	 */
	final ParserContext.Command popupCurrentState(Context ctx) {
		if (cacheState == -128) {
			ctx.raiseError(ResourceContext.getBundledMessage("escape.current.cache.not.found", STATE.getConstantName(cacheState)));
		}
		byte cache = cacheState;
		cacheState = -128;
		return new ParserContext.UpdateStateCommand(cache);
	}
	
	/**
	 * Holds one saved state at a time; pushing while a state is held raises an error.
	 */
	final void pushCurrentState(Context ctx, byte state) {
		if (cacheState != -128) {
			ctx.raiseError(ResourceContext.getBundledMessage("already.current.cache", STATE.getConstantName(cacheState)));
		}
		cacheState = state;
	}
	
	/**
	 * Structural states of Context, separate from the handler's byte states: each one says what
	 * the innermost container expects next.
	 */
	public static final int STATE_INIT = 0x0000;
	public static final int STATE_REQ_OBJECT_KEY = 0x0001;
	public static final int STATE_REQ_OBJECT_PAIR_SEP = 0x0002;
	public static final int STATE_REQ_OBJECT_ENTRY_SEP = 0x0003;
	public static final int STATE_REQ_OBJECT_VALUE = 0x0004;
	public static final int STATE_REQ_ARRAY_VALUE = 0x0005;
	public static final int STATE_REQ_ARRAY_ENTRY_SEP = 0x0006;
	
	/**
	 * Maps the STATE_ constants of this class to names for Context error messages.
	 */
	private static final ClassConstantsMap HANDLE_STATE = new ClassConstantsMap(JSONHandler.class, "STATE_");
	
	/**
	 * Builds the result tree from handler events. stack holds the open maps and lists, innermost
	 * last and starting with root; level counts the open containers. Each fire or raise method
	 * checks state first.
	 */
	static class Context extends ParserContext {
		private LinkedList<Object> stack = new LinkedList<Object>();
		/**
		 * Root object, attached to the model at construction and filled in place, so the model
		 * holds the tree as it is built.
		 */
		private final Map<String, Object> root = new HashMap<String, Object>();

		private int state = STATE_INIT;
		
		/**
		 * Key read inside an object and waiting for its value; it is cleared once the value or
		 * nested container has been stored.
		 */
		String currentObjectKey = null;
		AtomicInteger level = new AtomicInteger();
		final JSONModel model;
		
		Context(Reader reader, boolean recordCommand) {
			super(reader, recordCommand);
			model = ProxyModelContext.getContext().createInstance(JSONModel.class);
			model.setAttribute(JSONModel.JSON_OBJECT, root);
		}
		
		public void raiseError(String message) {
			// Always throws, so no code after a raiseError call runs; the message includes
			// getLocationInfo.
			throw new JSONParseException(ResourceContext.getBundledMessage("parse.error", getLocationInfo(), message));
		}
		
		final ArrayList<String> warning = new ArrayList<String>();
		
		public void raiseWarn(String message) {
			// Warnings are only collected here and do not stop parsing.
			warning.add(message);
		}
		
		public void clearWarn() {
			warning.clear();
		}
		
		public final ArrayList<String> getWarning() {
			return warning;
		}

		/**
		 * Runs at the ')' that ends a callback body: all containers must be closed, while a
		 * missing callback name only warns.
		 */
		public void fireRaiseCallbackFinish() {
			if (level.get() > 0) {
				raiseError(ResourceContext.getBundledMessage("callback.finish.but.level.is.positive"));
			}
			if (model.getAttribute(JSONModel.CALLBACK_NAME, null) == null) {
				raiseWarn(ResourceContext.getBundledMessage("callback.finish.but.callback.name.is.null"));
			}
		}
		
		public void raiseCallback(String callbackName) {
			// A callback name is accepted only before the first '{', while state is still
			// STATE_INIT.
			switch(state) {
			case STATE_INIT://ok
				break;
			default:
				raiseError(ResourceContext.getBundledMessage("invalid.raise.callback.state", HANDLE_STATE.getConstantName(state)));
				break;
			}
			model.setAttribute(JSONModel.CALLBACK_NAME, callbackName);
		}
		
		/**
		 * At STATE_INIT the new map is the root map itself, so the top level must be an object.
		 * Inside an object the new map is stored under the pending key, and inside an array it is
		 * appended. Afterwards level rises and a key is expected.
		 */
		public final void fireObjectStart() {
			switch(state) {
			case STATE_INIT:
				stack.addLast(this.root);
				break;
			case STATE_REQ_OBJECT_VALUE:
				{
					if (stack.getLast() instanceof Map<?, ?>) {
						//ok
					} else {
						raiseError(ResourceContext.getBundledMessage("current.map.require"));
						return;
					}
					if (currentObjectKey == null) {
						raiseError(ResourceContext.getBundledMessage("current.map.key.is.missing"));
						return;
					}
					@SuppressWarnings({ "unchecked" })
					Map<String, Object> root = (Map<String, Object>)stack.getLast();
					Map<String, Object> map = new HashMap<String, Object>();
					stack.addLast(map);
					root.put(currentObjectKey, map);
					currentObjectKey = null;
				}
				break;
			case STATE_REQ_ARRAY_VALUE:
				{
					if (stack.getLast() instanceof List) {
						//ok
					} else {
						raiseError(ResourceContext.getBundledMessage("current.list.require"));
						return;
					}
					@SuppressWarnings({ "unchecked" })
					List<Object> root = (List<Object>)stack.getLast();
					Map<String, Object> map = new HashMap<String, Object>();
					stack.addLast(map);
					root.add(map);
				}
				break;
			default:
				raiseError(ResourceContext.getBundledMessage("invalid.object.start.state", HANDLE_STATE.getConstantName(state)));
				break;
			}
			level.incrementAndGet();
			state = STATE_REQ_OBJECT_KEY;
		}
		
		/**
		 * Accepted right after '{' or a comma, or after a value. The new state follows the type of
		 * the parent; when the root closes, the stack is empty and state is left unchanged.
		 */
		public void fireObjectEnd() {
			switch(state) {
			case STATE_REQ_OBJECT_KEY:
			case STATE_REQ_OBJECT_ENTRY_SEP:
				{
					if (stack.size() < 1) {
						raiseError(ResourceContext.getBundledMessage("object.end.stack.size.is.zero"));
						return;
					}
					Object obj = stack.removeLast();
					if (obj instanceof Map) {
						//OK
					} else {
						raiseError(ResourceContext.getBundledMessage("object.end.invalid.type", obj.getClass().getName()));
						return;
					}
					if (stack.size() > 0) {
						Object parent = stack.getLast();
						if (parent instanceof Map) {
							state = STATE_REQ_OBJECT_ENTRY_SEP;
						} else if (parent instanceof List){
							state = STATE_REQ_ARRAY_ENTRY_SEP;
						} else {
							raiseError(ResourceContext.getBundledMessage("invalid.parent.type", parent.getClass().getName()));
						}
					}
					level.decrementAndGet();
				}
				break;
			default:
				raiseError(ResourceContext.getBundledMessage("invalid.object.end.state", HANDLE_STATE.getConstantName(state)));
				break;
			}
		}
		
		/**
		 * Entering from REQ_OBJECT_KEY or REQ_ARRAY_VALUE is accepted too, so a comma right after
		 * '{', '[' or another comma raises no error.
		 */
		public void fireRaiseArraySeperator() {
			switch(state) {
			case STATE_REQ_OBJECT_KEY:
			case STATE_REQ_OBJECT_ENTRY_SEP:
				state = STATE_REQ_OBJECT_KEY;
				break;
			case STATE_REQ_ARRAY_VALUE:
			case STATE_REQ_ARRAY_ENTRY_SEP:
				state = STATE_REQ_ARRAY_VALUE;
				break;
			default:
				raiseError(ResourceContext.getBundledMessage("invalid.raise.array.seperator.state", HANDLE_STATE.getConstantName(state)));
				break;
			}
		}
		
		public void fireRaisePareSeperator() {
			switch(state) {
			// A colon is valid only right after an object key.
			case STATE_REQ_OBJECT_PAIR_SEP:
				state = STATE_REQ_OBJECT_VALUE;
				break;
			default:
				raiseError(ResourceContext.getBundledMessage("invalid.raise.pare.seperator.state", HANDLE_STATE.getConstantName(state)));
				break;
			}
		}
		
		/**
		 * Works like fireObjectStart but has no STATE_INIT case, so a list can never be the top
		 * level.
		 */
		public void fireArrayStart() {
			switch(state) {
			case STATE_REQ_OBJECT_VALUE:
				{
					if (stack.getLast() instanceof Map<?, ?>) {
						//ok
					} else {
						raiseError(ResourceContext.getBundledMessage("current.map.require"));
						return;
					}
					if (currentObjectKey == null) {
						raiseError(ResourceContext.getBundledMessage("current.map.key.is.missing"));
						return;
					}
					@SuppressWarnings({ "unchecked" })
					Map<String, Object> root = (Map<String, Object>)stack.getLast();
					List<Object> list = new ArrayList<Object>();
					stack.addLast(list);
					root.put(currentObjectKey, list);
					currentObjectKey = null;
				}
				break;
			case STATE_REQ_ARRAY_VALUE:
				{
					if (stack.getLast() instanceof List) {
						//ok
					} else {
						raiseError(ResourceContext.getBundledMessage("current.list.require"));
						return;
					}
					@SuppressWarnings({ "unchecked" })
					List<Object> root = (List<Object>)stack.getLast();
					List<Object> list = new ArrayList<Object>();
					stack.addLast(list);
					root.add(list);
				}
				break;
			default:
				raiseError(ResourceContext.getBundledMessage("invalid.object.start.state", HANDLE_STATE.getConstantName(state)));
				break;
			}
			level.incrementAndGet();
			state = STATE_REQ_ARRAY_VALUE;
		}
		
		/**
		 * Mirrors fireObjectEnd for lists, again choosing the next state from the type of the
		 * parent.
		 */
		public void fireArrayEnd() {
			switch(state) {
			case STATE_REQ_ARRAY_VALUE:
			case STATE_REQ_ARRAY_ENTRY_SEP:
				{
					if (stack.size() < 1) {
						raiseError(ResourceContext.getBundledMessage("array.end.stack.size.is.zero"));
						return;
					}
					Object obj = stack.removeLast();
					if (obj instanceof List) {
						//OK
					} else {
						raiseError(ResourceContext.getBundledMessage("array.end.invalid.type", obj.getClass().getName()));
						return;
					}
					if (stack.size() > 0) {
						Object parent = stack.getLast();
						if (parent instanceof Map) {
							state = STATE_REQ_OBJECT_ENTRY_SEP;
						} else if (parent instanceof List){
							state = STATE_REQ_ARRAY_ENTRY_SEP;
						} else {
							raiseError(ResourceContext.getBundledMessage("invalid.parent.type", parent.getClass().getName()));
						}
					}
					level.decrementAndGet();
				}
				break;
			default:
				raiseError(ResourceContext.getBundledMessage("invalid.array.end.state", HANDLE_STATE.getConstantName(state)));
				break;
			}
		}
		
		/**
		 * Stores a scalar according to state: as the pending key, taken from toString so that
		 * {1:2} gives key "1" and Constant.NULL is refused; as the value for the pending key; or
		 * appended to the current list. Constant.NULL becomes Java null in the tree.
		 */
		private final void raiseSimple(Object value) {
			switch(state) {
			case STATE_REQ_OBJECT_KEY:
				if (currentObjectKey != null) {
					raiseError(ResourceContext.getBundledMessage("current.object.key.is.not.null"));
				}
				if (value == Constant.NULL) {
					raiseError(ResourceContext.getBundledMessage("object.key.cannot.be.null"));
				}
				currentObjectKey = value.toString();
				state = STATE_REQ_OBJECT_PAIR_SEP;
				break;
			case STATE_REQ_OBJECT_VALUE:
				{
					if (stack.getLast() instanceof Map<?, ?>) {
						//ok
					} else {
						raiseError(ResourceContext.getBundledMessage("current.map.require"));
						return;
					}
					if (currentObjectKey == null) {
						raiseError(ResourceContext.getBundledMessage("current.map.key.is.missing"));
						return;
					}
					@SuppressWarnings({ "unchecked" })
					Map<String, Object> root = (Map<String, Object>)stack.getLast();
					root.put(currentObjectKey, value == Constant.NULL ? null : value);
					currentObjectKey = null;
				}
				state = STATE_REQ_OBJECT_ENTRY_SEP;
				break;
			case STATE_REQ_ARRAY_VALUE:
				{
					if (stack.getLast() instanceof List) {
						//ok
					} else {
						raiseError(ResourceContext.getBundledMessage("current.list.require"));
						return;
					}
					@SuppressWarnings({ "unchecked" })
					List<Object> root = (List<Object>)stack.getLast();
					root.add(value == Constant.NULL ? null : value);
				}
				state = STATE_REQ_ARRAY_ENTRY_SEP;
				break;
			default:
				raiseError(ResourceContext.getBundledMessage("invalid.raise.string.state", HANDLE_STATE.getConstantName(state)));
				break;
			}
		}
		
		public final void raiseString(String text) {
			raiseSimple(text);
		}
		
		public final void raiseNumber(String text) {
			Object obj;
			// An 'E' or 'e' after the first character, or a '.' anywhere, gives a Double;
			// otherwise the text becomes a Long. Examples: "1e3" gives 1000.0 and "-42" gives -42.
			// Long.valueOf throws NumberFormatException for integers beyond the long range.
			if (text.indexOf('E') > 0 || text.indexOf('e') > 0 || text.indexOf('.') >= 0) {
				obj = Double.valueOf(text);
			} else {
				obj = Long.valueOf(text);
			}
			raiseSimple(obj);
		}
		
		public final void raisePrimitive(String text) {
			Object obj;
			// The comparison ignores case, so "TRUE" or "Null" are accepted; null is passed as the
			// Constant.NULL marker so that raiseSimple can refuse it as a key.
			if ("true".equalsIgnoreCase(text)) {
				obj = Boolean.TRUE;
				raiseSimple(obj);
			} else if ("false".equalsIgnoreCase(text)) {
				obj = Boolean.FALSE;
				raiseSimple(obj);
			} else if ("null".equalsIgnoreCase(text)) {
				raiseSimple(Constant.NULL);
			} else {
				raiseError(ResourceContext.getBundledMessage("invalid.raise.primitive", text));
			}
		}
		
		public final JSONModel getResult() {
			// Also publishes this context as JSON_LISTENER, so its warnings can be reached through
			// the model.
			model.setAttribute(JSONModel.JSON_LISTENER, this);
			return model;
		}
	}
}
