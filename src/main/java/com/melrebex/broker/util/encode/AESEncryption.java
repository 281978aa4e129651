package com.melrebex.broker.util.encode;

import com.melrebex.broker.util.AES128;

import java.security.GeneralSecurityException;

/**
 * 중계 서버와 약속된 키로 AES 암호화한다(결과는 Base64 인코딩 전의 원시 바이트).
 */
public class AESEncryption {
	/** 중계 서버와 약속된 16자 키 (코드에 남아 있지 않아 자리표시자) */
	private static final AES128 aes = new AES128("<AES128-KEY-16B>");

	/**
	 * @param plain 평문. 기본 charset 의 바이트로 암호화한다(MSGORGSIZE 헤더와 같은 길이 기준).
	 */
	public byte[] encrypt(String plain) throws GeneralSecurityException {
		// Output framing comes entirely from AES128. No length, IV or encoding is added here.
		return aes.encrypt(plain.getBytes());
	}
}
