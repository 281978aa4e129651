package com.melrebex.broker.template;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.ISelector;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public final class CommonTemplateUtil {

  /**
   * Example: src "Hi ${n}!" with start "${", end "}" and a map {n=Bo} returns "Hi Bo!". An
   * IOException returns src unchanged.
   */
  public static final String getConvertString(String src, Object map, String start, String end, boolean empty) {
    StringBuffer buffer = null;
    try {
      buffer = ResourceContext.getAppendable();
      ThreadAttribute.setAttribute(BUFFER_LISTENER_KEY, buffer);
      transferString(BUFFER_LISTENER, src, map, start, end, empty);
      return buffer.toString();
    } catch(IOException e) {
      return src; 
    } finally {
      // The attribute is removed before the buffer goes back to the pool, so the shared listener
      // can never append to a recycled buffer.
      ThreadAttribute.removeAttribute(BUFFER_LISTENER_KEY);
      ResourceContext.recycleAppendable(buffer);
    }
  }

  /**
   * Writes into one caller-owned buffer; startProcess empties it, so it holds only the latest
   * transfer.
   */
  static final class StringBufferTemplateProcessListener implements TemplateProcessListener {
    final StringBuffer buffer;
    public StringBufferTemplateProcessListener(StringBuffer buffer) {
      this.buffer = buffer;
    }
    
    public void startProcess() {
      buffer.setLength(0);
    }

    public void occurAppendElm(String elm) {
      buffer.append(elm);
    }
  
    public void finishProcess() {}
  }

  public static final TemplateProcessListener createStringBufferTemplateProcessListener(StringBuffer buffer) {
    return new StringBufferTemplateProcessListener(buffer);
  }

  public static final void transferString(StringBuffer buffer, String src, Object map, String start, String end, boolean empty) throws IOException {
    transferString(new StringBufferTemplateProcessListener(buffer), src, map, start, end, empty); 
  }

  public static final void transferString(TemplateProcessListener buffer, String src, Object map, String start, String end, boolean empty) throws IOException {
    buffer.startProcess();

    // With a null source the listener still gets start and finish but nothing in between, so a
    // StringBuffer listener ends up empty.
    if(src == null) {
      buffer.finishProcess();
      return;
    }

    int idx1 = 0;
    int idx2 = 0;
    int idx3 = 0;
    String key = null;
    Object  value = null;
    // Each round finds the next start marker at or after idx3 and the next end marker after it,
    // and the text between them is the key. An unmatched start ends the loop, and the rest is
    // copied verbatim. Example with "a{x}b{y}", braces as markers, map {x=1} and empty false:
    // round one appends "a" and "1" (idx3=4), round two appends "b" for the missing y (idx3=8),
    // giving "a1b".
    while((idx1 = src.indexOf(start, idx3)) >= 0 &&
          (idx2 = src.indexOf(end, idx1+start.length())) >= 0) {

      key = src.substring(idx1+start.length(), idx2);
      value = extract(map, key);

      buffer.occurAppendElm(src.substring(idx3, idx1));
      if(value == null) {
        // With empty true a missing value keeps the placeholder as written, so the example above
        // yields "a1b{y}" instead.
        if(empty == true) {
          buffer.occurAppendElm(start);
          buffer.occurAppendElm(key);
          buffer.occurAppendElm(end);
        }
      } else {
        buffer.occurAppendElm(value.toString());
      }

      idx3 = idx2+end.length();
    }
    buffer.occurAppendElm(src.substring(idx3));

    buffer.finishProcess();
  }

  /**
   * Any other target type, including null, yields null, so every placeholder then counts as
   * missing.
   */
  private static final Object extract(Object target, String index) {
    if(target instanceof Properties) {
      return ((Properties)target).getProperty(index);
    } else if (target instanceof Map) {
      return ((Map)target).get(index);
    } else if (target instanceof ISelector) {
      return ((ISelector)target).getObject(index);
    } else {
      return null;
    }
  }

  private static final String BUFFER_LISTENER_KEY = CommonTemplateUtil.class.getName().concat("-stringbuffer");
  static {
    // Registers the key with ThreadAttribute at class load, before any getConvertString call can
    // use it.
    ThreadAttribute.regist(BUFFER_LISTENER_KEY, "thread.attribute.index.template.util.buffer.listener.key");
  }

  /**
   * Stateless and shared by all threads: each append fetches the current thread's buffer, and
   * without one it reports the problem and drops the piece.
   */
  private static final TemplateProcessListener BUFFER_LISTENER = new TemplateProcessListener() {
    public void startProcess() {}
    public void occurAppendElm(String elm) {
      final StringBuffer buffer = ThreadAttribute.getTypedAttribute(BUFFER_LISTENER_KEY, StringBuffer.class);
      if(buffer == null) {
        ExceptionGW.filterMessage(-1, "current.thread.did.not.have.buffer.attribute");
        return;
      }
      buffer.append(elm);
    }
    public void finishProcess() {}
  };

  public static final String striptComment(String body, boolean serialize) {
    if(body == null) {
      return Constant.BLANK_STRING;
    }

    final int length = body.length();

    StringBuffer buffer = null;
    try {
      buffer = ResourceContext.getAppendable();

      char elm ;
      boolean append ;
      boolean commentLine = false;
      boolean commentBlock = false;
      for(int i = 0; i < length; i++) {
        elm = body.charAt(i);
        append = true;
        switch(elm) {
          case '-':{
            // The flag is set before the append check, so the first '-' itself is already dropped.
            if(i+1 < length && body.charAt(i+1) == '-') {
              commentLine = true;
            }
            break;
          }
          case '/':{
            if(i+1 < length && body.charAt(i+1) == '*') {
              commentBlock = true;
            } else if(i > 0 && body.charAt(i-1) == '*'){
              commentBlock = false;
              append = false;
            }
            break;
          }
          case '\r':
          // With serialize, a break becomes one space unless a comment is open, the buffer is
          // empty or it already ends in a space. Without serialize, commentLine is cleared before
          // the append check, so the newline that ends a line comment is kept.
          case '\n':{
            if(serialize) {
              if(commentBlock == false && commentLine == false && buffer.length() > 0 && buffer.charAt(buffer.length()-1) != ' ') {
                buffer.append(' ');
              }
              append = false;
            }
            commentLine = false;
            break;
          }
          case ' ':
          case '\t':{
            // Serialize example: "a  \n\tb" gives "a b". Only the first blank after 'a' adds a
            // space, and leading whitespace adds none because the buffer is still empty.
            if(serialize) {
              if(commentBlock == false && commentLine == false && buffer.length() > 0 && buffer.charAt(buffer.length()-1) != ' ') {
                buffer.append(' ');
              }
              append = false;
            }
            break;
          }
        }// end switch.
  
        if(commentLine == false && commentBlock == false) {
          if(append) {
            buffer.append(elm);
          }
        }
      }// end for.
  
      return buffer.toString();
    } finally {
      // Runs after toString has produced the returned String, which is a separate copy, so
      // recycling the buffer does not affect the result.
      ResourceContext.recycleAppendable(buffer);
    }
  }
}
