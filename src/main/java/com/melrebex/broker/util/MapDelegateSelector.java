/*
 * Presents one map as a selector with a single row. The source entries are copied into an internal
 * ArrayMap, and next hands that whole row to the caller once per open or rewind, while hasNext
 * always answers false. Map calls read and write the internal copy directly. The list of header
 * keys is built lazily and dropped whenever the keys may change, so it is rebuilt on the next
 * request.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class MapDelegateSelector extends AbstractSelector {

  public final static MapDelegateSelector getInstance(
      Map<String, Object> map) {
    MapDelegateSelector delegator = new MapDelegateSelector(map);

    return delegator;
  }

  // ---------------------------------------------------------------
  public final static String[] handlerMapHeader(Map<String, Object> map) {
    // Returns the keys as strings, by position for a SequenceMap and otherwise in the map's
    // iteration order; a null or empty map yields Constant.BLANK_STRING_ARRAY.
    if (null == map || 0 == map.size()) {
      return Constant.BLANK_STRING_ARRAY;
    }

    final int length = map.size();
    final String[] header = new String[map.size()];
    if (map instanceof SequenceMap) {
      SequenceMap<String, Object> seqmap = (SequenceMap<String, Object>) map;

      for (int i = 0; i < length; i++) {
        header[i] = StringUtils.string(seqmap.getKeyByIndex(i));
      }

      return header;
    }

    int index = 0;
    Entry<String, Object> entry = null;
    for (Iterator<Entry<String, Object>> ei =
        map.entrySet().iterator(); ei.hasNext();) {
      entry = ei.next();
      header[index++] = StringUtils.string(entry.getKey());
    }

    return header;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 생성자 및
  // 초기화 함수//
  // /////////////////////////////////////////////////////////////////////////////

  final ArrayMap<String, Object> map = new ArrayMap<String, Object>();

  /**
   * Cached key names. null means they must be rebuilt, and headerLength is refreshed together with
   * them.
   */
  private String[] headers = null;

  private int headerLength = -1;

  /**
   * True while the single row has not yet been delivered; it starts true, so next works even
   * before open.
   */
  private boolean nextFlag = true;

  // -----------------------------------------------------------------------
  private MapDelegateSelector(Map<String, Object> source) {
    super(true);

    this.headers = null;
    this.headerLength = -1;

    setMap(source);
  }

  // -----------------------------------------------------------------------
  public final void setMap(Map<String, Object> source) {
    // Entries are copied, so later changes to source do not reach this selector, and writes made
    // here do not reach source.
    map.clear();

    if (null != source) {
      map.putAll(source);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 맵 함수//
  // /////////////////////////////////////////////////////////////////////////////

  // --------------------------------------------------------------------
  public boolean containKey(String key) {
    return map.containsKey(key);
  }

  // --------------------------------------------------------------------
  public Object getObject(String key, Object defaultValue) {
    Object value = map.get(key);
    return (null == value) ? defaultValue : value;
  }

  // --------------------------------------------------------------------
  public int getParameterLength() {
    if (null != headers) {
      return headerLength;
    }

    initHeaderColumn();
    return headerLength;
  }

  // --------------------------------------------------------------------
  public String[] getParameterList() {
    if (null != headers) {
      return headers;
    }

    initHeaderColumn();
    return headers;
  }

  // --------------------------------------------------------------------
  private final void initHeaderColumn() {
    headerLength = map.size();
    headers = handlerMapHeader(this.map);
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 읽는 함수//
  // /////////////////////////////////////////////////////////////////////////////

  // --------------------------------------------------------------------
  public boolean hasNext() throws IOException {
    // Stays false even before the row is read, so readers must drive this selector through next.
    return false;
  }

  // --------------------------------------------------------------------
  public boolean next(Map map) throws IOException {
    // The finally block clears the flag however the copy ends, so only the first call after open
    // or rewind returns true. For example, after open, next(m) gives true with m filled, and a
    // second next(m) gives false.
    try {
      if (nextFlag && null != map) {
        map.putAll(this.map);
      }

      return nextFlag;
    } finally {
      nextFlag = false;
    }
  }

  // --------------------------------------------------------------------
  public void open() throws IOException {
    rewind();
  }

  // --------------------------------------------------------------------
  public void rewind() throws IOException {
    nextFlag = true;
    headers = null;
  }

  // --------------------------------------------------------------------
  public void endRead() {
    nextFlag = false;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 설명//
  // /////////////////////////////////////////////////////////////////////////////

  public int size() {
    // Always one row, whether or not it has already been read.
    return 1;
  }

  public void descript(StringBuffer buffer, int depth) {
    Descripter.MAP.descriptInstance(buffer, depth, map);
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 맵 입력 함수//
  // /////////////////////////////////////////////////////////////////////////////

  // --------------------------------------------------------------------
  @Override
  protected final Object removeObjectDel(String key) {
    headers = null;
    return map.remove(key);
  }

  // --------------------------------------------------------------------
  @Override
  protected void setObjectDel(String key, Object value, boolean force) {
    // Without force, an existing key is left alone. When a put replaces a value, the old one goes
    // to ObjectFinalizer._finalize unless it equals the new one, so putting an equal value again
    // does not dispose of what the map still holds.
    if (!force && map.containsKey(key)) {
      return;
    }

    headers = null;
    Object obj = map.put(key, value);
    if (null == obj) {
      return;
    }
    
    if (obj.equals(value)) {
      return;
    }

    ObjectFinalizer._finalize(obj);
  }
  
  // --------------------------------------------------------------------
  public final Map<String, Object> getDelegate() {
    // Returns the internal map itself; changes made through it skip the header invalidation that
    // setObjectDel and removeObjectDel perform.
    return map;
  }

  // --------------------------------------------------------------------
  public SequenceMap<String, Object> getCurrentAsMap() {
    return map.getGhostMap();
  }

  // ////////////////////////////////////////////////////////////////////////////////////////01// 클로즈
  // 및 finalize//
  // /////////////////////////////////////////////////////////////////////////////

  // --------------------------------------------------------------------
  @Override
  protected void innerClose() {
    this.map.clear();
    this.headers = null;
  }
}
