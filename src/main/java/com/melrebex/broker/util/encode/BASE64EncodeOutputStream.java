package com.melrebex.broker.util.encode;

import com.melrebex.broker.io.OutputStreamDelegator;
import com.melrebex.broker.lang.Constant;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * 쓰여진 바이트를 BASE64 로 인코딩하여 지정된 길이의 줄(CRLF 구분)로 대상 스트림에 쓴다.
 * 마지막 줄 뒤에는 줄바꿈을 붙이지 않는다.
 * flush(), reset(), close() 는 진행중인 인코딩을 마감(padding)하며, 다음 write 는 새 인코딩으로 시작한다.
 * 대상 스트림은 닫지 않는다.
 */
public class BASE64EncodeOutputStream extends FilterOutputStream implements EncodeStream {
	public static BASE64EncodeOutputStream getInstance(OutputStream out, int lineLength) {
		return new BASE64EncodeOutputStream(out, lineLength);
	}

	private final Base64.Encoder encoder;
	private OutputStream encoding = null;

	private BASE64EncodeOutputStream(OutputStream out, int lineLength) {
		super(out);
		// The MIME encoder rounds the line length down to a multiple of 4, so 75 gives
		// 72-character lines. Below 4, no line breaks are written.
		encoder = Base64.getMimeEncoder(lineLength, Constant.NEW_LINE_BYTES);
	}
	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (encoding == null)
			encoding = encoder.wrap(new OutputStreamDelegator(out));
		encoding.write(b, off, len);
	}
	/**
	 * 진행중인 인코딩을 마감하고 다음 인코딩을 새 줄 위치에서 시작하도록 한다.
	 */
	public void reset() throws IOException {
		if (encoding != null) {
			// Closing the encoder writes the final padding for the bytes written so far.
			encoding.close();
			encoding = null;
		}
	}
	@Override
	public void flush() throws IOException {
		reset();
		out.flush();
	}
	@Override
	public void close() throws IOException {
		reset();
	}
}
