/*
 * Declares a codec that writes a list to an output stream and reads a list back, with TYPE_ codes
 * numbering the value kinds; there is no code 9.
 */
package com.melrebex.broker.service.bpel.codec;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public interface ParanDataCodec {
	public int TYPE_BOOLEAN		= 0;
	public int TYPE_INTEGER		= 1;
	public int TYPE_SHORT		= 2;
	public int TYPE_DOUBLE		= 3;
	public int TYPE_LONG		= 4;
	public int TYPE_CHAR		= 5;
	public int TYPE_BYTE		= 6;
	public int TYPE_BYTE_ARRAY	= 7;
	public int TYPE_STRING		= 8;
	public int TYPE_LIST		= 10;
	public int TYPE_MAP			= 11;
	public int TYPE_SHEET		= 12;
	
	/**
	 * Both methods declare Throwable, so callers must catch it or declare it.
	 */
	public void writeListToStream (ArrayList source, OutputStream os) throws Throwable ;
	
	public List readListFromStream (InputStream is) throws Throwable ;
	
}
