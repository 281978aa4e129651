/*
 * Single shared registry that turns URL strings into UrlFile handles by choosing a protocol
 * handler class from the text before ://. The overloads taking a string parse the URL, read
 * through the handle and close it in finally; those taking a UrlFile leave closing to the caller.
 * Text reading buffers the whole content in memory before decoding it with the given or default
 * encoding.
 */
package com.melrebex.broker.net;

import com.melrebex.broker.io.ExtendedByteArrayOutputStream;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ServiceContextContainer;

import java.io.IOException;
import java.io.OutputStream;

public final class UrlFileContext extends ServiceContextContainer<UrlConnectInfo> {

	private final static String BASE_NAME = UrlConnectInfo.class.getName().concat("_");
	
	public final static String PROTO_DELIM = "://"; 
	public final static int PROTO_DELIM_LENGTH = PROTO_DELIM.length();
	private final static UrlFileContext context = new UrlFileContext();
	public static final UrlFileContext getContext() {
		return context;
	}
	private UrlFileContext() {
		//do nothing
	}
	/**
	 * Builds the handler class name from the protocol; for example, file becomes
	 * com.melrebex.broker.net.UrlConnectInfo_file.
	 */
	protected String convertTargetName(String _proto) {
		return BASE_NAME.concat(_proto);
	}
	protected Class<UrlConnectInfo> getTypeClass() {
		return UrlConnectInfo.class;
	}
	public final UrlFile parseUrl(String _url) {
		String _url_value = _url.replace('\\', '/');
		int _idx_proto = _url_value.indexOf(PROTO_DELIM);
		if(_idx_proto < 0) {
			ExceptionGW.filterMessage(
				131071, 
				ResourceContext.getBundledMessage("invalid.url.missing.proto.delim", _url_value));
			return null;
		}
		String _proto = _url_value.substring(0, _idx_proto);
		UrlConnectInfo _uf_info = getInstance(_proto);
		return _uf_info.create(_url_value.substring(_idx_proto + PROTO_DELIM_LENGTH));
	}
	public final String getFileBody(String _url) throws IOException {
		return getFileBody(_url, Constant.FILE_ENCODING);
	}
	public final String getFileBody(String _url, String _encoding) throws IOException {
		UrlFile _uf = null;
		try {
			_uf = parseUrl(_url);
			return getFileBody(_uf, _encoding);
		} finally {
			// Closing in finally releases the parsed handle even when reading fails.
			ObjectFinalizer.close(_uf);
		}
	}
	public final String getFileBody(UrlFile _uf) throws IOException {
		return getFileBody(_uf, Constant.FILE_ENCODING);	
	}
	public final String getFileBody(UrlFile _uf, String _encoding) throws IOException {
		ExtendedByteArrayOutputStream _baos = null;
		try {
			// The whole resource is copied into this buffer and decoded in one step, and the
			// buffer is closed in finally.
			_baos = ExtendedByteArrayOutputStream.getInstance();
			copyToStream(_uf, _baos);
			return _baos.toString(_encoding);			
		} finally {
			ObjectFinalizer.close(_baos);
		}
	}
	public final void copyToStream(String _url, OutputStream _os) throws IOException {
		UrlFile _uf = null;
		try {
			_uf = parseUrl(_url);
			copyToStream(_uf, _os);
		} finally {
			ObjectFinalizer.close(_uf);
		}
	}
	public final void copyToStream(UrlFile _uf, OutputStream _os) throws IOException {
		_uf.getRemoteResource(_os);
	}
}
