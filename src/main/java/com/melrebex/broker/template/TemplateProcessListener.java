/*
 * Callback that receives a transfer's start, each output piece in order, then its finish.
 */
package com.melrebex.broker.template;

public interface TemplateProcessListener {
  public void startProcess();
  public void occurAppendElm(String elm);
  public void finishProcess();
}
