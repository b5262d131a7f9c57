/*
 * Prepares an encrypted, signed request body. getTsCode gives the current Unix time in seconds as
 * text. onBuilder encrypts params with AESCBCUtils, wraps the cipher text as {"encrypt":...} JSON,
 * signs that JSON with SHA256.encryptSHA256 keyed by encryptKey-tsCode, and URL-encodes the
 * signature as UTF-8.
 */
package com.dorritor.infrastructure.utils.tools;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang3.tuple.Triple;

public class SecretUtil {
	public static String getTsCode(){
		return Long.toString(new Date().getTime() / 1000 );
	}
	
	public static Triple<String,String,String> onBuilder(final String encryptKey,
													  	 final String ivParameter,
													  	 final String encodingFormat,
													  	 final String params) throws Exception{
		String tsCode = getTsCode();
		/* 实施对请求参数的加密处理 */
		String encrypt = AESCBCUtils.encrypt(params, encodingFormat, encryptKey, ivParameter);
		JSONObject postObject = JsonAs.of("encrypt",encrypt);
		String postData = postObject.toJSONString();
		/* 生成signcode */
		String target = postObject.toJSONString();
		// The same tsCode goes into this signing key and into the returned triple.
		String shaCode = SHA256.encryptSHA256(target, String.format("%1$s-%2$s", encryptKey,tsCode));
		String signCode=URLEncoder.encode(shaCode,"UTF-8");
		/* 返回Triple left=tsCode middle=signCode right=postData */
		return Triple.of(tsCode, signCode, postData);
	}
}
