/*
 * AES-CBC helpers: getCipher builds a cipher from a string key and IV, and encrypt and decrypt use
 * it with Base64 on the cipher-text side.
 */
package com.dorritor.infrastructure.utils.tools;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 加解密: 密钥、向量与明文按 encodingFormat 取字节, 密文为 Base64.
 */
public class AESCBCUtils {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static Cipher getCipher(final int mode, final String encodingFormat, final String key, final String iv) throws Exception {
		// A new Cipher is made on each call, because Cipher objects hold state between calls and
		// cannot be shared.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// AES takes 16, 24 or 32 key bytes and a 16-byte IV, so 16 ASCII characters in UTF-8 give
		// AES-128; any other length throws at init.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(encodingFormat), "AES");
		cipher.init(mode, keySpec, new IvParameterSpec(iv.getBytes(encodingFormat)));
		return cipher;
	}

	public static String encrypt(final String source, final String encodingFormat, final String key, final String iv) throws Exception {
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, encodingFormat, key, iv);
		return Base64.getEncoder().encodeToString(cipher.doFinal(source.getBytes(encodingFormat)));
	}

	public static String decrypt(final String source, final String encodingFormat, final String key, final String iv) throws Exception {
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, encodingFormat, key, iv);
		return new String(cipher.doFinal(Base64.getDecoder().decode(source)), encodingFormat);
	}
}
