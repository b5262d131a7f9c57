/*
 * Builds a fastjson object from alternating keys and values, keeping the order MapAs gives them.
 */
package com.dorritor.infrastructure.utils.tools;

import com.alibaba.fastjson.JSONObject;

public class JsonAs {
	/**
	 * 按 key1,value1,key2,value2... 的顺序构建JSONObject
	 */
	public static JSONObject of(final Object... keyValues) {
		return new JSONObject(MapAs.of(keyValues));
	}
}
