/*
 * Builds an ordered map from alternating key and value arguments.
 */
package com.dorritor.infrastructure.utils.tools;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapAs {
	/**
	 * 按 key1,value1,key2,value2... 的顺序构建有序Map
	 */
	public static Map<String, Object> of(final Object... keyValues) {
		Map<String, Object> response = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			// An unpaired last key is ignored, a non-String key throws ClassCastException, and a
			// repeated key keeps its first position with the last value.
			response.put((String) keyValues[i], keyValues[i + 1]);
		}
		return response;
	}
}
