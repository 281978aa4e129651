/*
 * Splits character input into lines and passes each trimmed line to the subclass's parse(String).
 * Characters collect in a StringBuffer kept across calls, so a line split between read chunks is
 * joined again. The stream overload feeds chunks from a pooled buffer, then calls parse() to flush
 * a last line that has no line break. It closes the reader and recycles the buffer even on
 * failure.
 */
package com.melrebex.broker.analyze;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 줄바꿈 단위로 처리<br>
 * 빈 줄은 처리하지 않는다
 */
public abstract class CharactorStreamAnalyzer extends Analyzer<char[]> {

	/**
	 * 신규 생성자
	 */
	protected CharactorStreamAnalyzer() {
		super();
	}

	/**
	 * 신규 분석
	 * 
	 * @param resources
	 * @param charset
	 * @throws Exception
	 */
	public final void parse(InputStream resources, String charset)
			throws Exception {
		InputStreamReader reader = null;
		char[] buffer = null;
		try {
			reader = new InputStreamReader(resources, charset);
			int size;
			buffer = ResourceContext.getReaderCopyBuffer();
			while ((size = reader.read(buffer)) > 0) {
				parse(buffer, 0, size);
			}
			parse();
		} finally {
			ObjectFinalizer.close(reader);
			ResourceContext.recycleArray(buffer);
		}
	}

	/**
	 * 버퍼에 잔존하는 마지막 데이터 처리
	 */
	public final void parse() {
		if (buffer.length() > 0) {
			parse(buffer.toString().trim());
			buffer.setLength(0);
		}
	}

	@Override
	public final void parse(char[] buffer, int offset, int limit) {
		final int max = limit;
		for (int i = 0; i < max; i++) {
			final char elm = buffer[offset + i];
			switch (elm) {
			case '\r':
			case '\n':
				// Back-to-back breaks such as CRLF find the buffer empty and emit nothing.
				if (this.buffer.length() > 0) {
					parse(this.buffer.toString().trim());
					this.buffer.setLength(0);
				}
				break;
			default:
				this.buffer.append(elm);
				break;
			}
		}
	}

	protected abstract void parse(String content);

	final StringBuffer buffer = new StringBuffer();
}
