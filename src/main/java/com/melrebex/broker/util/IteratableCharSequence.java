/*
 * Reads a CharSequence through a movable cursor and returns '\0' for any position before the start
 * or past the end, so callers can treat that character as end of input. read advances the cursor,
 * pick, before and charAt look without moving it, and rewind, pushBack and skip reposition it.
 */
package com.melrebex.broker.util;

import java.io.IOException;

public final class IteratableCharSequence implements IRandomCharSequence {

  int index = 0;

  final CharSequence sequence;

  final int length;

  public IteratableCharSequence(CharSequence sequence) {
    this.sequence = sequence;
    length = sequence.length();
    index = 0;
  }

  public synchronized final char read() {
    if (index < length) {
      return charAt(index++);
    }

    return '\0';
  }

  /**
   * Goes two positions back because the cursor already points past the last char read: after
   * reading 'a' and 'b' from "abc", index is 2 and before() returns 'a'.
   */
  public final char before() {
    return charAt(index - 2);
  }

  public synchronized final char pick(int offset) {
    return charAt(index + offset);
  }

  public synchronized final boolean skip(char limit) {
    // The starting cursor is saved so that a search which finds nothing can put it back.
    int index = this.index;

    char next = '\0';
    // Reads until limit has been consumed, leaving the cursor just after it. Reading '\0', whether
    // at end of input or as a real NUL in the sequence, ends the search.
    while ((next = read()) != '\0') {
      if (next == limit) {
        return true;
      }
    }

    // -- 루프에서 문서를 읽는 중 종료되었을 경우 처음으로 되돌림
    rewind(index);

    return false;
  }

  public synchronized final void rewind(int index) {
    this.index = index;
  }

  public synchronized final int pushBack() {
    return --index;
  }

  public synchronized final char charAt(int index) {
    if (index < 0) {
      return '\0';
    }

    if (index < length) {
      return sequence.charAt(index);
    }

    return '\0';
  }

  public final int getIndex() {
    return index;
  }

  public final int length() {
    return length;
  }

  public synchronized final CharSequence subSequence(int start, int end) {
    return sequence.subSequence(start, end);
  }

  public final void close() throws IOException {
  }

  @Override
  public String toString() {
    int start = Math.max(0, index - 10);
    int end = Math.min(length, index + 10);

    return sequence.subSequence(start, end).toString();
  }
}
