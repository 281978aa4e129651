package com.melrebex.broker.util.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * HTTP invoke 요청/응답 본문의 codec.
 */
public interface HttpInvokeCodec {

	/** 요청 본문의 Content-Type */
	public String getTargetContentType();

	/** 요청에 붙일 헤더 */
	public Map<String, String> getHeaderMap();

	/** target 을 요청 본문으로 쓴다 */
	public void encode(Object target, OutputStream out);

	/** 응답 본문(최대 limit 바이트)을 객체로 읽는다 */
	public Object decode(InputStream in, long limit);
}
