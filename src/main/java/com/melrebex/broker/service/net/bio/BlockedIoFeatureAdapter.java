/*
 * Blocking feature base that only hands the owning session to IoFeatureAdapter; subclasses supply
 * the streams and read.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.service.net.core.IoFeatureAdapter;
import com.melrebex.broker.service.net.core.IoSession;

public abstract class BlockedIoFeatureAdapter extends IoFeatureAdapter implements BlockedIoFeature {
	protected BlockedIoFeatureAdapter(IoSession session) {
		super(session);
	}
}
