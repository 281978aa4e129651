/*
 * Per-protocol factory that turns a URL remainder into a UrlFile.
 */
package com.melrebex.broker.net;

public abstract class UrlConnectInfo {
	public abstract UrlFile create(String _url);
}
