/*
 * Holds only an empty method marked with the ValidationMethod annotation.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.annotation.ValidationMethod;

public final class ShutdownBridgeService {
	@ValidationMethod
	public final void validateShutdownBridgeService() {}
}
