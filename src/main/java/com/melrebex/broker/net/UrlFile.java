/*
 * Base for a handle on one URL's content. It keeps the protocol handler, the URL remainder and a
 * file name taken from that remainder. Closing is routed to clearRelateResource so each subclass
 * releases its own resources, and subclasses also supply reading into a stream and writing from
 * one.
 */
package com.melrebex.broker.net;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.CloseAdapter;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class UrlFile extends CloseAdapter {
	protected final UrlConnectInfo info;
	protected final String url;
	final String name;
	protected UrlFile(UrlConnectInfo _info, String _url) {
		super(true);
		info = _info;
		url = _url;
		name = IOUtil.extractFileName(_url);
	}
	public final UrlConnectInfo getInfo() {
		return info;
	}
	public final String getName() {
		return name;
	}
	protected void innerClose() {
		clearRelateResource();
	}
	public abstract void clearRelateResource();
	public abstract void getRemoteResource(OutputStream _os);
	public abstract void setRemoteResource(InputStream _is);
}
