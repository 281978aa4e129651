/*
 * Appends thread dumps to files named after the current date. The validation method checks that
 * target-location is an existing directory, builds the date format, and only then registers this
 * listener with the broker. Each fired event opens the day's file in append mode. It then writes a
 * header framed by blank lines, followed by every thread info, and closes the stream whether the
 * write succeeds or fails.
 */
package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.jmx.ThreadMXBeanUtil;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Thread정보의 파일 저장 클래스 설정된 날짜 패턴별로 파일저장 가능
 * 
 * #################################################
 * <logger-listener-list>
 *  <!-- ############## JMX thread event -->
 *  <logger-listener name="threadDumpListener" 
 *     class="com.melrebex.broker.service.jmx.thread.ThreadDumpListener" auto="true"
 *  >
 *  <member-name>target-location</member-name>
 *      <member-value>${root}/archive/thread</member-value>
 *  <member-name>target-name-pattern</member-name>
 *      <member-value>thread-dump-yyyyMMdd</member-value>
 *  <member-name>dump-header</member-name>
 *      <member-value>Full thread dump Java HotSpot (TM) Client VM (14.1-b02 mixed mode, sharing):</member-value>
 *  </logger-listener>
 * </logger-listener-list>
 * #################################################
 * @see JMXThreadEvent
 */
public final class ThreadDumpListener extends JMXThreadEvent.Listener {

	/**
	 * 01. fire
	 */
	@Override
	protected final void fire(JMXThreadEvent event) {

		// Declared before the try so the finally block can close whatever stream was opened.
		OutputStream out = null;
		try {

			// targetFile생성
			out = new FileOutputStream(getTargetFile(), true);

			// header생성
			out.write(Constant.NEW_LINE_BYTES);
			// Two line breaks on each side set this dump apart from the previous one appended to
			// the same file.
			out.write(Constant.NEW_LINE_BYTES);
			out.write(getHeaderString().getBytes());
			out.write(Constant.NEW_LINE_BYTES);
			out.write(Constant.NEW_LINE_BYTES);

			List<ThreadInfoAdapter> list = event
					.getThreadInfos();
			// An event built from a Throwable has no info list, so this call throws. That failure
			// is reported by the catch block below.
			int length = list.size();

			ThreadInfoAdapter adapter = null;
			for (int i = 0; i < length; i++) {

				adapter = list.get(i);
				ThreadMXBeanUtil.printThreadInfo(adapter, out);
			}
			out.flush();

		} catch (Throwable thw) {
			// Any failure is logged together with the event text and is not rethrown to the
			// broker.
			CommonLogGW.error(ResourceContext.getBundledMessage(
					"thread.dump.append.error", event.toString()), thw);

		} finally {

			// Runs on success and on failure, so each event's stream is released after it is
			// handled.
			ObjectFinalizer.close(out);
		}
	}

	/**
	 * 01. 파일 생성하여 반환
	 */
	private final File getTargetFile() {
		// The name is "thread-dump-", then the current time formatted with sdf, then ".dump". A
		// new file starts whenever the formatted value changes, so the date pattern sets how often
		// files roll over.
		String fileName = "thread-dump-"
				.concat(DateUtil.getFormatDate(sdf)).concat(".dump");
		// The file is resolved under the root directory checked during validation.
		return IOUtil.getPathValidateFile(root, fileName);
	}

	/**
	 * 02. Retrieve header string
	 */
	private final String getHeaderString() {
		// Each occurrence of ##DUMP-DATE## in the configured header is replaced with the current
		// common time.
		return StringUtils.replaceString(dumpHeader, "##DUMP-DATE##",
				DateUtil.getCommonTime());
	}

	/**
	 * File Root
	 */
	File root = null;

	/**
	 * Date format
	 */
	SimpleDateFormat sdf = null;

	/**
	 * Thread infomation dump target location
	 */
	@MemberField(elementName = "target-location", nullable = false)
	private String targetLocation = null;

	/**
	 * log pattern
	 */
	@MemberField(elementName = "target-name-pattern", nullable = false)
	private String targetNamePattern = null;

	/**
	 * dump시작시에 매번 찍히는 헤더
	 */
	@MemberField(elementName = "dump-header", nullable = false)
	private String dumpHeader = null;

	/**
	 * Initailize
	 */
	@ValidationMethod
	private final void validateThreadDumpListener() {

		// targetDumpTarget validate
		IOUtil.getPathValidateFile(null, targetLocation.concat("/.dummy"));

		// Target대상은 존재하는 디렉토리여야한다.
		root = new File(targetLocation);
		// A missing path, or a path that is a plain file, is rejected. If filterMessage returns,
		// the early return leaves sdf null and skips registration.
		if (root.exists() == false || root.isFile() == true) {

			ExceptionGW.filterMessage("target.location.is.invalid",
					new String[] { targetLocation });
			return;
		}

		// SimpleDateFormat
		sdf = DateUtil.getDateFormat(targetNamePattern);

		// Registration comes last, so events that arrive through this registration find both root
		// and sdf already set.
		BroadcastEventBroker.getInstance().registMessageListener(this);
	}

}
