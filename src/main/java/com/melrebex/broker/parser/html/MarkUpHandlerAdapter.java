/*
 * Defines a table-driven markup tokenizer: the constructor maps significant characters to byte
 * codes and fills a state transition table, and handleCommand carries out the numbered commands.
 * Commands buffer characters through occur, take the buffered text to report tag names,
 * attributes, text and comments to a MarkupContext, and set the context's skip flag to stop or
 * resume buffering. Policy bits gate which callbacks fire, and MarkupContext carries the pending
 * tag name, attribute name and close-tag flag from one command to the next.
 */
package com.melrebex.broker.parser.html;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.parser.Handler;
import com.melrebex.broker.parser.ParserContext;
import com.melrebex.broker.parser.ParserUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

@Deprecated
public abstract class MarkUpHandlerAdapter extends Handler implements MarkupConstant {
	/**
	 * Lowercased tag names whose body is handed over as raw content up to the matching close tag
	 * instead of being tokenized; script and style are preset.
	 */
	final ArrayList<String> blockTags = new ArrayList<String>();
	
	protected MarkUpHandlerAdapter(int policy) {
    	super(policy, (byte) 0, (byte) 19);
    	blockTags.add("script");
    	blockTags.add("style");
    	
    	// byte codes of the characters the markup grammar cares about
    	addByteCode(' ', (byte) 6);
    	addByteCode('\r', (byte) 6);
    	addByteCode('\n', (byte) 6);
    	addByteCode('\t', (byte) 6);
    	addByteCode('!', (byte) 5);
    	addByteCode('\"', (byte) 4);
    	addByteCode('\'', (byte) 3);
    	addByteCode('/', (byte) 7);
    	addByteCode('<', (byte) 1);
    	addByteCode('=', (byte) 8);
    	addByteCode('>', (byte) 2);
    	addByteCode('-', (byte) 9);
    	
    	// transition table: state, byte code(s), commands / next state
    	addTypeCode((byte) -128, (byte) 127, new byte[1]);
    	
    	addTypeCode((byte) 1, new byte[] {0, 9}, new byte[] {9, 12, 1});
    	addTypeCode((byte) 1, (byte) 5, new byte[] {2, 14});
    	addTypeCode((byte) 1, (byte) 7, new byte[] {21, 8});
    	addTypeCode((byte) 1, new byte[] {1, 2, 3, 4, 6, 8}, new byte[1]);
    	
    	addTypeCode((byte) 9, new byte[] {0, 9}, new byte[] {9, 1});
    	addTypeCode((byte) 9, (byte) 2, new byte[] {18, 11, 10});
    	addTypeCode((byte) 9, (byte) 6, new byte[] {10, 11});
    	addTypeCode((byte) 9, (byte) 7, new byte[] {26, 11});
    	addTypeCode((byte) 9, new byte[] {1, 3, 4, 5, 8}, new byte[1]);
    	
    	addTypeCode((byte) 10, new byte[] {0, 9}, new byte[] {11, 3, 1});
    	addTypeCode((byte) 10, (byte) 2, new byte[] {18, 10});
    	addTypeCode((byte) 10, (byte) 6, new byte[] {10});
    	addTypeCode((byte) 10, (byte) 7, new byte[] {26});
    	addTypeCode((byte) 10, new byte[] {1, 3, 4, 5, 8}, new byte[1]);
    	
    	addTypeCode((byte) 11, new byte[] {0, 9}, new byte[] {11, 1});
    	addTypeCode((byte) 11, (byte) 2, new byte[] {18, 2, 10});
    	addTypeCode((byte) 11, (byte) 6, new byte[] {12, 2});
    	addTypeCode((byte) 11, (byte) 7, new byte[] {26, 2});
    	addTypeCode((byte) 11, (byte) 8, new byte[] {13, 2});
    	addTypeCode((byte) 11, new byte[] {1, 5, 4, 3}, new byte[1]);
    	
    	addTypeCode((byte) 12, new byte[] {0, 9}, new byte[] {11, 3, 1});
    	addTypeCode((byte) 12, (byte) 2, new byte[] {18, 10});
    	addTypeCode((byte) 12, (byte) 6, new byte[] {12});
    	addTypeCode((byte) 12, (byte) 7, new byte[] {26});
    	addTypeCode((byte) 12, (byte) 8, new byte[] {13});
    	addTypeCode((byte) 12, new byte[] {1, 5, 4, 3}, new byte[1]);
    	
    	addTypeCode((byte) 13, new byte[] {0, 9}, new byte[] {14, 5, 1});
    	addTypeCode((byte) 13, (byte) 2, new byte[] {18, 13, 10});
    	addTypeCode((byte) 13, (byte) 3, new byte[] {15, 5});
    	addTypeCode((byte) 13, (byte) 4, new byte[] {16, 5});
    	addTypeCode((byte) 13, (byte) 6, new byte[] {13});
    	addTypeCode((byte) 13, (byte) 7, new byte[] {14, 5, 1});
    	addTypeCode((byte) 13, new byte[] {1, 8, 5}, new byte[1]);
    	
    	addTypeCode((byte) 14, new byte[] {0, 3, 4, 5, 7, 8, 9}, new byte[] {14, 1});
    	addTypeCode((byte) 14, (byte) 2, new byte[] {18, 4, 10});
    	addTypeCode((byte) 14, (byte) 6, new byte[] {17, 4});
    	addTypeCode((byte) 14, (byte) 1, new byte[1]);
    	
    	addTypeCode((byte) 15, new byte[] {0, 1, 2, 4, 5, 6, 7, 8, 9}, new byte[] {15, 1});
    	addTypeCode((byte) 15, (byte) 3, new byte[] {17, 4});
    	
    	addTypeCode((byte) 16, new byte[] {0, 1, 2, 3, 5, 6, 7, 8, 9}, new byte[] {16, 1});
    	addTypeCode((byte) 16, (byte) 4, new byte[] {17, 4});
    	
    	addTypeCode((byte) 17, new byte[] {0, 9}, new byte[] {11, 3, 1});
    	addTypeCode((byte) 17, (byte) 2, new byte[] {18, 10});
    	addTypeCode((byte) 17, (byte) 6, new byte[] {17});
    	addTypeCode((byte) 17, (byte) 7, new byte[] {26});
    	addTypeCode((byte) 17, new byte[] {1, 8, 5, 4, 3}, new byte[1]);
    	
    	addTypeCode((byte) 18, new byte[] {0, 2, 3, 4, 5, 6, 7, 8, 9}, new byte[] {19, 1});
    	addTypeCode((byte) 18, (byte) 1, new byte[] {1, 9});
    	
    	addTypeCode((byte) 19, (byte) 1, new byte[] {1, 9});
    	addTypeCode((byte) 19, new byte[] {0, 2, 3, 4, 19, 5, 6, 7, 8, 9}, new byte[] {19, 1});
    	
    	addTypeCode((byte) 20, new byte[] {0, 1, 3, 4, 5, 6, 7, 8, 9}, new byte[] {20, 1});
    	addTypeCode((byte) 20, (byte) 2, new byte[] {25, 6, 10});
    	
    	addTypeCode((byte) 21, new byte[] {0, 9}, new byte[] {22, 12, 1});
    	addTypeCode((byte) 21, (byte) 6, new byte[] {21});
    	addTypeCode((byte) 21, new byte[] {1, 8, 7, 5, 4, 3, 2}, new byte[1]);
    	
    	addTypeCode((byte) 22, new byte[] {0, 9}, new byte[] {22, 1});
    	addTypeCode((byte) 22, (byte) 2, new byte[] {24, 11, 10});
    	addTypeCode((byte) 22, (byte) 6, new byte[] {23, 11});
    	addTypeCode((byte) 22, new byte[] {1, 8, 7, 5, 4, 3}, new byte[1]);
    	
    	addTypeCode((byte) 23, new byte[] {0, 1, 3, 4, 5, 7, 8, 9}, new byte[1]);
    	addTypeCode((byte) 23, (byte) 2, new byte[] {24, 10});
    	addTypeCode((byte) 23, (byte) 6, new byte[] {23});
    	
    	addTypeCode((byte) 24, new byte[] {0, 2, 3, 4, 5, 6, 7, 8, 9}, new byte[] {19, 1});
    	addTypeCode((byte) 24, (byte) 1, new byte[] {1, 9});
    	
    	addTypeCode((byte) 25, new byte[] {0, 2, 3, 4, 5, 6, 7, 8, 9}, new byte[] {19, 1});
    	addTypeCode((byte) 25, (byte) 1, new byte[] {1, 9});
    	
    	addTypeCode((byte) 26, new byte[] {0, 1, 3, 4, 5, 7, 8, 9}, new byte[1]);
    	addTypeCode((byte) 26, (byte) 6, new byte[] {26});
    	addTypeCode((byte) 26, (byte) 2, new byte[] {18, 10});
    	
    	addTypeCode((byte) 2, (byte) 9, new byte[] {5, 1});
    	addTypeCode((byte) 2, (byte) 2, new byte[] {18, 15});
    	addTypeCode((byte) 2, new byte[] {0, 4, 5, 8, 3, 7, 6, 1}, new byte[] {4, 16, 1});
    	
    	addTypeCode((byte) 5, (byte) 9, new byte[] {6, 7, 1});
    	addTypeCode((byte) 5, (byte) 2, new byte[] {18, 15, 10});
    	addTypeCode((byte) 5, new byte[] {0, 4, 5, 8, 3, 7, 6, 1}, new byte[] {4, 16, 1});
    	
    	addTypeCode((byte) 6, (byte) 9, new byte[] {7, 1});
    	addTypeCode((byte) 6, new byte[] {0, 4, 5, 8, 3, 7, 6, 2, 1}, new byte[] {6, 1});
    	
    	addTypeCode((byte) 7, (byte) 9, new byte[] {8, 1});
    	addTypeCode((byte) 7, new byte[] {0, 4, 5, 8, 3, 7, 6, 2, 1}, new byte[] {6, 1});
    	
    	addTypeCode((byte) 8, (byte) 9, new byte[] {8, 1});
    	addTypeCode((byte) 8, (byte) 2, new byte[] {18, 6, 10});
    	addTypeCode((byte) 8, new byte[] {0, 4, 5, 8, 3, 7, 6, 1}, new byte[] {6, 1});
    	
    	addTypeCode((byte) 4, (byte) 2, new byte[] {18, 15, 16});
    	addTypeCode((byte) 4, new byte[] {0, 4, 5, 8, 9, 3, 7, 6, 1}, new byte[] {18, 15, 16});
    }
    
