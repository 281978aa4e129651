package com.melrebex.broker.util;

import java.io.Closeable;

/**
 * <code>CharSequence</code>모듈 중에서 랜덤 액세스를 지원하여 별도로 문자열 공간을 할당해서
 * 작업하는 부분처리의 자원을 공유화 하고 중복된 과정을 제거할 수 있도록 지원하는 제어 방식입니다.
 * 
 */
public interface IRandomCharSequence extends CharSequence, Closeable {

	/**
	 * 효율적인 수행을 위해서 <code>CharSequence</code>객체에서 마무리 부분앞에서 한글자 전진하고
	 * 마무리 부분을 EOF 부분에 기록합니다.
	 * <br><b>pick방식과 read방식을 혼합하여 사용하지 마시길 바랍니다</b>
	 */
	final static char EOF = 0;

	/**
	 * 현재 시점 바로 이전의 문자열을 반환
	 * 
	 */
	char before();

	/**
	 * 현재 시점에서 문자열을 가져오는 기능을 지원합니다.<br><b>pick방식과 read방식을 혼합하여 사용하지 마시길 바랍니다</b>
	 * 
	 */
	char read();

	/**
	 * 특정한 index 의 문자열을 반환하는 pick을 수행합니다.
	 * 
	 */
	char pick(int plus);

	/**
	 * read 시점이 조정해야 되는 경우에 사용하지 않은 값이 비어있는 경우 적당한 투식이 되도록 수정하는
	 * handling 역할을 수행합니다.
	 * <p>
	 * 예를 들어 1일 경우 1을 전진하게 되고 -1의 경우 1을 후퇴하게 됩니다.
	 * 
	 */
	void rewind(int cnt);

	/**
	 * 내부뭉치를 축소하여 가지고 있는 메모리 값들을의 스텍화공간을 줄여 자원사용을 줄이는 method 입니다.
	 * 
	 */
	int pushBack();

	/**
	 * read()이후 '또는 "와 같은 특수기호를 만나서 다음의 기호를 만날때까지 matching 영역을 처리할때 사용하는 method
	 * 입니다.
	 * <p>
	 * <b>Note: '&lt;'의 경우 mEndMark가 '&gt;'가 아닌 '&lt;'가 됨을 주의할것</b>
	 * 
	 */
	boolean skip(char mEndMark);

	/**
	 * CharSequence 내부에서 가지고 있는 현재 read()나 pick()을 수행하게 되는 시점의 index 정보를 제공합니다.
	 * 
	 */
	int getIndex();

}
