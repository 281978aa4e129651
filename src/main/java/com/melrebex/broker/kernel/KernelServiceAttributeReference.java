/*
 * Attribute-map model describing one reflectively exposed service attribute: its field or getter
 * instance, name, type, description, read-only flag, captured current value and owning URN.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.util.AttrBaseModel;

public final class KernelServiceAttributeReference extends AttrBaseModel
{
  private static final long serialVersionUID = -1308647055912387706L;

  public static final String KEY_SERVICE_URN = "KEY_SERVICE_URN";

  public static final String KEY_FIELD_NAME = "KEY_FIELD_NAME";
  
  public static final String KEY_FIELD_TYPE = "KEY_FIELD_TYPE";
  
  public static final String KEY_NAME = "KEY_NAME";
  
  public static final String KEY_DESC = "KEY_DESC";
  
  public static final String KEY_READ_ONLY = "KEY_READ_ONLY";
  
  public static final String KEY_FIELD_INSTANCE = "KEY_FIELD_INSTANCE";
  
  public static final String KEY_FIELD_CURRENT_VALUE = "KEY_FIELD_CURRENT_VALUE";
  
  public KernelServiceAttributeReference()
  {
    super();
  }

  /**
   * Used by KernelServiceDelegatorForReference to build a per-service copy before setting the URN
   * and current value on it.
   */
  public KernelServiceAttributeReference(KernelServiceAttributeReference ref)
  {
    super(ref);
  }

  @Override
  protected boolean isSerializeAttribute(String key)
  {
    // the field instance itself is never serialized
    if (KEY_FIELD_INSTANCE.equals(key))
    {
      return false;
    }
    return super.isSerializeAttribute(key);
  }
}
