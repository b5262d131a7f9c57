/*
 * Calls a method on a target object by name, filling its parameters from a JSON object keyed by
 * parameter name. invoke finds the method through getSuperFirstMethod and converts each value to
 * its parameter's type. Nested objects use a BeanDeserializer registered in DeserializerConfig,
 * and arrays use the first generic type argument. The method is then called through Spring's
 * ReflectionUtils. Matching depends on parameter names being kept in the compiled class; otherwise
 * Parameter.getName returns arg0, arg1 and so on, and every value comes out null.
 */
package com.dorritor.infrastructure.invoker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.dorritor.infrastructure.businessobject.ServiceSession;
import com.dorritor.infrastructure.deserializer.BeanDeserializer;
import com.dorritor.infrastructure.deserializer.DeserializerConfig;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.multipart.MultipartFile;

public class BaseInvoker {
    private static final Logger log = LoggerFactory.getLogger(BaseInvoker.class);

    /**
     * jsonObject值转换为对应参数类型
     *
     * @param jsonObject
     * @param clazz
     * @return
     */
    public Object toJavaObject(JSONObject jsonObject, Class<?> clazz) {
        // A deserializer registered for exactly this class takes precedence; otherwise the object
        // is re-serialized to text and parsed by fastjson into clazz.
        BeanDeserializer beanDeserializer = DeserializerConfig.getGlobalInstance().get(clazz);
        if (beanDeserializer != null) {
            return beanDeserializer.deserializer(jsonObject);
        } else {
            return JSON.parseObject(jsonObject.toString(), clazz);
        }
    }

    /**
     * 值转换为对应参数类型
     *
     * @param jsonArray
     * @param clazz
     * @return
     */
    public Object toJavaObjectList(JSONArray jsonArray, Class<?> clazz) {
        // clazz is the element type, e.g. Item for a List<Item> parameter, and the result is a
        // List.
        return JSON.parseArray(jsonArray.toString(), clazz);
    }

    private Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        Method classmethod = null;
        try {
            // Finds public methods only, inherited ones included, by exact name and parameter
            // list; any lookup failure is swallowed and yields null.
            classmethod = clazz.getMethod(name, parameterTypes);
        } catch (Exception ex) {
            if (clazz.isInterface()) {
                log.error("classzz. interface");
            }
        }

