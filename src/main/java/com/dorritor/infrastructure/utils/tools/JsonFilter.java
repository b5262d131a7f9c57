/*
 * Maps one JSON key and value to the entry that replaces it.
 */
package com.dorritor.infrastructure.utils.tools;

import java.util.Map;

@FunctionalInterface
public interface JsonFilter {
	Map.Entry<String, Object> apply(String key, Object value);
}