    /**
     * Names are stored lowercase and handleCommand lowercases the tag name before the lookup, so
     * matching ignores case; a name already present is not added twice.
     */
    protected final void addBlockTags(String tag) {
    	String elm = tag.toLowerCase();
    	if (blockTags.contains(elm))
    		return;
    	
    	blockTags.add(elm);
    }
    
	@Override
	protected ParserContext.Command handleCommand(ParserContext context, char readChar, byte currentState, byte command) throws IOException {
		// The cast requires the context to be a MarkupContext. Only command 10 can return a
		// non-null command. Policy bit 1 gates attributes, bit 2 plain text, bit 4 comments and
		// bit 8 block-tag bodies.
		MarkupContext ctx = (MarkupContext) context;
		
		switch (command) {
		case 0:
			return null;
		case 1:
			occur(context, readChar);
			return null;
		case 2:
		{
			// Command 2 takes the buffered text as the pending attribute name and stops buffering
			// until a later command clears skip.
			String value = context.popupBuffer();
			
			if ((this.policy & 1) != 0) {
				ctx.currentAttrName = value;
			}
			
			ctx.skip = true;
			return null;
		}
		case 3:
		{
			// Command 3 drops the buffered text, reports any pending attribute name with a null
			// value, and resumes buffering.
			context.popupBuffer();
			
			if (((this.policy & 1) != 0) && (ctx.currentAttrName != null)) {
				ctx.raiseAttribute(ctx.currentAttrName, null);
			}
			
			ctx.currentAttrName = null;
			ctx.skip = false;
			return null;
		}
		case 4:
		{
			// Command 4 reports the buffered text as the value of the pending attribute, then
			// clears the name so the value-less checks in commands 3, 10 and 13 do not report it
			// again.
			String value = context.popupBuffer();
			
			if ((this.policy & 1) != 0) {
				ctx.raiseAttribute(ctx.currentAttrName, value);
			}
			
			ctx.currentAttrName = null;
			
			ctx.skip = true;
			return null;
		}
		case 5:
		{
			// Command 5 discards the buffer; buffering resumes only when attributes are being
			// reported.
			context.popupBuffer();
			
			if ((this.policy & 1) != 0) {
				ctx.skip = false;
			}
			
			return null;
		}
		case 6:
		{
			String value = context.popupBuffer();
			
			if ((this.policy & 4) != 0) {
				ctx.raiseComment(value);
			}
			
			ctx.skip = true;
			return null;
		}
		case 7:
		{
			// Command 7 discards the buffer and turns buffering on only when comments are wanted,
			// so with bit 4 clear the comment text is never collected.
			context.popupBuffer();
			ctx.skip = (this.policy & 4) == 0;
			return null;
		}
		case 8:
			// Consumed when command 11 reports the next tag name, which is then raised as a close
			// tag.
			ctx.isCloseTag = true;
			return null;
		case 9:
		{
			// Command 9 reports the buffered text as plain text and resets the close-tag flag and
			// tag name, so the next tag starts clean.
			String value = context.popupBuffer();
			
			ctx.isCloseTag = false;
			ctx.currentTagName = null;
			
			if ((this.policy & 2) != 0) {
				ctx.raisePlaneText(value);
			}
			
			ctx.skip = false;
			return null;
		}
		case 10:
		{
			// Command 10 ends a tag: buffering resumes only if text is wanted, a still-pending
			// attribute is reported with a blank value, and raiseTagEnd runs in finally, so the
			// tag end is reported even if that attribute call throws.
			ctx.skip = (this.policy & 2) == 0;
			try {
				if (((this.policy & 1) != 0) && (ctx.currentAttrName != null)) {
					ctx.raiseAttribute(ctx.currentAttrName, Constant.BLANK_STRING);
				}
			} finally {
				ctx.raiseTagEnd(ctx.currentTagName);
			}
			
			// An opening tag in any letter case matches, for example SCRIPT lowercases to script;
			// a close tag never starts a block skip.
			boolean isBlockTag = (ctx.currentTagName != null) && blockTags.contains(ctx.currentTagName.toLowerCase()) && !ctx.isCloseTag;
			if (isBlockTag) {
				// skip everything up to the matching close tag
				return new ParserContext.BlockSkipCommand(ParserUtil.getCloseTagExpression(ctx.currentTagName), '>') {
					@Override
					protected void handleContent(String body) {
						if ((MarkUpHandlerAdapter.this.policy & 8) != 0) {
							ctx.raiseBlockTagBody(body);
						}
						ctx.isCloseTag = true;
						ctx.raiseTag(ctx.currentTagName, true);
						ctx.raiseTagEnd(ctx.currentTagName);
					}
				};
			}
			
			return null;
		}
		case 11:
		{
			// Command 11 takes the buffered tag name, raises it as an open or close tag according
			// to isCloseTag, and stops buffering; the name stays in currentTagName for command
			// 10's block-tag check.
			String value = context.popupBuffer();
			ctx.skip = true;
			ctx.currentTagName = value;
			ctx.raiseTag(ctx.currentTagName, ctx.isCloseTag);
			return null;
		}
		case 12:
		{
			// Command 12 discards the buffer, forgets the tag name and resumes buffering.
			context.popupBuffer();
			ctx.currentTagName = null;
			ctx.skip = false;
			return null;
		}
		case 13:
			// Command 13 reports a pending attribute name with a blank value but leaves the name
			// pending.
			if (((this.policy & 1) != 0) && (ctx.currentAttrName != null)) {
				ctx.raiseAttribute(ctx.currentAttrName, Constant.BLANK_STRING);
			}
			break;
		case 14:
		case 15:
		case 16:
			break;
		default:
			// Any command number outside 0 to 16 fails with that command's name.
			throw new IllegalStateException(MarkupUtil.getCaseName(command));
		}
		return null;
	}
	