        return classmethod;
    }

    /**
     * Finds a method by name ignoring case: declared public methods first (of overloads, the one with the most
     * parameters), then common signatures, then all public methods
     */
    public Method getSuperFirstMethod(Class<?> clazz, String methodName) {
        // Stage one: among public, non-bridge methods declared on clazz itself whose name matches
        // ignoring case, keeps the one with the most parameters. On a tie, the first one returned
        // by getDeclaredMethods wins, and that order is unspecified.
        Method[] methods = clazz.getDeclaredMethods();
        Method declared = null;
        for (Method method : methods) {
            if (method.getName().equalsIgnoreCase(methodName) && Modifier.isPublic(method.getModifiers()) && !method.isBridge()
                    && (declared == null || method.getParameterCount() > declared.getParameterCount())) {
                declared = method;
            }
        }
        if (declared != null) return declared;

        // Stage two, reached only when clazz declares no public match: tries these signatures in
        // order by exact name. This stage is case-sensitive and can find inherited methods.
        List<Class<?>[]> paramsList = Arrays.asList(
                new Class<?>[]{ ServiceSession.class, JSONObject.class },
                new Class<?>[]{ ServiceSession.class, String.class },
                new Class<?>[]{ ServiceSession.class, String.class, List.class },
                new Class<?>[]{ String.class },
                new Class<?>[]{ ServiceSession.class, String.class, MultipartFile.class },
                new Class<?>[]{ ServiceSession.class, String.class, OutputStream.class }
        );

        for (Class<?>[] itemClass : paramsList) {
            Method response = getMethod(clazz, methodName, itemClass);
            if (response != null) return response;
        }

        try {
            // 原始数类型，无法获取的可使用
            Method[] methodAll = clazz.getMethods();
            for (Method method : methodAll) {
                if (method.getName().equalsIgnoreCase(methodName)) {
                    return method;
                }
            }

            return null;
        } catch (Exception ex) {
            if (clazz.isInterface()) {
                log.error("classzz. interface");
            }
            return null;
        }
    }

    public Method getFirstMethod(Class<?> clazz, String methodName) {
        return getSuperFirstMethod(clazz, methodName);
    }

    /**
     * The lookup uses the runtime class of target, so a proxy or subclass is searched rather than
     * the declared type.
     */
    public Method getMethod(Object target, String methodName) {
        // Calling methods by Json parameters of arbitrary length
        return getFirstMethod(target.getClass(), methodName);
    }

    /**
     * JSON calls methods that have the same attributes in some classes
     *
     * @param target     调用的类
     * @param methodName 方法名
     * @param paramsObject     json格式的参数
     */
    public Object invoke(Object target, String methodName, JSONObject paramsObject) throws Exception {
        // A missing method becomes a checked Exception naming the class and the method.
        Method method = getMethod(target, methodName);
        if (method == null) {
            throw new Exception(String.format("未找到类【%1$s】对应的方法【%2$s】定义", target.getClass().getSimpleName(), methodName));
        }

        List<Object> paramsList = new ArrayList<>();
        Type[] genericTypes = method.getGenericParameterTypes();
        Parameter[] parameters = method.getParameters();
        for(int i = 0; i < parameters.length; i++) {
            Parameter paramItem = parameters[i];
            String name = paramItem.getName();
            Type genericType = genericTypes[i];
            Class<?> actualTypeClazz = Object.class;
            try {
                // For a parameterized parameter, the first type argument is resolved to a class,
                // e.g. List<Item> gives Item and Map<String, Item> gives String. It is used only
                // when the value is a JSONArray, and stays Object otherwise.
                if(genericType instanceof ParameterizedType){
                    ParameterizedType parameterizedType = (ParameterizedType) genericType;
                    Type[] typeList = parameterizedType.getActualTypeArguments();
                    if (typeList != null && typeList.length > 0 ) {
                        actualTypeClazz = Class.forName(ResolvableType.forType(typeList[0]).resolve(Object.class).getName());
                    }
                }
            } catch (ClassNotFoundException e) {
                log.error(e.getMessage(), e);
            }

            // Values are looked up by parameter name. A parameter missing from the JSON gets null,
            // which Method.invoke rejects with IllegalArgumentException when the parameter is
            // primitive.
            Object value = paramsObject.get(name);
            Object targetValue = null;
            // The first matching case below decides the conversion. A value whose class name
            // equals the parameter type's name, ignoring case, is passed through unchanged.
            if (value == null) {
                // 未传的值为null
                targetValue = null;
            } else if (value.getClass().getName().equalsIgnoreCase(paramItem.getType().getName())) {
                // value与函数参数类型一致不用转换
                targetValue = value;
            } else if (value instanceof JSONObject) {
                // Nested objects go through toJavaObject with the declared parameter class, so a
                // registered deserializer applies here.
                targetValue = toJavaObject((JSONObject) value, paramItem.getType());
            } else if (value instanceof JSONArray) {
                // Arrays become a List of the resolved element class whatever the declared
                // parameter type; for a raw List the elements are parsed as Object.
                targetValue = toJavaObjectList((JSONArray) value, actualTypeClazz);
            } else if (paramItem.getType().equals(String.class)) {
                log.error("params is String");
                targetValue = paramsObject.getString(name);
            } else if (paramItem.getType().equals(Integer.class)) {
                log.error("params is Integer");
                // getIntValue yields an int, which is boxed back to Integer.
                targetValue = paramsObject.getIntValue(name);
            } else if (paramItem.getType().equals(Long.class)) {
                log.error("params is Long");
                targetValue = paramsObject.getLong(name);
            } else if (paramItem.getType().equals(Date.class)) {
                log.error("params is Date");
                targetValue = paramsObject.getDate(name);
            } else if (paramItem.getType().equals(JSONObject.class)) {
                log.error("params is JSONObject");
                targetValue = paramsObject.getJSONObject(name);
            } else if (paramItem.getType().equals(JSONArray.class)) {
                log.error("params is JSONArray");
                targetValue = paramsObject.getJSONArray(name);
            } else if (paramItem.getType().equals(List.class)) {
                log.error("params is List");
                targetValue = paramsObject.getObject(name, List.class);
            } else if (paramItem.getType().equals(Map.class)) {
                log.error("params is Map");
                targetValue = paramsObject.getObject(name, Map.class);
            } else {
                log.error("params is {}", paramItem.getType().getName());
                // Remaining types, primitives included, are converted by fastjson's
                // TypeUtils.cast, e.g. the string "12" for an int parameter gives 12.
                targetValue = TypeUtils.cast(value, paramItem.getType(), null);
            }

            paramsList.add(targetValue);
        }

        log.error("paramsList:{}", JSON.toJSONString(paramsList));

        // ReflectionUtils.invokeMethod rethrows an unchecked exception from the target as it is,
        // and wraps a checked one in UndeclaredThrowableException.
        return ReflectionUtils.invokeMethod(method, target, paramsList.toArray());
    }
}
