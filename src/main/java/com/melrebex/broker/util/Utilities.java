package com.melrebex.broker.util;

import com.melrebex.broker.lang.ExceptionGW;

import java.util.Map;

/**
 * 유틸리티 성 메서드를 제공하는 클래스입니다.
 */
@SuppressWarnings("unchecked")
public final class Utilities {

    /**
     * 맵으로부터 타입 값을 가져옵니다.
     *
     * @param <T>
     *            맵의 값 타입
     * @param map
     *            대상 맵
     * @param key
     *            맵의 키
     * @param clazz
     *            타입
     * @return 타입이 일치하는 값, 일치하지 않는 경우 null
     */
    public static final <T> T getTypedMapEntry(Map<String, Object> map, String key, Class<T> clazz) {
        return Utilities.getTypedMapEntry(map, key, clazz, null);
    }

    /**
     * 맵으로부터 타입 값을 가져옵니다.
     *
     * @param <T>
     *            맵의 값 타입
     * @param map
     *            대상 맵
     * @param key
     *            맵의 키
     * @param clazz
     *            타입
     * @param defaut
     *            지정 값
     * @return 타입이 일치하는 값, 일치하지 않는 경우 defaut
     */
    public static final <T> T getTypedMapEntry(Map<String, Object> map, String key, Class<T> clazz, T defaut) {
        Object obj = map.get(key);
        // A missing key, a null value and a value of another type all give defaut, so the caller
        // cannot tell them apart. A null map throws NullPointerException.
        if (obj == null || !clazz.isInstance(obj)) {
            return defaut;
        } else {
            return (T) obj;
        }
    }

    /**
     * 객체를 지정 타입으로 변환합니다. 타입 변환이 불가능한 경우 null 을 리턴합니다.
     *
     * @param <T>
     *            오브젝트 변환형식
     * @param object
     *            오브젝트
     * @param type
     *            변환형식
     * @return 변환된 객체
     */
    public static final <T> T convert(Object object, Class<T> type) {
        return Utilities.convert(object, type, true);
    }

    /**
     * 객체를 지정 타입으로 변환합니다. 타입 변환이 불가능한 경우 null 을 리턴합니다.
     *
     * @param <T>
     *            오브젝트 변환형식
     * @param robust
     *            변환이 불가능한 경우 오류 메세지 처리 여부
     * @param object
     *            오브젝트
     * @param type
     *            변환형식
     * @return 변환된 객체
     */
    public static final <T> T convert(Object object, Class<T> type, boolean robust) {
        if (object == null) {
            return null;
        } else if (type == null) {
            // A null type returns the object unchecked. A wrong type then fails only where the
            // caller uses the result.
            return (T) object;
        } else if (type.isInstance(object)) {
            return (T) object;
        } else {
            if (robust) {
                // The message is reported through ExceptionGW, and null is still returned.
                ExceptionGW.filterMessage("cannot.convert.type", new String[]{object.getClass().getName(), type.getName()});
            }
            return null;
        }
    }
}
