/*
 * Gives an empty valueChanged so that subclasses of this abstract listener override only the
 * callbacks they use.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.util.AttributeInstanceEventListener;

public abstract class ModelEventListenerAdapter implements AttributeInstanceEventListener {
        public void valueChanged(String key, int type, Object targetValue, Object targetOption, Object addValue, Object addOption) {}
}
