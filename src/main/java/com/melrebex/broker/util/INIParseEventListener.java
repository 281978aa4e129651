package com.melrebex.broker.util;

/**
 * ini 파일 파싱시 처리중 event 를 통해서 필요한 작업을 하게 되는 listener 를 정의합니다.
 * 
 *
 */
public interface INIParseEventListener {

	/**
	 * 상수를 정의영역이 아닌곳(모듈 시작 이후)에서 했을때의 경고메시지 출력으로 사용되는 code값을 지정합니다.
	 */
	public final static int WARN_CONSTANT_LOCATION_VIOLATION = 0x01;

	/**
	 * 속성을 정의영역이 아닌곳(모듈 시작 이전)에서 했을때의 경고메시지 출력으로 사용되는 code값을 지정합니다.
	 */
	public final static int WARN_MODULE_ATTRIBUTE_LOCATION_VIOLATION = 0x02;

	/**
	 * 초기화 이벤트
	 */
	public void eventStart();

	/**
	 * 종결처리 이벤트
	 */
	public void eventEnd();

	/**
	 * comment 구현 이벤트
	 * 
	 * @param comment
	 */
	public void eventComment(String comment);

	/**
	 * 모듈을 구성하기 위해서 모듈명칭을 등록하는 '@'방식의 라인을 지정한 이벤트
	 * 
	 * @param entryName
	 */
	public void eventStartModule(String entryName);

	/**
	 * 모듈의 속성값을 key=value 의 형태로 넘겨받습니다.
	 * 
	 * @param prop
	 */
	public void eventAttr(String prop);

	/**
	 * 상수값을 key=value 의 형태로 넘겨받습니다.
	 * 
	 * @param prop
	 */
	public void eventConstant(String prop);

	/**
	 * 파싱 실행중 예외상황이 발생한경우 처리되는 이벤트
	 * 
	 * @param thw
	 */
	public void eventParseError(Throwable thw);

	/**
	 * 전처리 작업시 경고형태의 이벤트 생성
	 * 
	 * @param code
	 *            처리하는 이벤트마다 별도로 부여된 code
	 * @param msg
	 *            처리하는 이벤트에서 출력하는 메시지
	 */
	public void warn(int code, String msg);

}
