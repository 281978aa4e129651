/*
 * Declares no members; all behavior is inherited from IoFilterChainAdapter.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.service.net.filter.IoFilterChainAdapter;

public final class CommonIoFilterChain extends IoFilterChainAdapter{

}
