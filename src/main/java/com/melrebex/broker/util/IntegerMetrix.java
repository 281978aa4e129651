/*
 * Stores a fixed width-by-height grid of ints in one flat row-major array, borrowed from
 * ArrayContainer and handed back when the grid is re-initialised or closed. getInstance, getClone
 * and deserialize all size the grid through init. After that, get, set, plus and minus address
 * cells through getIndex, while load and merge require another grid of identical dimensions.
 * serialize writes width, height and then every cell, and deserialize reads them back in that same
 * order, so the two must change together.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IntegerMetrix extends CloseAdapter implements
    StreamSerializable {

  /**
   * Creates an empty grid and sizes it in one step; the public no-argument constructor leaves
   * array null until init or deserialize runs.
   */
  public static final IntegerMetrix getInstance(int width, int height) {
    IntegerMetrix metrix = new IntegerMetrix();
    metrix.init(width, height);

    return metrix;
  }

  int width = 0;

  int height = 0;

  int length = 0;

  int[] array = null;

  public IntegerMetrix() {
    super(true);
  }

  // ----------------------------------------------------------------
  private final void init(int x, int y) {
    // init sets the dimensions and length = width * height, so a 3 by 4 grid has length 12. The
    // buffer is requested through BitsUtil.getDepth(length), and the loops elsewhere run to length
    // rather than to array.length.
    width = x;
    height = y;
    length = width * height;

    /* 배열 반환 */
    if (null != array) {
      // Any array already held goes back to ArrayContainer before a new one is taken, so
      // re-initialising an existing grid, as deserialize does, does not keep the old buffer.
      ArrayContainer.recycleIntegerArray(array);
      array = null;
    }
    array = ArrayContainer.getIntegerArray(BitsUtil.getDepth(length));
  }

  // ----------------------------------------------------------------
  public final void reset() {
    // Only the first length cells are zeroed; the dimensions and the buffer stay as they are.
    final int length = this.length;
    for (int i = 0; i < length; i++) {
      array[i] = 0;
    }
  }

  // ----------------------------------------------------------------
  public final IntegerMetrix getClone() {
    // The clone gets its own buffer of the same size and then copies the cells through load, so
    // later changes to either grid do not reach the other.
    IntegerMetrix clone = new IntegerMetrix();
    clone.init(width, height);
    clone.load(this);

    return clone;
  }

  // ----------------------------------------------------------------
  public final void load(IntegerMetrix other) {
    // Both grids must match in width and in height, not just in length: a 2x6 grid will not load
    // from a 3x4 one, even though both hold 12 cells.
    if (width != other.width || height != other.height) {
      throw new RuntimeException(ResourceContext.getBundledMessage(
          "different.size.metrix.cannot.be.loaded", //$NON-NLS-1$
          String.valueOf(width), String.valueOf(height),//
          String.valueOf(other.width), String.valueOf(other.height)));
    }

    System.arraycopy(other.array, 0, array, 0, length);
  }

  // ----------------------------------------------------------------
  public final void merge(IntegerMetrix other) {
    if (width != other.width || height != other.height) {
      throw new RuntimeException(ResourceContext.getBundledMessage(
          "different.size.metrix.cannot.be.loaded", //$NON-NLS-1$
          String.valueOf(width), String.valueOf(height),//
          String.valueOf(other.width), String.valueOf(other.height)));
    }

    // Despite the local names, this grid's array is the one that receives the sums, cell by cell;
    // other is only read.
    int[] source = array;
    int[] target = other.array;
    for (int i = 0; i < length; i++) {
      source[i] += target[i];
    }
  }

  // ----------------------------------------------------------------
  public final int getWidth() {
    return width;
  }

  // ----------------------------------------------------------------
  public final int getHeight() {
    return height;
  }

  // ----------------------------------------------------------------
  public final int get(int x, int y) {
    int index = getIndex(x, y);
    return array[index];
  }

  // ----------------------------------------------------------------
  public final void set(int x, int y, int value) {
    array[getIndex(x, y)] = value;
  }

  // ----------------------------------------------------------------
  public final void plus(int x, int y) {
    // plus and minus read the cell, adjust it by one and store it back, with no bound on the value
    // beyond plain int arithmetic.
    int index = getIndex(x, y);
    int value = array[index];
    array[index] = value + 1;
  }

  // ----------------------------------------------------------------
  public final void minus(int x, int y) {
    int index = getIndex(x, y);
    int value = array[index];
    array[index] = value - 1;
  }

  // ----------------------------------------------------------------
  private final int getIndex(int x, int y) {
    // Coordinates outside 0..width-1 or 0..height-1 are reported through
    // ExceptionGW.filterMessage, and the method then yields -1 instead of an index.
    if (x < 0 || y < 0 || x >= width || y >= height) {
      ExceptionGW.filterMessage(131071, ResourceContext
          .getBundledMessage("", //$NON-NLS-1$
              String.valueOf(x), String.valueOf(y), String.valueOf(width),
              String.valueOf(height)));
      return -1;
    }

    // Cells are laid out row by row, so with width 4 the cell x=1, y=2 sits at 2*4+1 = 9.
    return (y * width + x);
  }

  @Override
  protected void innerClose() {
    // Hands the buffer back to ArrayContainer; the grid keeps its width and height but has no
    // array until init runs again.
    ArrayContainer.recycleIntegerArray(array);
    array = null;
  }

  // -------------------------------------------------------------------
  @Override
  public final void deserialize(InputStream in) throws IOException {
    int x = SerializeCodecs.decodeInteger(in);
    int y = SerializeCodecs.decodeInteger(in);

    // The product is computed in long so that sizes such as 65536x65536, whose int product would
    // wrap, are rejected as larger than Integer.MAX_VALUE before any array is requested.
    if (x < 0 || y < 0 || (long) x * (long) y > Integer.MAX_VALUE) {
      throw new IOException("invalid metrix size : " + x + "x" + y); //$NON-NLS-1$ //$NON-NLS-2$
    }

    init(x, y);

    final int length = this.length;
    for (int i = 0; i < length; i++) {
      array[i] = SerializeCodecs.decodeInteger(in);
    }
  }

  // -------------------------------------------------------------------
  @Override
  public final void serialize(OutputStream out) throws IOException {
    SerializeCodecs.encodeInteger(width, out);
    SerializeCodecs.encodeInteger(height, out);

    int[] array = this.array;
    int length = this.length;
    for (int i = 0; i < length; i++) {
      SerializeCodecs.encodeInteger(array[i], out);
    }
  }

  // ----------------------------------------------------------------
  public String getTargetClassName() {
    return null;
  }
}
