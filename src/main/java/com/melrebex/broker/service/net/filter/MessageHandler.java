/*
 * Marker type for session listeners that handle messages of type T.
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.service.net.core.IoSessionEventListener;

public interface MessageHandler<T> extends IoSessionEventListener {
    
}
