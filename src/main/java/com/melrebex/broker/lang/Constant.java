package com.melrebex.broker.lang;

import java.util.HashMap;
import java.util.Map;

public final class Constant {

	/**
     * 출력 및 디버깅 관련 출력 설정
     */
    public static final boolean INNER_DEBUG = false;

    /**
     * 리소스 관련 base NULL 처럼 재활용 도는 instance 를 등록함
     */
    public static final Object NULL = new NullClass();

    public static final Object[] NULL_SINGLE_ARRAY = new Object[1];

    public static final Object[] NULL_ARGS = new Object[0];

    public static final Class<?>[] NULL_CLASS = new Class[0];

    /**
     * 상수처리 모듈
     */
    public static final long CONST_SECOND = 1000L;

    public static final long CONST_MIN = CONST_SECOND * 60L;

    public static final long CONST_HOUR = CONST_MIN * 60L;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms in a day. All CONST_ values are milliseconds.
     */
    public static final long CONST_DAY = CONST_HOUR * 24L;

    public static final Number DEFAULT_NUMBER = new Integer(0);

    public static final Long ZERO_LONG = new Long(0L);

    public static final Double ZERO_DOUBLE = new Double(0.0);

    public static final String BLANK_STRING = new String();

    public static final Map<String, String> BLANK_MAP = new HashMap<String, String>();

    public static final String[] BLANK_STRING_ARRAY = new String[0];

    public static final byte[] BLANK_BYTE_ARRAY = new byte[0];

    public static final int[] BLANK_INTEGER_ARRAY = new int[0];

    public static final String LINE_SEPERATOR = System.getProperty("line.separator");

    public static final String PATH_SEPERATOR = System.getProperty("path.separator");

    /**
     * The default is used only when file.encoding is unset. XML_ENCODING falls back to this value.
     */
    public static final String FILE_ENCODING = System.getProperty("file.encoding", "KSC5601");

    public static final String USER_LANGUAGE = System.getProperty("user.language", "ko");
    /**
     * xml encoding 을 JVM 으로 부터 교정 가능하게 한다.
     */
    public static final String XML_ENCODING = System.getProperty("xml.encoding", FILE_ENCODING);

    public static final String TEMP_DIRECTORY = System.getProperty("java.io.tmpdir");

    /**
     * jvm locale 처리
     */
    public static String LOCALE = USER_LANGUAGE;

    public static final String INDEX_ACTION_NAME = "_ACTION_NAME";

    /**
     * 명시적으로 제어를 실시할 수 있도록 함
     * TODO bundle 화되면 그 bundle 에서 바이트 처리 수행 해 볼것.
     */
    public static final char CHAR_CR = '\r';

    public static final char CHAR_LF = '\n';

    public static final char CHAR_TAB = '\t';

    public static final char CHAR_COLON = ':';

    public static final char CHAR_BLANK = ' ';

    public static final char CHAR_SEMI_COLON = ';';

    public static final char CHAR_PIPE = '|';

    public static final char CHAR_DOUBLE_QUOTATION = '"';

    public static final char CHAR_SINGLE_QUOTATION = '\'';

    public static final char CHAR_EQUAL = '=';

    public static final char CHAR_SLASH = '/';

    public static final char CHAR_REVERSE_SLASH = '\\';

    public static final char CHAR_LT = '<';

    public static final char CHAR_GT = '>';

    public static final char CHAR_BRACE_START = '(';

    public static final char CHAR_BRACE_END = ')';

    public static final char CHAR_DOT = '.';

    public static final char CHAR_COMMA = CHAR_DOT;

    /**
     * The NUL character. It differs from EOF (-1), which matches what stream read methods return
     * at end of input.
     */
    public static final char CHAR_EOF = 0;
    /**
     * 종료 처리를 위해 -1를 적용함.
     */
    public static final int EOF = -1;

    /**
     * CRLF 에 대한 처리
     */
    public static final byte[] NEW_LINE_BYTES = new byte[]{CHAR_CR, CHAR_LF};

    /**
     * The same CR LF pair as NEW_LINE_BYTES, in char form.
     */
    public static final char[] NEW_LINE_CHARS = new char[]{CHAR_CR, CHAR_LF};
    /**
     * CRLF instance holder 재활용 처리
     */
    public static final CharSequence NEW_LINE_SEQUENCE = new String(NEW_LINE_CHARS);
    /**
     * array for array 처리
     * toString() 처리 등에 대한 보관용 instance
     *
     */
    public static final char[] TAB_ARRAY = new char[]{CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB};
    /**
     * TAB instance holder 재활용 처리
     */
    public static final CharSequence TAB_CHAR_SEQUENCE = new String(TAB_ARRAY);

