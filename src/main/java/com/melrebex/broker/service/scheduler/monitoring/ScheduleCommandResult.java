/*
 * Base class for results of scheduler monitoring commands, holding the looked-up task's id,
 * whether it was found, and the timer's string form. serialize and deserialize are final and fix
 * the stream order as id, lookup state, timer, then the subclass's own fields through _serialize
 * and _deserialize. Subclass hooks must therefore read exactly what they write, in the same order.
 */
package com.melrebex.broker.service.scheduler.monitoring;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.CloseAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ScheduleCommandResult extends CloseAdapter implements StreamSerializable {
  public static final byte FIND_IN_CONTAINER = 0;
  public static final byte CANNOT_FIND_IN_CONTAINER = 1;

  protected ScheduleCommandResult() {
    super(true);
  }

  /**
   * Returns the runtime subclass's name, not this base class's name.
   */
  public String getTargetClassName() {
    return this.getClass().getName();
  }

  /**
   * 第一部分是ID的值
   * 第二部分是查找状态的值
   * 第三部分是Timer的值
   * 第四部分由子类实现
   * */
  public final void deserialize(InputStream in) throws IOException {
    this.id         = SerializeCodecs.decodeString(in);
    this.lookupState= SerializeCodecs.decodeByte(in);
    this.timer      = SerializeCodecs.decodeString(in);
    _deserialize(in);
  }
  protected abstract void _deserialize(InputStream in) throws IOException;

  public final void serialize(OutputStream out) throws IOException {
    SerializeCodecs.encodeString(id, out);
    SerializeCodecs.encodeByte(lookupState, out);
    SerializeCodecs.encodeString(timer, out);
    _serialize(out);
  }
  protected abstract void _serialize(OutputStream out) throws IOException;

  /**
   * Holds no resources, so closing has nothing to release.
   */
  protected void innerClose() {}

  String id = null;
  public final String getId() {
    return id;
  }
  
  public final void setId(String id) {
    this.id = id;
  }

  /**
   * Starts at 0, which equals FIND_IN_CONTAINER, until monitor sets it explicitly.
   */
  byte lookupState = 0;
  String timer;
  public final byte getLookupState() {
    return lookupState;
  }

  public final void setLookupState(byte lookupState) {
    this.lookupState = lookupState;
  }
  
  public final String getTimer() {
    return timer;
  }

  public final void setTimer(String timer) {
    this.timer = timer;
  }
}
