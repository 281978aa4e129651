package com.melrebex.broker.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A MIME part that writes its header lines and body to a stream, taking placeholder values from
 * map.
 */
public interface Publishable {
	/**
	 * generate Content-Type, Content-Transfer-Encoding, Content-Disposition to OutputStream
	 * @param map data map
	 * @param out OutputStream
	 * @throws IOException IO error
	 */
	void publish(Map<String, Object> map, OutputStream out) throws IOException;
	
	void publishHeader(Map<String, Object> map, OutputStream out) throws IOException;
	
	void publishBody(Map<String, Object> map, OutputStream out) throws IOException;
}
