/*
 * Holds one process-wide registry that maps a class to the BeanDeserializer used for it. Callers
 * register with put and look up with get, which returns null when nothing is registered.
 */
package com.dorritor.infrastructure.deserializer;

import java.util.HashMap;
import java.util.Map;

public class DeserializerConfig {
    private static DeserializerConfig global = new DeserializerConfig();
    /**
     * A plain HashMap, so a later put for the same class replaces the earlier deserializer.
     */
    private Map<Class<?>, BeanDeserializer> beanDeserializerMap = new HashMap<>();

    public static DeserializerConfig getGlobalInstance() {
        return DeserializerConfig.global;
    }

    /**
     * 注册指定类的反序列化器
     *
     * @param beanClazz        要反序列化的类
     * @param beanDeserializer 反序列化器
     */
    public void put(Class<?> beanClazz, BeanDeserializer beanDeserializer) {
        this.beanDeserializerMap.put(beanClazz, beanDeserializer);
    }

    public BeanDeserializer get(Class<?> beanClazz) {
        return this.beanDeserializerMap.get(beanClazz);
    }
}
