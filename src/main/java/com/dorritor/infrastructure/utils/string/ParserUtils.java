/*
 * String helpers: placeholder replacement handed on to StringFormat, and lower-casing of a first
 * letter.
 */
package com.dorritor.infrastructure.utils.string;

import java.util.Map;
import java.util.function.BiFunction;

public class ParserUtils {
	/**
	 * 每个 openToken...closeToken 片段替换为 function(片段内容, nameMap) 的结果
	 */
	public static String parseHolder(String openToken, String closeToken, String message,
									 final BiFunction<String, Map<String, String>, String> function,
									 final Map<String, String> nameMap) {
		// The adapter drops the index that StringFormat passes and feeds the fragment, together
		// with nameMap, to function.
		return StringFormat.parseHolderObject(openToken, closeToken, message, (index, source) -> function.apply(source, nameMap));
	}

	/**
	 * 首字母小写, 例如 PayService 返回 payService
	 */
	public static String lowerCaseFirst(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		// Only the first character changes, so URLService becomes uRLService.
		return value.substring(0, 1).toLowerCase() + value.substring(1);
	}
}