    /**
     * Tab 의 길이에 대한 기준 설정
     */
    public static final int TAB_ARRAY_LENGTH = TAB_ARRAY.length;

    /**
     * common tool 을 위함.
     */
    public static final byte[] STRING_CUT_EXTEND = "...".getBytes();

    /**
     * trancaction 스택 정보 설정
     */
    final public static boolean TRANSACTION_STATCK_TRACE = System.getProperty("tr.stack.trace", "false").equalsIgnoreCase("true");

    /**
     * target. 상속을 통한 구현이 아닌 space 에 대해 버증시키는 케이스
     * 적용시 가끔씩 발생함.
     */
    public static final void unimplements(){
    	// Always throws, so any call path that reaches it fails at runtime.
    	throw new RuntimeException("cannot call this method");
    }

    /**
     * Class instance 에 대한 이름 추출
     * @param clazz
     * @return
     */
    public static final String getClassName(Class clazz){
    	String name = clazz.getName();
    	int index = name.lastIndexOf(".");
    	// index > 0 keeps a name with no dot unchanged. "java.util.Map" gives "Map", and a nested
    	// class keeps its "$" part, e.g. "Outer$Inner".
    	return index > 0 ? name.substring(index+1) : name;
    }
    /**
     * class instance 에 대한 페키지 명 추출
     *
     * @param clazz
     * @return
     */
    public static final String getPackageName(Class clazz){
    	Package pkg = clazz.getPackage();
    	// getPackage can return null for some class loaders, so the package is then cut from the
    	// class name instead.
    	if(pkg == null){
    		return extractClassBasePackageName(clazz.getName());
    	}else{
    		String packageName = pkg.getName();
    		return packageName == null ? extractClassBasePackageName(clazz.getName()) : packageName;
    	}
    }

    public final static String extractClassBasePackageName(String name){
    	int idx = name.lastIndexOf(".");
		// "a.b.C" gives "a.b". A name without a dot is returned whole, not as an empty package.
		return idx > 0 ? name.substring(0, idx) : name;
    }
    /**
     * 스택 호출자의 instance 추출 처리
     */
    public static final StackTraceElement getCallerStack(String[] fqcns){
		// Only the fqcns prefixes are matched here; add is passed as null.
		return getCallerStack(fqcns, null);
	}

	public static final StackTraceElement NULL_STACK_ELEMENT = new StackTraceElement("none", "none", "none", 0);
	/**
	 * caller callstack 에 대한 추출
	 * minor dependancy
	 * Framework dependancy (horizental)
	 *
	 * @param fqcns applet fqcns name
	 * @return
	 */
	public static final StackTraceElement getCallerStack(String[] fqcns, String[] add){
		// The first frames belong to the stack-trace call itself. They are passed over because
		// they come before any frame that matches.
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		boolean meet = false;
		StackTraceElement element, callStackElement = NULL_STACK_ELEMENT;
		String className;
		//StackTraceElement 는 array-copy 를 수행하므로 부하가 있음.
		for(int i = 0, len = elements.length; i < len; i++){
			element = elements[i];
			className = element.getClassName();
			if(isStart(fqcns, className)){
				meet = true;
			}else if(add != null && isStart(add, className)){
				meet = true;
			}else if(meet){
				// Returns the first frame after a run of frames matching fqcns or add; frames
				// before the first match are ignored. NULL_STACK_ELEMENT comes back when nothing
				// matches or nothing follows the match.
				callStackElement = element;
				break;
			}
		}
		return callStackElement;
	}

	/***
	 * index 에 indexses 에 해당하는 것이 있는지를 체크한다.
	 *
	 * @param indexes
	 * @param index
	 * @return
	 */
	private final static boolean isStart(String[] indexes, String index){
		for(int i = 0, len = indexes.length; i < len; i++){
			// This is a prefix match, so "com.a" also matches classes in "com.ab". indexes must
			// not be null.
			if(index.startsWith(indexes[i])){
				return true;
			}
		}
		return false;
	}
    /**
     * 인터럽트 대기처리를 위해 waiting 을 실시한다.
     * 일정 시간동안 interrupt 상태로 대기상태를 유지 시켜야 할 때는
     * notify 를 동반되는 wait-lock 은 적합하지 않다.
     * @param lock
     * @param time
     */
    public static final void delay(Object lock, long time){
    	// A negative time returns at once. With a lock, 0 waits until notified; without one, 0
    	// returns at once. Any exception, including interruption, ends the wait silently.
    	if(time < 0){
    		return;
    	}
    	try{
    		if(lock == null){
    			Thread.sleep(time);
    		}else{
    			synchronized (lock) {
    				// The wait can also end early when the lock is notified.
    				lock.wait(time);
				}
    		}
    	}catch(Throwable thw){

    	}
    }
}
