/*
 * Declares three ways to call a service method: by service name with positional arguments, or by
 * method string with JSON arguments, the last also taking references for a bean and a Method.
 */
package com.dorritor.infrastructure.invoker;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public interface InvokerHandlerExt {

    public Object invoke(String serviceName, String methodName, Object... params);

    public Object invoke(String methodStr, JSONObject jsonObject);

    public Object invoke(String methodStr, JSONObject jsonObject, AtomicReference<Object> beanObject, AtomicReference<Method> method);
}
