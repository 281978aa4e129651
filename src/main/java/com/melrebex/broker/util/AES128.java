/*
 * Encrypts and decrypts with AES/ECB/PKCS5Padding under one key fixed at construction. The string
 * methods take UTF-8 plaintext and give Base64 ciphertext.
 */
package com.melrebex.broker.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES(ECB/PKCS5Padding) 암복호화. 문자열은 UTF-8 평문 / Base64 암호문으로 주고 받는다.
 */
public class AES128 {
	private final SecretKeySpec key;

	/**
	 * @param key 16자(128bit) 키
	 */
	public AES128(String key) {
		// The key bytes are the key's UTF-8 encoding, so 16 ASCII characters give 128 bits. Any
		// length other than 16, 24 or 32 bytes fails at init with InvalidKeyException.
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
	}

	public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
		// A new Cipher is made for each call, so no cipher state is shared between calls or
		// threads.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(plain);
	}

	public String encrypt(String plain) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(encrypt(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String encrypted) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}
}
