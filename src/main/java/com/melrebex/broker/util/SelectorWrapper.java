package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.param.CommonDataSheet;
import com.melrebex.broker.util.param.CommonDataSheetSelector;
import com.melrebex.broker.util.param.CommonResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * It is implemented with a class that wraps objects into Selector
 * instances, and reads (single) Map records from them.
 */
public final class SelectorWrapper {
	/**
	 * 파라메터로 전달받은 패키징 객체(컨테이너)로 부터 Map객체를 반환한다.<br>
	 * Map객체는 그대로 반환하며, 그 외의 객체는 Selector로 감싸 첫 레코드를 반환한다. 처리 중 오류가
	 * 발생할 경우 로그를 남기고 null을 반환한다.
	 * 
	 * @param obj
	 *            패키징 객체.
	 * @return Map 객체 반환.
	 */
	public static final Map<String, Object> wrapSingleRecord(Object obj) {
		// Direct return exceptional case.
		if (obj instanceof Map)
			return (Map<String, Object>) obj;

		ISelector selector = null;
		try {
			selector = wrap(obj);
			// The selector must be opened before next(). The non-copy read below drains the row,
			// which is acceptable because the selector is closed in finally.
			selector.open();

			// (1)유일 레코드가 없는 경우 null을 반환.
			if (selector.next() == false)
				return null;

			// (2) 유일 레코드 반환
			return wrapSingleRecord(selector, false);
		} catch (Throwable thw) {
			// Any Throwable, including Errors, becomes a logged null, so callers cannot tell a
			// failure from a source with no rows.
			CommonLogGW.error(ResourceContext.getBundledMessage(
					"wrap single record error", String.valueOf(obj)), thw);
			return null;
		} finally {
			ObjectFinalizer.close(selector);
		}
	}

	public static final Map<String, Object> wrapSingleRecord(ISelector selector,
			boolean copy) {
		String[] names = selector.getParameterList();
		final int length = names.length;

		String key;
		Object value;
		Map<String, Object> map = new ArrayMap<String, Object>();

		for (int i = 0; i < length; i++) {
			key = names[i];

			// copy keeps the value in the selector, otherwise it is removed
			value = (copy) ? selector.getObject(key) : selector
					.removeObject(key);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Selector객체의 가로에 해당하는 Map객체를 반환한다.<br>
	 * 더불어 하나의 컬럼의 객체를 반환해야할 경우, 해당 컬럼명을 첨부하면 해당 객체에 대한 된다.
	 * 
	 * <pre>
	 * 예를들어 SELECT NAME FROM TABLE WHERE KEY = 'AAA';
	 * 라고한다면 하나의 로우에 하나의 값들만을 반환할 것이다.
	 * 예) tableMap = wrap(selector,1,"NAME");
	 * 
	 * 따라서 Map객체는 예측된 하나의 값에 대해 매핑이 되었음을 의미한다.
	 * </pre>
	 * 
	 * @param obj
	 *            반환될 Map객체를 반환하기 위한 패키징
	 * @param sequence
	 *            0이하 or 1이상 값. 0이하의 숫자값은 아무 행동도 하지 않으며, 1이상 값을 넘을 경우 해당 가로줄의
	 *            값을 반환한다.
	 * @param columnName
	 *            하나의 값만 반환할 할테니 반환되는 객체의 레퍼런스 컬럼명.
	 * @return 동적(추가/삭제/변경)이 가능한 HashMap 객체 반환.
	 */
	public static final Map<String, Object> wrap(Object obj, int sequence,
			String columnName) {
		ISelector selector = null;
		SequenceMap<String, Object> tmp = null;

		try {
			// Caution:The selector is closed in the finally block.
			selector = wrap(obj, false);
			selector.open();

			// Move to the requested row...
			for (int i = 0; i < sequence; i++) {
				if (selector.next() == false)
					break;
				tmp = selector.getCurrentAsMap();
			}

			// Type only... (no column name)
			if (columnName == null)
				return (tmp == null) ? null : new HashMap<String, Object>(tmp); // 독립성
																				// 유지...

			// Getting Object by column name...
			Object col = selector.removeObject(columnName); // 원하는 정보만
															// 취하도록...
			return wrap(col, 1, null);
		} catch (Throwable thw) {
			// Unlike wrapSingleRecord(Object), failures here are rethrown unchecked instead of
			// being turned into null.
			throw new RuntimeException(
					ResourceContext.getBundledMessage("selector.wrapping.error"),
					thw);
		} finally {
			ObjectFinalizer.close(selector);
		}
	}

	/**
	 * Undergoes a selecter package. If it is not a (single) Map 'or' special
	 * types (Map,ISelector),'or' an incomparable object within the
	 * SINGLE_VALUE_PACKAGE it responds with a single value into Map.<br>
	 * <br>
	 * ISelector, CommonDataSheetSelector
	 * 
	 * @param obj
	 *            object to package
	 * @return single or Map of Selector
	 */
	public static final ISelector wrap(final Object obj) {
		// This overload passes filter true, whereas convert and wrap(Object, int, String) pass
		// false.
		return wrap(obj, true);
	}

	public static final ISelector convert(final Object obj) {
		// A null input becomes BLANK_STRING, so the result is a single-value selector rather than
		// NULL_SELECTOR.
		return wrap((obj == null) ? Constant.BLANK_STRING : obj, false);
	}

	/**
	 * Undergoes a selecter package. If it is not a (single) Map 'or' special
	 * types (Map,ISelector),'or' an incomparable object within the
	 * SINGLE_VALUE_PACKAGE it responds with a single value into Map.<br>
	 * <br>
	 * ISelector, CommonDataSheetSelector
	 * 
	 * @param obj
	 *            object to package
	 * @param filter
	 *            passed to DelegateSelector when obj is an ISelector
	 * @return single or Map of Selector
	 */
	public static final ISelector wrap(final Object obj, final boolean filter) {
		// Both null and an empty List give NULL_SELECTOR, so callers see no rows in either case.
		if (obj == null)
			return ISelector.NULL_SELECTOR;

		// Collection-like objects get their own delegate selector;
		// any other object is wrapped as a single value.
		if (obj instanceof ISelector) {
			// Order matters here: an object that is both an ISelector and a Map gets the ISelector
			// delegate. The filter flag only reaches this branch.
			return DelegateSelector.getInstance((ISelector) obj, filter);
		} else if (obj instanceof Map) {
			return MapDelegateSelector.getInstance((Map) obj);
		} else if (obj instanceof List) {
			List list = (List) obj;
			if (list.size() == 0)
				return ISelector.NULL_SELECTOR;
			return ListDelegateSelector.getInstance(list);
		} else if (obj instanceof CommonResponse) {
			return CommonResponse.extractSheet((CommonResponse) obj);
		} else if (obj instanceof CommonDataSheet) {
			return CommonDataSheetSelector.getInstance((CommonDataSheet) obj);
		} else {
			return SingleValueDelegateSelector.getInstance(obj);
		}
	}

	/**
	 * This is true only for ISelector, Map and List. wrap also accepts other types, so false here
	 * does not mean wrap would fail.
	 */
	public static final boolean isCanConvertSelector(final Object obj) {
		if (obj == null)
			return false;

		if ((obj instanceof ISelector) || (obj instanceof Map)
				|| (obj instanceof List))
			return true;
		else
			return false;
	}
}
