/*
 * Presents a list of sources as one selector that reads them back to back. Each element is turned
 * into an ISelector by SelectorWrapper.wrap only when reading reaches it, and the previous
 * selector is closed at that moment, so at most one wrapped selector is held at a time. open or
 * rewind must run before reading or any map call, because those calls go to currentSelector, which
 * stays null until then. size differs: it wraps every element briefly to add up their sizes.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class ListDelegateSelector extends AbstractSelector {

  /**
   * Takes a raw List, so callers with any element type can pass it to assign.
   */
  public static final ListDelegateSelector getInstance(List selector) {
    ListDelegateSelector delegator = new ListDelegateSelector();
    delegator.assign(selector);

    return delegator;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 생성자 및
  // 초기화 함수//
  // /////////////////////////////////////////////////////////////////////////////

  private Object[] values = null;

  /**
   * Cached total from size(); -1 means it has not been computed yet.
   */
  private int size = -1;

  private int length = 0;

  /**
   * Position in values of the element that currentSelector was made from.
   */
  private int index = 0;

  private ISelector currentSelector = null;

  // --------------------------------------------------------------------
  public ListDelegateSelector() {
    super(true);
  }

  // --------------------------------------------------------------------
  public void assign(List<Object> list) {
    // The list is copied into an array, so later changes to the list are not seen; assign neither
    // opens a selector nor clears the cached size.
    length = list.size();
    values = list.toArray(new Object[length]);
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 맵 함수//
  // /////////////////////////////////////////////////////////////////////////////

  // --------------------------------------------------------------------
  public boolean containKey(String key) {
    return currentSelector.containKey(key);
  }

  // --------------------------------------------------------------------
  public Object getObject(String key, Object defaultValue) {
    return currentSelector.getObject(key, defaultValue);
  }

  // --------------------------------------------------------------------
  @Override
  protected final Object removeObjectDel(String key) {
    return currentSelector.removeObject(key);
  }

  // ----------------------------------------------------------------
  public int getParameterLength() {
    return currentSelector.getParameterLength();
  }

  // ----------------------------------------------------------------
  public String[] getParameterList() {
    return currentSelector.getParameterList();
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 읽는 함수//
  // /////////////////////////////////////////////////////////////////////////////

  // --------------------------------------------------------------------
  public boolean hasNext() throws IOException {
    // Null here means open was never called, endRead or close ran, or the list was empty.
    if (null == currentSelector) {
      return false;
    }

    if (currentSelector.hasNext()) {
      return true;
    }

    // Empty sources are skipped, because the loop keeps advancing until one has a row or the list
    // runs out. For values [a, b, c] with a exhausted and b empty, it closes a, opens b, finds
    // nothing, closes b and opens c.
    while (true) {
      if (length <= (++index)) {
        return false;
      }

      ObjectFinalizer.close(currentSelector);
      currentSelector = SelectorWrapper.wrap(values[index]);
      currentSelector.open();

      if (currentSelector.hasNext()) {
        return true;
      }
    }
  }

  // --------------------------------------------------------------------
  public boolean next(Map map) throws IOException {
    if (null == currentSelector) {
      return false;
    }

    if (currentSelector.next(map)) {
      return true;
    }

    // Mirrors hasNext but copies the row it finds into map, so calling next alone is enough to
    // walk every row across all sources.
    while (true) {
      if (length <= (++index)) {
        return false;
      }

      ObjectFinalizer.close(currentSelector);
      currentSelector = SelectorWrapper.wrap(values[index]);
      currentSelector.open();

      if (currentSelector.next(map)) {
        return true;
      }
    }
  }

  // --------------------------------------------------------------------
  public SequenceMap<String, Object> getCurrentAsMap() {
    return currentSelector.getCurrentAsMap();
  }

  // --------------------------------------------------------------------
  public void open() throws IOException {
    rewind();
  }

  // --------------------------------------------------------------------
  public void rewind() throws IOException {
    // Restarts from the first element: the current selector is closed and the first element is
    // wrapped and opened again, so a rewind in mid-read drops the position in every source.
    index = 0;
    ObjectFinalizer.close(currentSelector);
    currentSelector = (length > 0) ? SelectorWrapper.wrap(values[index]) : null;
    if (null != currentSelector) {
      currentSelector.open();
    }
  }

  // --------------------------------------------------------------------
  public void endRead() {
    ObjectFinalizer.close(currentSelector);
    currentSelector = null;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 설명//
  // /////////////////////////////////////////////////////////////////////////////

  // --------------------------------------------------------------------
  protected void setObjectDel(String key, Object value, boolean force) {
    currentSelector.setObject(key, value, force);
  }

  // --------------------------------------------------------------------
  public int size() {
    // Computed once and kept until close. Each element is wrapped, asked for its size and closed
    // again without being opened.
    if (size < 0) {
      size = 0;
      for (int i = 0; i < length; i++) {
        ISelector selector = null;
        try {
          selector = SelectorWrapper.wrap(values[i]);
          size += selector.size();
        } finally {
          ObjectFinalizer.close(selector);
        }
      }
    }

    return size;
  }

  // --------------------------------------------------------------------
  public void descript(StringBuffer buffer, int depth) {
    Descripter.ARRAY.descriptInstance(buffer, depth, values);
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 클로즈//
  // /////////////////////////////////////////////////////////////////////////////

  @Override
  protected void innerClose() {
    /* 기본값 설정 */
    index = 0;
    // length becomes -1 rather than 0; either way no element can be read, since every loop
    // compares against length.
    size = -1;
    length = -1;
    values = null;

    /* selector 클로징 */
    ObjectFinalizer.close(currentSelector);
    currentSelector = null;
  }

}
