/*
 * Finds a bean by name, or through an extension loader, locates a method on it, builds its
 * arguments from a JSON object, checks annotated arguments, and calls it by reflection. The
 * JSON-driven invoke splits "component.method" at the last dot, asks ExtensionLoaderExt first and
 * then the ApplicationContext, and hands each parameter either a ServiceSession or the result of
 * onParameterAction. After the argument list is built, parameters marked @Validated, @RequestParam
 * or @NotNull are checked, and a failure throws ServiceRuntimeException before the target runs.
 * The applicationContext field is filled by Spring through setApplicationContext and must be set
 * before any lookup method is used. Static helpers unwrap AOP proxies by reading private fields of
 * the JDK or CGLIB proxy objects.
 */
package com.dorritor.infrastructure.invoker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.dorritor.infrastructure.businessobject.ServiceSession;
import com.dorritor.infrastructure.exception.ServiceRuntimeException;
import com.dorritor.infrastructure.utils.tools.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AdvisedSupport;
import org.springframework.aop.framework.AopProxy;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestParam;

@Component
public class SpringInvokerExt extends BaseInvoker implements InvokerHandlerExt, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(SpringInvokerExt.class);
    /**
     * One validator from the default factory is built when the class loads and shared by
     * validateBean and getValidator.
     */
    private static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    public static Validator getValidator() {
        return validator;
    }

    /**
     * The map holds a single key, so findFirst returns exactly the one entry put in it. The key is
     * true when there are no violations. Otherwise each violation becomes its property path
     * followed directly by its message, and these are joined with commas. For example, a violation
     * on "age" with message "must be positive" yields "agemust be positive". The messages follow
     * the Set's iteration order.
     */
    private <T> Map.Entry<Boolean, String> validateBean(T bean, Class<?>... groups) {
        Map<Boolean, String> responseMap = new HashMap<Boolean, String>();
        // 返回验证结果
        Set<ConstraintViolation<T>> constraintViolations = validator.validate(bean, groups);
        if (constraintViolations.isEmpty()) {
            // 校验成功
            responseMap.put(true, "校验通过");
            return responseMap.entrySet().stream().findFirst().get();
        }
        List<String> errors = new ArrayList<>(10);
        for (ConstraintViolation<T> constraintViolation : constraintViolations) {
            errors.add(constraintViolation.getPropertyPath() + constraintViolation.getMessage());
        }

        responseMap.put(false, StringUtils.join(errors, ","));
        return responseMap.entrySet().stream().findFirst().get();
    }


    public Method getComponentMethod(String componentName, String methodName) {
        Object component = this.applicationContext.getBean(componentName);

        // The class is taken from the bean as the context returns it, so for a proxied bean it may
        // differ from the class used by getRealComponentMethod.
        Class<?> componentClazz = ReflectUtils.getClass(component);

        return getFirstMethod(componentClazz, methodName);
    }

    public Object getRealComponent(String componentName) {
        Object component = this.applicationContext.getBean(componentName);
        try {
            // Any failure while unwrapping is printed and swallowed, so the bean as fetched from
            // the context is returned instead.
            component = getTarget(component);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return component;
    }

    public Method getRealComponentMethod(String componentName, String methodName) {
        Object component = this.applicationContext.getBean(componentName);
        try {
            // As in getRealComponent, an unwrap failure leaves the proxy in place and the method
            // is then looked up on that object's class.
            component = getTarget(component);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Class<?> componentClazz = ReflectUtils.getClass(component);

        return getFirstMethod(componentClazz, methodName);
    }

    public ApplicationContext getContext() {
        return this.applicationContext;
    }

    @Override
    public Object invoke(String componentName, String componentMethod, Object... args) {
        Assert.hasText(componentName, "componentName is empty");
        Assert.hasText(componentMethod, "componentMethod is empty");

        Object component = this.applicationContext.getBean(componentName);
        Method method = getMethod(component, componentMethod);
        if (method == null) {
            throw new ServiceRuntimeException("未找到方法 " + componentMethod);
        }
        System.out.println("---->");

        return ReflectionUtils.invokeMethod(method, component, args);
    }

    // 外部调用
    @Override
    public Object invoke(String methodStr, JSONObject paramsObject) {
        // Passing null references means the chosen component and method are not reported back to
        // the caller.
        return invoke(methodStr, paramsObject, null, null);
    }

    /**
     * Appends exactly one value to paramsList per call, which keeps list positions aligned with
     * parameter positions for the checks that follow. The element class is taken from the first
     * type argument of a parameterized type, so List<Item> gives Item. It stays Object for plain
     * types, or when Class.forName fails, which is only logged.
     */
    private void onParameterAction(JSONObject paramsObject, Parameter paramItem, Type genericType, List<Object> paramsList) {
        Class<?> actualTypeClazz = Object.class;
        try {
            if (genericType instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) genericType;
                Type[] typeList = parameterizedType.getActualTypeArguments();
                if (typeList != null && typeList.length > 0) {
                    actualTypeClazz = Class.forName(ResolvableType.forType(typeList[0]).resolve(Object.class).getName());
                }
            }
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
        }

        /**
         * 如果传递了一个和方法声明类型一样的，则不做转换
         * 否则如果传递了一个JSONObject或JSONArray，则执行转换
         * 如果不是，再根据类型执行转换
         */
        String name = paramItem.getName();
        Class<?> type = paramItem.getType();

        Object value = paramsObject.get(name);
        Object targetValue = null;

        // With no value under the parameter's name, simple value types such as String or Integer
        // stay null. Any other type is built from the whole request object, so a DTO parameter is
        // filled from the top-level fields.
        if (value == null) {
            //如果参数不是指定的名称，则直接将原有的JSONObject转换后分配；未传的简单类型参数为null
            targetValue = null;
            log.debug("params is {}", type.getName());
            if (!BeanUtils.isSimpleValueType(type)) {
                targetValue = TypeUtils.cast(paramsObject, type, ParserConfig.getGlobalInstance());
            }
        } else if (value.getClass().getName().equalsIgnoreCase(paramItem.getType().getName())) {
            targetValue = value;
        } else if (value instanceof JSONObject) {
            targetValue = toJavaObject((JSONObject) value, paramItem.getType());
        } else if (value instanceof JSONArray) {
            // A JSONArray is converted element by element to the class found from the generic
            // argument, or to Object when none was resolved.
            targetValue = toJavaObjectList((JSONArray) value, actualTypeClazz);
        } else if (type.equals(String.class)) {
            log.debug("params is String");
            targetValue = paramsObject.getString(name);
        } else if (type.equals(Integer.class)) {
            log.debug("params is Integer");
            targetValue = paramsObject.getIntValue(name);
        } else if (type.equals(Long.class)) {
            log.debug("params is Long");
            targetValue = paramsObject.getLong(name);
        } else if (type.equals(Date.class)) {
            log.debug("params is Date");
            targetValue = paramsObject.getDate(name);
        } else if (type.equals(JSONObject.class)) {
            log.debug("params is JSONObject");
            targetValue = paramsObject.getJSONObject(name);
        } else if (type.equals(JSONArray.class)) {
            log.debug("params is JSONArray");
            targetValue = paramsObject.getJSONArray(name);
        } else if (type.equals(List.class)) {
            log.debug("params is List");
            targetValue = paramsObject.getObject(name, List.class);
        } else if (type.equals(Map.class)) {
            log.debug("params is Map");
            targetValue = paramsObject.getObject(name, Map.class);
        } else {
            log.debug("params is {}", type.getName());
            // This is the fallback for every other type. For example, the string "12" for a
            // primitive int parameter reaches this cast, because int.class does not equal
            // Integer.class.
            targetValue = TypeUtils.cast(value, type, null);
        }
        paramsList.add(targetValue);
    }

    /**
     * The loader is optional here; invoke checks it for null before using it.
     */
    @Autowired
    private ExtensionLoaderExt loader;

    @Override
    public Object invoke(String methodStr, JSONObject paramsObject, AtomicReference<Object> componentRef, AtomicReference<Method> methodRef) {

        Assert.hasText(methodStr, "method is empty");
        if (!methodStr.contains(".")) {
            throw new IllegalArgumentException("method name invalid");
        }
        // Splitting at the last dot lets the component name contain dots. For example,
        // "order.service.create" gives component "order.service" and method "create".
        int lastDot = methodStr.lastIndexOf(".");

        String componentName = methodStr.substring(0, lastDot);
        String componentMethod = methodStr.substring(lastDot + 1);
        Object component = null;
        if (loader != null) {
            // An extension matching the request parameters takes precedence over a bean of the
            // same name.
            component = loader.with(componentName).queryFirst(paramsObject, true);
            if (component == null) {
                log.info("ExtensionLoader not found:{} with paramsObject:{}", componentName, JSON.toJSONString(paramsObject));
            } else {
                log.info("ExtensionLoader found:{} with Object Class:{}", componentName, component.getClass().getName());
            }
        }
        if (component == null) {
            // getBean throws if no bean has this name, so the call stops here when neither the
            // loader nor the context can supply one.
            component = this.applicationContext.getBean(componentName);
        }

        // The references let callers see which component and method were actually chosen, even if
        // the call later fails.
        if (componentRef != null) {
            componentRef.set(component);
        }

        // 该Class是目标方法原始端的Class，用这个去读取对应的Method
        Class<?> componentClazz = ReflectUtils.getClass(component);

        Method method = getFirstMethod(componentClazz, componentMethod);
        if (method == null) {
            throw new ServiceRuntimeException("未找到方法 " + componentMethod);
        }
        if (methodRef != null) {
            methodRef.set(method);
        }
        if (method.getParameterCount() < 1) {
            // selectInvocableMethod maps the method found on the resolved class onto the runtime
            // class of the component, such as a proxy, so that proxy interceptors still apply.
            return ReflectionUtils.invokeMethod(AopUtils.selectInvocableMethod(method, component.getClass()), component);
        }
        List<Object> paramsList = new ArrayList<Object>();

        Type[] genericTypes = method.getGenericParameterTypes();
        /**
         * 读取带参数名称的参数
         */
        Parameter[] parameters = method.getParameters();
        int pCount = method.getParameterCount();
        // A single parameter gets special handling. A ServiceSession is injected. If the request
        // lacks a key with the parameter's name, the whole request object is cast to its type.
        // Otherwise the usual per-parameter conversion applies.
        if (pCount == 1) {
            Parameter paramItem = parameters[0];
            if (paramItem.getType().equals(ServiceSession.class)) {
                //注入Session服务对象
                paramsList.add(SpringContext.getSession());
            } else if (!paramsObject.containsKey(paramItem.getName())) {
                Class<?> type = paramItem.getType();
                log.debug("params is {}", type.getName());
                paramsList.add(TypeUtils.cast(paramsObject, type, ParserConfig.getGlobalInstance()));
            } else {
                Type genericType = genericTypes[0];
                //填充TypeValue
                onParameterAction(paramsObject, paramItem, genericType, paramsList);
            }
        } else {
            // firstSession becomes true once a ServiceSession parameter has been filled. It
            // affects only the parameters that come after it.
            boolean firstSession = false;
            for (int i = 0; i < parameters.length; i++) {
                Parameter paramItem = parameters[i];
                Type genericType = genericTypes[i];
                Class<?> type = paramItem.getType();

                if (type.equals(ServiceSession.class)) {
                    //注入Session服务对象
                    ServiceSession session = SpringContext.getSession();
                    paramsList.add(session);
                    firstSession = true;
                } else {
                    /**
                     * 说明：
                     * 如果前面已注入Session，后面是一个JSONObject类型，并且没有明确的参数名称，则将原始参数JSONObject直接分配给该参数
                     */
                    if (firstSession && type.equals(JSONObject.class) && !paramsObject.containsKey(paramItem.getName())) {
                        // A JSONObject parameter after the session that has no key of its own
                        // receives the entire request object unchanged.
                        paramsList.add(paramsObject);
                    } else {
                        //填充TypeValue
                        onParameterAction(paramsObject, paramItem, genericType, paramsList);
                    }
                }
            }
        }
        Map.Entry<Boolean, String> entry;

        log.debug("paramsList:{}", JSON.toJSONString(paramsList));


        // paramsList.get(i) relies on each branch above having added exactly one entry per
        // parameter, in declaration order.
        for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];
            if (p.isAnnotationPresent(Validated.class)) {
                Validated pv = p.getAnnotation(Validated.class);
                System.out.println("Validated:" + pv.value());
                // An empty group list validates against the default group. A non-empty one
                // restricts validation to the named groups.
                if (pv.value() == null || pv.value().length < 1) {
                    entry = validateBean(paramsList.get(i));
                    if (!entry.getKey()) {
                        System.out.println("校验失败1:" + entry.getValue());
                        throw new ServiceRuntimeException("校验失败1:" + entry.getValue());
                    }
                } else {
                    entry = validateBean(paramsList.get(i), pv.value());
                    if (!entry.getKey()) {
                        System.out.println("校验失败2:" + entry.getValue());
                        throw new ServiceRuntimeException("校验失败2:" + entry.getValue());
                    }
                }
            }
            if (p.isAnnotationPresent(RequestParam.class)) {
                RequestParam pv = p.getAnnotation(RequestParam.class);
                // Only a null argument fails here; an empty string or an empty collection passes.
                if (pv.required() && paramsList.get(i) == null) {
                    System.out.println("校验失败3:必须传递参数:" + p.getName());
                    throw new ServiceRuntimeException("校验失败3:必须传递参数:" + p.getName());
                }
            }
            if (p.isAnnotationPresent(NotNull.class)) {
                NotNull pv = p.getAnnotation(NotNull.class);
                if (paramsList.get(i) == null) {
                    // @NotNull carries a non-empty default message template, so the second branch
                    // runs only when the message was set to an empty string.
                    if (!StringUtils.isEmpty(pv.message())) {
                        System.out.println("校验失败4:" + pv.message());
                        throw new ServiceRuntimeException("校验失败4:" + pv.message());
                    } else {
                        System.out.println("校验失败5:参数不允许为空:" + p.getName());
                        throw new ServiceRuntimeException("校验失败5:参数不允许为空:" + p.getName());
                    }
                }
            }
        }

        // The argument array is in parameter order. The method is again mapped to the component's
        // runtime class, as in the no-argument case.
        return ReflectionUtils.invokeMethod(AopUtils.selectInvocableMethod(method, component.getClass()), component, paramsList.toArray());
    }

    protected ApplicationContext applicationContext;

    /**
     * Spring calls this during bean initialization, which is what makes applicationContext usable
     * by every lookup in this class.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;

    }

    /**
     * 获取代理对象的原始对象，不是代理对象则原样返回 仅适用于Spring体系,非spring不适用
     */
    public static Object getTarget(Object proxy)
            throws Exception {
        // A non-proxy is returned as it is. Otherwise the proxy kind decides which private fields
        // are read.
        if (!AopUtils.isAopProxy(proxy)) {
            return proxy;// 不是代理对象
        }
        if (AopUtils.isJdkDynamicProxy(proxy)) {
            return getJdkDynamicProxyTargetObject(proxy);
        } else { // cglib
            return getCglibProxyTargetObject(proxy);
        }
    }

    /**
     * Reads the first CGLIB callback, then that interceptor's "advised" field, and asks its
     * TargetSource for the target. If a field with either name is absent, a NoSuchFieldException
     * propagates.
     */
    private static Object getCglibProxyTargetObject(Object proxy)
            throws Exception {
        // 从代理类的CGLIB$CALLBACK_0的属性中获取代理的原始对象
        Field h = proxy.getClass().getDeclaredField("CGLIB$CALLBACK_0");
        h.setAccessible(true);
        Object dynamicAdvisedInterceptor = h.get(proxy);

        Field advised = dynamicAdvisedInterceptor.getClass().getDeclaredField(
                "advised");
        advised.setAccessible(true);

        Object target = ((AdvisedSupport) advised.get(dynamicAdvisedInterceptor))
                .getTargetSource().getTarget();
        return target;
    }

    private static Object getJdkDynamicProxyTargetObject(Object proxy)
            throws Exception {
        // For a JDK proxy the superclass is java.lang.reflect.Proxy, whose field h holds the
        // invocation handler; here it is cast to AopProxy before its "advised" field is read.
        Field h = proxy.getClass().getSuperclass().getDeclaredField("h");
        h.setAccessible(true);
        AopProxy aopProxy = (AopProxy) h.get(proxy);

        Field advised = aopProxy.getClass().getDeclaredField("advised");
        advised.setAccessible(true);

        Object target = ((AdvisedSupport) advised.get(aopProxy)).getTargetSource()
                .getTarget();

        return target;
    }
}
