/*
 * Declares a selector-style table that can also be streamed and serialized. Its table is set up
 * through initTable or openAppend and filled with appendRecord or appendError, which end with
 * endAppend. The rows are read back through the inherited open, next and getObject calls.
 * getCacheType tells STREAM_CACHE from MEMORY_CACHE. SheetComparator checks whether two sheets
 * hold the same content.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.io.StreamSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public interface ISheet extends StreamSerializable, Serializable, ISelector {

	/**
	 * 스트림 전송을 지원하는 SELECTOR 객체의 cache 형식
	 * 
	 */
	byte STREAM_CACHE = 0x01;

	/**
	 * 메모리 전송을 지원하는 SELECTOR 객체의 cache 형식
	 * 
	 */
	byte MEMORY_CACHE = 0x02;

	/**
	 * Returns 0 only when column counts, record counts, column names by position and every cell
	 * all match. Any difference, or any exception while reading, gives -1, so this tests equality
	 * and does not define an order.
	 */
	final static Comparator<ISheet> SheetComparator = new Comparator<ISheet>() {
		public int compare(ISheet o1, ISheet o2) {
			int sLength = o1.getColumnCnt();
			int tLength = o2.getColumnCnt();
			if (sLength != tLength) {
				return -1;
			}
			int sSize = o1.getRecordCnt();
			int tSize = o2.getRecordCnt();
			if (sSize != tSize) {
				return -1;
			}
			String[] sNames = o1.getParameterList();
			String[] tNames = o2.getParameterList();
			for (int i = 0; i < sLength; i++) {
				String sName = sNames[i];
				String tName = tNames[i];
				if (sName == null && tName == null) {
					continue;
				} else if (sName == null || tName == null) {
					return -1;
				} else if (!sName.equals(tName)) {
					return -1;
				}
			}
			try {
				o1.open();
				o2.open();
				// Because of &&, o2.next() is not called once o1 has no further row, and the loop
				// ends there.
				while (o1.next() && o2.next()) {
					for (int i = 0; i < sLength; i++) {
						String sName = sNames[i];
						Object sObj = o1.getObject(sName);
						// Both cells are fetched with o1's column name, which works because the
						// names were already matched position by position above.
						Object tObj = o2.getObject(sName);
						if (sObj == null && tObj == null) {
							continue;
						} else if (sObj == null || tObj == null) {
							return -1;
						} else if (!sObj.equals(tObj)) {
							return -1;
						}
					}
				}
			} catch (Throwable thw) {
				return -1;
			}
			return 0;
		}
	};

	public byte getCacheType();

	public void initTable(String... colNames) throws Exception;

	public void initTable(String[] colNames, int length) throws Exception;

	public void initTable(List<String> columnList) throws Exception;

	public void openAppend(String... colNames) throws Exception;

	public void openAppend(String[] colNames, int length) throws Exception;

	public void appendRecord(Object... colObj) throws IOException;

	/** target buffer를 이용한 입력처리 */
	public void appendRecord(Object[] colObj, int length) throws IOException;

	/** 메시지 Row 추가 */
	public void appendError(String errMesg) throws IOException;

	/** 추가 작업 종료 */
	public void endAppend() throws Exception;

	public int getRecordCnt();

	public int getColumnCnt();

}
