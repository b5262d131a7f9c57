/*
 * HMAC-SHA256 signing with key and data taken as UTF-8. The 32-byte digest becomes 44 Base64
 * characters, ending in one = pad.
 */
package com.dorritor.infrastructure.utils.tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SHA256 {
	/**
	 * 以 key 对 data 做 HmacSHA256 签名, 返回 Base64
	 */
	public static String encryptSHA256(final String data, final String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
