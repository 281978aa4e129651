/*
 * Wraps one object as a selector by storing it under the fixed key "~value~" in a map-backed
 * selector.
 */
package com.melrebex.broker.util;

import java.util.HashMap;

/**
 * 한개의 값을 selector 형으로 변환하는 객체 클래스입니다.
 */
public final class SingleValueDelegateSelector {

    public static final ISelector getInstance(Object object) {
        // Each call builds a new map, so the selectors it returns share no entries.
        MapDelegateSelector delegator = MapDelegateSelector.getInstance(new HashMap<String, Object>());
        delegator.setObject("~value~", object);
        return delegator;
    }
}
