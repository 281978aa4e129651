package com.melrebex.broker.util;

import java.io.IOException;
import java.util.Map;

/**
 * Selector that hands every call on to another selector but filters close():
 * closing it leaves the source selector open, so a wrapped selector that
 * belongs to someone else (e.g. an element of a list) can be read again.
 */
public final class DelegateSelector extends AbstractSelector {

  /**
   * @param selector source selector
   * @param filter true: wrap it so that close() does not reach the source,
   *          false: the source itself (closing it closes the source)
   */
  public static final ISelector getInstance(ISelector selector, boolean filter) {
    // With false the caller gets the source itself, so its close() closes the source.
    return filter ? new DelegateSelector(selector) : selector;
  }

  /**
   * Every read, write and positioning call goes to this source; this class forwards no close() to
   * it.
   */
  private final ISelector selector;

  // --------------------------------------------------------------------
  private DelegateSelector(ISelector selector) {
    super(true);
    this.selector = selector;
  }

  // --------------------------------------------------------------------
  public boolean containKey(String key) {
    return selector.containKey(key);
  }

  // --------------------------------------------------------------------
  public Object getObject(String key, Object defaultValue) {
    return selector.getObject(key, defaultValue);
  }

  // --------------------------------------------------------------------
  @Override
  protected Object removeObjectDel(String key) {
    // Removals and writes go straight to the source, so everyone else reading it sees them.
    return selector.removeObject(key);
  }

  // --------------------------------------------------------------------
  @Override
  protected void setObjectDel(String key, Object value, boolean force) {
    selector.setObject(key, value, force);
  }

  // --------------------------------------------------------------------
  public int getParameterLength() {
    return selector.getParameterLength();
  }

  // --------------------------------------------------------------------
  public String[] getParameterList() {
    return selector.getParameterList();
  }

  // --------------------------------------------------------------------
  public boolean hasNext() throws IOException {
    return selector.hasNext();
  }

  // --------------------------------------------------------------------
  public boolean next(Map map) throws IOException {
    return selector.next(map);
  }

  // --------------------------------------------------------------------
  public SequenceMap<String, Object> getCurrentAsMap() {
    return selector.getCurrentAsMap();
  }

  // --------------------------------------------------------------------
  public void open() throws IOException {
    // open() and rewind() move the source's own cursor, so reading through the wrapper and through
    // the source shares one position.
    selector.open();
  }

  // --------------------------------------------------------------------
  public void rewind() throws IOException {
    selector.rewind();
  }

  // --------------------------------------------------------------------
  public void endRead() {
    // endRead is passed on, so ending a read through the wrapper also ends it on the source.
    selector.endRead();
  }

  // --------------------------------------------------------------------
  public int size() {
    return selector.size();
  }

  // --------------------------------------------------------------------
  public void descript(StringBuffer buffer, int depth) {
    selector.descript(buffer, depth);
  }
}
