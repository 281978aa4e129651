package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.template.CommonTemplateUtil;
import com.melrebex.broker.template.TemplateProcessListener;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses INI-style text into an ordered list of module entries plus a map of constants.
 */
public final class INIParseInfo {

	/**
	 * default map 입니다.
	 */
	final Map<String, String> defaultMap;
	final List<INIEntry> entry = new ArrayList<INIEntry>();
	final INIParseEventListener other;
	boolean startModule = false;
	StringBuffer buffer = null;
	INIEntry currentEntry = null;
	Throwable error = null;

	/**
	 * 대상 INI 소스에서 파싱이 완료된 결과데이타를 지니는 단위 객체 생성자입니다.
	 */
	protected INIParseInfo(Map<String, String> map, INIParseEventListener listener) {
		// A null listener becomes a no-op adapter, so other is never null.
		this.other = (listener == null ? new INIParseEventListenerAdapter() {} : listener);
		this.defaultMap = new HashMap<String, String>();
		// The caller's map is copied, so constants added while parsing never reach it.
		if (map != null) {
			this.defaultMap.putAll(map);
		}
	}

	/**
	 * Errors are not thrown: any Throwable is stored for isValidInfo() and getErrorStack(), and
	 * eventEnd() still runs.
	 */
	public static final INIParseInfo parse(String script, Map globalMap, INIParseEventListener listener)
			throws Exception {
		INIParseInfo result = new INIParseInfo(globalMap, listener);
		BufferedReader reader = new BufferedReader(new StringReader(script));
		String line = null;
		StringBuffer sb = null;
		try {
			sb = ResourceContext.getAppendable();
			// Must come first, because it creates the buffer that appendMap and eventStartModule
			// use.
			result.eventStart();
			while (reader.ready() && (line = reader.readLine()) != null) {
				// Empty lines are skipped even inside a continuation, so they do not end it.
				if (line.length() == 0) {
					continue;
				} else if (line.endsWith("\\")) {
					sb.append(line);
					sb.append(Constant.NEW_LINE_CHARS);
					continue;
				} else if (sb.length() > 0) {
					sb.append(line);
					line = sb.toString();
					sb.setLength(0);
				}
				line = line.trim();
				if (line.length() == 0)
				{
					continue;
				}
				// The first character picks the kind and is stripped before dispatch; attribute
				// lines are passed whole.
				switch (line.charAt(0)) {
					case '#':
					case '\'':
					case '`':
						result.eventComment(line.substring(1));
						break;
					case ';':
						result.eventConstant(line.substring(1));
						break;
					case '@':
						result.eventStartModule(line.substring(1));
						break;
					default: // resource
						result.eventAttr(line);
						break;
				}
			}
		} catch (Throwable thw) {
			result.eventParseError(thw);
		} finally {
			// Runs on success and on failure; eventEnd also stores the last open module.
			ResourceContext.recycleAppendable(sb);
			result.eventEnd();
		}
		return result;
	}

	/**
	 * key=value 형태의 문자열을 분해하고 변수를 치환하여 map 에 등록합니다.
	 */
	private final void appendMap(Map<String, String> map, String element) throws Exception {
		String key = null;
		String value = null;
		int i = 0;
		int length = 0;
		char elm = 0;

		// Only the first unescaped '=' splits: "a=b=c" gives key "a" and value "b=c", and "a\=b=c"
		// gives key "a=b". Without '=', key stays null and the whole text becomes the value.
		buffer.setLength(0);
		length = element.length();
		// = 이전까지의 텍스트를 붙입니다.
		for (i = 0; i < length; i++) {
			if ((elm = element.charAt(i)) == '=') {
				key = buffer.toString();
				buffer.setLength(0);
				// = 로 종료된 상황이므로 이 마지막 = 는 skip 해야 합니다.
				i++;
				break;
			} else if (elm == '\\') {
				i++;
				elm = element.charAt(i);
			}
			buffer.append(elm);
		}
		for (; i < length; i++) {
			if ((elm = element.charAt(i)) == '\\') {
				i++;
				elm = element.charAt(i);
			}
			buffer.append(elm);
		}
		value = buffer.toString();
		buffer.setLength(0);
		// key 와 value 에 대해서 출력전내용으로 각각 값을 조립합니다.
		TemplateProcessListener listener = CommonTemplateUtil
				.createStringBufferTemplateProcessListener(buffer);
		// ${...} is filled only from defaultMap, so it sees constants defined earlier, never other
		// attributes of the module.
		CommonTemplateUtil.transferString(listener, key, defaultMap, "${",
				"}", true);
		key = buffer.toString();
		buffer.setLength(0);
		CommonTemplateUtil.transferString(listener, value, defaultMap, "${",
				"}", true);
		value = buffer.toString();
		buffer.setLength(0);
		// A repeated key overwrites the earlier one, so the last line wins.
		map.put(key, value);
	}

