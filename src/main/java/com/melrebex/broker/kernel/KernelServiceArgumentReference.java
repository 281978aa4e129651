/*
 * Attribute-map model describing one service argument, keyed by the constants below: owning
 * service URN, name, description, type and value.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.util.AttrBaseModel;

public final class KernelServiceArgumentReference extends AttrBaseModel
{
  private static final long serialVersionUID = -8153738116690740134L;

  public static final String KEY_SERVICE_URN = "KEY_SERVICE_URN";

  public static final String KEY_NAME = "KEY_NAME";
  
  public static final String KEY_DESC = "KEY_DESC";
  
  public static final String KEY_TYPE = "KEY_TYPE";
  
  public static final String KEY_VALUE = "KEY_VALUE";
}
