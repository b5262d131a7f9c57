/*
 * Null-or-empty check, and name placeholder replacement built on ParserUtils.
 */
package com.dorritor.infrastructure.utils.tools;

import com.dorritor.infrastructure.utils.string.ParserUtils;

import java.util.Map;

public class StringUtil {
	public static boolean isEmpty(final String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * 以 nameMap 替换 openToken...closeToken 占位符; 不在 nameMap 中的名称连同边界原样保留
	 */
	public static String parseNameHolder(final String openToken, final String closeToken, final String message, final Map<String, String> nameMap) {
		return ParserUtils.parseHolder(openToken, closeToken, message, (name, map) -> {
			// With ${ and }, the message "a ${x} ${y}" and map {x=1} give "a 1 ${y}". A key mapped
			// to null returns null instead of the placeholder.
			return map.containsKey(name) ? map.get(name) : openToken + name + closeToken;
		}, nameMap);
	}
}
