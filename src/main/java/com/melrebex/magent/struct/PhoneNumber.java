package com.melrebex.magent.struct;

/**
 * 수신/회신 번호 정리: 숫자 외의 문자('-', 공백 등)를 제거한다. null 은 빈 문자열.
 */
final class PhoneNumber {
	private PhoneNumber() {
	}

	/**
	 * Keeps only ASCII '0' to '9', so "02-123 4567" becomes "021234567". A null or digit-free
	 * input gives "".
	 */
	static String filter(String number) {
		if (number == null)
			return "";
		StringBuilder buffer = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); ++i) {
			char c = number.charAt(i);
			if (c >= '0' && c <= '9')
				buffer.append(c);
		}
		return buffer.toString();
	}
}
