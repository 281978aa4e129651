package com.melrebex.broker.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * 관계형 DB의 ResultSet을 닮은 구조로 구성된 2차원 객체처리 모듈. <br>
 * pre-conditon:
 * <ul>
 * <li/>thread별 구분처리 고려가 포함되지 않음을 감안
 * <li/>setParameter 처리는 모든 row의 파라미터가 동일한 형태를 가진다고 가정함
 * <li/>next를 통해서 객체를 다시 재설정하지 않도록 함
 * </ul>
 * 
 */
public interface ISelector extends Closeable, Descriptable {

	/**
	 * 다음중 하나의 처리를 요청할때 사용합니다.
	 * <ul>
	 * <li/>getObject
	 * <li/>setObject
	 * <li/>setParameter
	 * <li/>getParameter
	 * </ul>
	 * null키 조작이나 잘못된 키값접근인 경우 발생하는 정보입니다. 음수값의 접근 index번호도 포함되며.
	 * <ul>
	 * <li/>getObject 값을 획득하는 경우 값 자체는 null이 될 수 있습니다.
	 * <li/>setObject 값을 설정하는 경우 값 자체는 null이 될 수 없습니다.
	 * <li/>setParameter 값을 설정하는 경우 값 자체는 null이 될 수 없습니다.
	 * <li/>getParameter 값을 획득하는 경우 값은 반드시 존재하여야 하며 null이 될 수 없습니다.
	 * </ul>
	 */
	final static String ERROR_INDEX = ISelector.class.getName().concat(".index.error");

	/**
	 * 자동화 처리를 할때 사용되는 null selector 입니다.
	 * 
	 */
	final static ISelector NULL_SELECTOR = new ISelector() {
		// Empty selector: no rows and size 0. Reads return null or the given default, and writes
		// are ignored.
		public boolean containKey(String key) {
			return false;
		}

		public Object getObject(String key, Object defaultValue) {
			return defaultValue;
		}

		public Object getObject(String key) {
			return null;
		}

		public Object removeObject(String key) {
			return null;
		}

		public String getParameter(String key, String defaultValue) {
			return defaultValue;
		}

		public String getParameter(String key) {
			return null;
		}

		// Reports one column named "NULL", so the length matches getParameterList().
		public int getParameterLength() {
			return 1;
		}

		public String[] getParameterList() {
			return new String[] { "NULL" };
		}

		public boolean hasNext() throws IOException {
			return false;
		}

		// Always false, so row loops over this selector end at once.
		public boolean next() throws IOException {
			return false;
		}

		public boolean next(Map map) throws IOException {
			return false;
		}

		public void open() throws IOException {
		}

		public void rewind() throws IOException {
		}

		public void setObject(String key, Object val, boolean force) {
		}

		public void setObject(String key, Object val) {
		}

		public void setParameter(String key, String val, boolean force) {
		}

		public void setParameter(String key, String val) {
		}

		public int size() {
			return 0;
		}

		public void close() {
		}

		public void endRead() {
		}

		// depth is ignored here; only the word NULL is written.
		public void generateCurrentRecord(int depth, StringBuffer sb) throws IOException {
			this.generateDescription(depth, sb);
		}

		public String getCurrentRecordInfo() {
			return this.getDescription();
		}

		public void generateDescription(int depth, StringBuffer sb) {
			sb.append("NULL");
		}

		@Override
		public String getDescription() {
			return "NULL";
		}

		@Override
		public void descript(StringBuffer sb, int depth) {
			// Unlike generateDescription, this writes the indent for depth first.
			Descripter.makeIndent(sb, depth);
			sb.append(this.getDescription());
		}

		/**
		 * null selector 이므로 항상 null 을 반환합니다.
		 */
		public SequenceMap<String, Object> getCurrentAsMap() {
			// Callers must check for null when given this selector.
			return null;
		}

		public void remove(String key) {
		}
	};

	/**
	 * key값으로 parameter 값을 획득합니다.
	 * 
	 */
	String getParameter(String key);

	/**
	 * key값으로 parameter 값을 획득합니다.
	 * 
	 */
	String getParameter(String key, String defaultValue);

	/**
	 * key값으로 객체를 획득합니다.
	 * 
	 */
	Object getObject(String key);

	/**
	 * key값으로 객체를 제거하고 제거된 객체를 반환합니다.
	 * 
	 */
	Object removeObject(String key);

	/**
	 * key값으로 객체를 제거합니다.
	 * 
	 */
	void remove(String key);

	Object getObject(String key, Object defaultValue);

	boolean containKey(String colName);

	void setParameter(String key, String val);

	void setParameter(String key, String val, boolean ignoreFrozen);

	void setObject(String key, Object val, boolean ignoreFrozen);

	void setObject(String key, Object val);

	/**
	 * 파라미터(열)의 갯수를 반환합니다.
	 * 
	 */
	int getParameterLength();

	/**
	 * 컬럼의 명칭을 실제 값 index에 대한 대응으로 결과가 출력됨. SQL명령어 출력 객체의 경우 명시되는 값의 내역들을
	 * 대상화합니다.
	 * 
	 */
	String[] getParameterList();

	/**
	 * getNext가 가능하도록 파라미터와 버퍼의 크기를 재구성합니다.<br>
	 * DB Row의 데이타를 조립하는등의 처리를 다루는 방식입니다.
	 * 
	 */
	void open() throws IOException;

	/**
	 * 다음 row가 존재하는지 확인합니다.
	 * 
	 */
	boolean hasNext() throws IOException;

	/**
	 * 다음 객체 Row를 얻습니다.
	 * 
	 */
	boolean next() throws IOException;

	/**
	 * get next of current index.
	 */
	boolean next(Map<String, Object> map) throws IOException;

	/**
	 * 현재 열람중이 열에 대한 정보를 필드명을 기준으로 map객체로서 반환합니다.
	 * 
	 */
	SequenceMap<String, Object> getCurrentAsMap();

	/**
	 * 객체의 사용후 다른 객체에 대한 원본으로 사용이 가능하도록 처음위치를 가리키게 합니다.
	 * 
	 */
	void rewind() throws IOException;

	/**
	 * selector 객체의 종료 처리를 수행합니다.
	 * 
	 */
	void endRead();

	/**
	 * 현재 크기를 획득합니다.
	 * 
	 */
	int size();

	/**
	 * 현재 열람중이 열에 대한 정보를 가져옵니다.
	 * 
	 */
	String getCurrentRecordInfo() throws IOException;

	/**
	 * 현재 열람위치에 대한 정보를 출력 buffer 위치에 대해서 기록합니다.
	 * 
	 */
	void generateCurrentRecord(int depth, StringBuffer sb) throws IOException;

}
