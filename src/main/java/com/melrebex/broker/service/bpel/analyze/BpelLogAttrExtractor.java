/*
 * Callback that reads one thread's aggregated log text and writes derived values into the
 * selector.
 */
package com.melrebex.broker.service.bpel.analyze;

import com.melrebex.broker.util.ISelector;

public interface BpelLogAttrExtractor {
	public void extract(ISelector selector, String logAggregate);
}
