/*
 * A filter that can also read one complete frame from an InputStream straight into a
 * CommunicationBuffer.
 */
package com.melrebex.broker.service.net.filter;

import com.melrebex.broker.service.net.core.CommunicationBuffer;

import java.io.InputStream;

public interface IoFilterAdviser extends IoFilter {
	
    void dumpStream(InputStream in, CommunicationBuffer array) throws Exception;
}
