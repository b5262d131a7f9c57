/*
 * Converts a JSON object into an instance of its supported class.
 */
package com.dorritor.infrastructure.deserializer;

import com.alibaba.fastjson.JSONObject;

public interface BeanDeserializer {
    Object deserializer(JSONObject jsonObject);

    Class<?> supportType();
}