	@Override
	public String getCommandName(byte command) {
		return MarkupUtil.getCaseName(command);
	}
	@Override
	public String getStateName(byte command) {
		return MarkupUtil.getStateName(command);
	}
	@Override
	public String getByteName(byte byteCode) {
		return MarkupUtil.getByteName(byteCode);
	}

	@Override
	public boolean isErrorState(byte state) {
		if (state == 0)
			return true;
		
		return false;
	}
	
	public final void occur(ParserContext context, char elm) throws IOException {
		if (context.skip)
			return;
		
		context.appendBuffer(elm);
	}
	
	public final void occur(ParserContext context, char[] elm) throws IOException {
		// A null array is ignored; otherwise the whole array is buffered under the same skip rule.
		if (elm == null)
			return;
		
		this.occur(context, elm, 0, elm.length);
	}
	
	public final void occur(ParserContext context, char[] elm, int offset, int length) throws IOException {
		if (context.skip)
			return;
		
		context.appendBuffer(elm, offset, length);
	}
	
	public final void occur(ParserContext context, String elm) {
		if (context.skip)
			return;
		
		context.appendBuffer(elm);
	}
	
	static abstract class MarkupContext extends ParserContext {
		/**
		 * Attribute name waiting for its value; null when none is pending, which the value-less
		 * attribute commands test before reporting.
		 */
		String currentAttrName;
		String currentTagName = null;
		/**
		 * Set by command 8 and by a block tag's end handling, cleared by command 9, and read when
		 * command 11 raises a tag name and when command 10 checks for a block tag.
		 */
		boolean isCloseTag;
		
		public MarkupContext(Reader reader, boolean recordCommand) {
			super(reader, recordCommand);
		}
		
		protected abstract void raisePlaneText(String text);
		
        public final void tagNameEnd() {
		}
        
        /**
         * close is true for end tags; for a block tag the end tag is raised from the block-skip
         * command.
         */
        protected abstract void raiseTag(String name, boolean close);
		
        protected abstract void raiseTagEnd(String name);
		
        protected abstract void raiseBlockTagBody(String body);
        
		/**
		 * value is null from command 3 and blank when command 10 or 13 finds an attribute without
		 * a value.
		 */
		protected abstract void raiseAttribute(String key, String value);
		
		protected abstract void raiseBlankAttribute(String key);
		
		protected abstract void raiseComment(String comment);
	}
}
