/*
 * Finds the class a possibly proxied Spring bean was written as, so reflection sees its declared
 * methods.
 */
package com.dorritor.infrastructure.utils.tools;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.util.ClassUtils;

public class ReflectUtils {
	/**
	 * 取对象的用户类: Spring 代理(JDK 或 CGLIB)返回被代理的原始类, 其他对象返回自身的类
	 */
	public static Class<?> getClass(final Object target) {
		return ClassUtils.getUserClass(AopProxyUtils.ultimateTargetClass(target));
	}
}
