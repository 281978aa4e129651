package com.melrebex.broker.io.serialize;

import com.melrebex.broker.io.SerializeCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * String 객체의 Encoder/Decoder
 * 
 */
public final class StringDigester extends IDigester<String> {
	public StringDigester() {
		super(1, 10);
	}
	
	/**
	 * 현재 InputStream 객체의 현재 위치로부터 String 객체를 복원한다.
	 * String 객체는 내부적으로 정의된 Charset으로 변환되어 전송된다.
	 * @param in 복원 데이터 InputStream
	 * @return 복원된 객체
	 * @throws IOException
	 */
	@Override
	public final String decode(InputStream in) throws IOException {
		// Both decode and encode take the charset from getDigestCharset(), so the two sides must
		// use the same digester setting.
		return SerializeCodecs.decodeString(in, getDigestCharset());
	}
	
	@Override
	public final void encode(OutputStream out, String obj) throws IOException {
		SerializeCodecs.encodeString(obj, out, getDigestCharset());
	}
	
	@Override
	public void json(Writer out, String obj) throws IOException {
		SerializeCodecs.jsonString(obj, out);
	}
	
	@Override
	public final boolean accept(Class clazz) {
		// Only String itself is accepted, not any assignable type.
		if (clazz == String.class) {
			return true;
		}
		
		return false;
	}
}
