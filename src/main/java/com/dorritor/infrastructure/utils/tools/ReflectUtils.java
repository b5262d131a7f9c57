package com.dorritor.infrastructure.utils.tools;

import org.springframework.util.ClassUtils;

public class ReflectUtils {
	/**
	 * 取对象的用户类: CGLIB 代理返回被代理的原始类, 其他对象返回自身的类
	 */
	public static Class<?> getClass(final Object target) {
		return ClassUtils.getUserClass(target);
	}
}