	/**
	 * target 모듈에 대한 속성정보를 가지고 있는 entry 정보를 획득합니다.
	 */
	public final List<INIEntry> getEntry() {
		// Read-only view, in the order the '@' lines appear.
		return Collections.unmodifiableList(entry);
	}

	/**
	 * 공통 전역변수 속성정보 Map 객체를 직접 접근하기 위해서 반환합니다.
	 */
	public final Map<String, String> getDefaultMap() {
		// Returns the live map, not a copy.
		return this.defaultMap;
	}

	/**
	 * listener 및 data setting
	 */
	public final void eventStart() {
		startModule = false;
		buffer = new StringBuffer();
		other.eventStart();
	}

	/**
	 * Constant의 속성을 처리합니다. 모듈 시작 이후의 부적절한 위치인 경우 경고합니다.
	 */
	public final void eventConstant(String prop) throws Exception {
		// Constants count only before the first '@'; later ones are warned about and dropped.
		if (startModule) {
			CommonLogGW.debug(ResourceContext.getBundledMessage("ini.syntax.violation.constant.location", prop));
			other.warn(INIParseEventListener.WARN_CONSTANT_LOCATION_VIOLATION, prop);
		} else {
			appendMap(defaultMap, prop);
			other.eventConstant(prop);
		}
	}

	/**
	 * module 구성 표현의 '@'기호를 처리하는 method
	 */
	public final void eventStartModule(String module) throws Exception {
		startModule = true;
		if (currentEntry != null) {
			// The previous module is stored only when the next one starts or at eventEnd.
			entry.add(currentEntry);
		}
		buffer.setLength(0);
		CommonTemplateUtil.transferString(buffer, module, defaultMap, "${",
				"}", true);
		// The entry copies the constants as they stand now; a repeated module name gives a
		// separate entry.
		currentEntry = new INIEntry(buffer.toString(), defaultMap);
	}

	/**
	 * 현재 모듈의 속성 문자열을 분해하여 등록하는 method
	 */
	public final void eventAttr(String prop) throws Exception {
		// Attributes before any '@' are warned about and dropped.
		if (currentEntry == null) {
			CommonLogGW.debug(ResourceContext.getBundledMessage("ini.syntax.violation.module.attribute.location",
					prop));
			other.warn(INIParseEventListener.WARN_MODULE_ATTRIBUTE_LOCATION_VIOLATION, prop);
		} else {
			appendMap(currentEntry.getMap(), prop);
			other.eventAttr(prop);
		}
	}

	/**
	 * comment '#' , '`' , ''' : comment
	 */
	public final void eventComment(String comment) {
		other.eventComment(comment);
	}

	/**
	 * 이벤트 처리의 마무리를 수행합니다.
	 */
	public final void eventEnd() {
		if (currentEntry != null) {
			entry.add(currentEntry);
		}
		// Constant and attribute events need eventStart again after this.
		buffer = null;
		other.eventEnd();
	}

	/**
	 * 파싱처리중 예외발생상황이 발생한경우 처리합니다.
	 */
	public final void eventParseError(Throwable thw) {
		error = thw;
		other.eventParseError(thw);
	}

	/**
	 * ini파일에 대한 parsing 결과를 리턴합니다.
	 * 
	 * @return true - parsing 처리가 정상수행. false - parsing 처리가 비 정상수행
	 */
	public final boolean isValidInfo() {
		// false exactly when parse caught a Throwable.
		if (error == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * parse() 메소드 수행시 발생한 exception 을 반환한다.
	 */
	public final Throwable getErrorStack() {
		return error;
	}

}
