/*
 * End-to-end checks of BaseContext.onAction, using one Spring context started before all tests and
 * closed after them. The context scans the invoker package and its demo beans. Each test sends a
 * mock POST with a bean.method parameter and compares the JSON answer. The tests cover named
 * binding, a JDK-proxied bean, an encrypted body, failure answers, the positional invoker and the
 * extension loader.
 */
package com.dorritor.infrastructure.invoker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.infrastructure.invoker.demo.DemoService;
import com.dorritor.infrastructure.invoker.demo.PayService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.aopalliance.intercept.MethodInterceptor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DispatchTest {

    @Configuration
    @ComponentScan("com.dorritor.infrastructure.invoker")
    static class Config {
        /**
         * Static, so the advice lambda and the tests share one counter; tests compare against a
         * value read just before their call, not an absolute count.
         */
        static final AtomicInteger advised = new AtomicInteger();

        // wraps calcService in a JDK interface proxy whose advice counts the calls
        @Bean
        static BeanNameAutoProxyCreator calcProxy() {
            BeanNameAutoProxyCreator creator = new BeanNameAutoProxyCreator();
            creator.setBeanNames("calcService");
            // This names the countAdvice bean below, which the creator looks up by that name.
            creator.setInterceptorNames("countAdvice");
            return creator;
        }

        @Bean
        static MethodInterceptor countAdvice() {
            return invocation -> {
                advised.incrementAndGet();
                return invocation.proceed();
            };
        }
    }

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * ent_id and user_id go as separate request parameters and the session is assembled from them;
     * body holds the named arguments as JSON.
     */
    private static String onAction(String method, String body) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/service");
        request.setParameter("method", method);
        request.setParameter("ent_id", "1001");
        request.setParameter("user_id", "7");
        return BaseContext.onAction(request, body);
    }

    @Test
    void onActionCallsTheBeanMethodWithSessionAndNamedParameters() {
        // times comes before name in the body yet binds correctly, so binding is by name. ent_id
        // comes back as the string 1001, a returned String is JSON-quoted, and a null result
        // answers with the text null.
        assertEquals("{\"ent_id\":\"1001\",\"greeting\":\"hello amy hello amy\"}",
                onAction("demoService.hello", "{\"times\":2,\"name\":\"amy\"}"));
        assertEquals("5", onAction("demoService.add", "{\"a\":2,\"b\":3}"));
        assertEquals("\"ent 1001\"", onAction("demoService.whoami", "{}"));
        assertEquals("null", onAction("demoService.ping", "{}"));
    }

    @Test
    void onActionBindsNamedParametersThroughAJdkInterfaceProxy() {
        // The advice count rising by exactly one shows the call went through the proxy, not
        // straight to the implementation.
        assertTrue(AopUtils.isJdkDynamicProxy(context.getBean("calcService")));
        int before = Config.advised.get();
        assertEquals("12", onAction("calcService.mul", "{\"a\":3,\"b\":4}"));
        assertEquals(before + 1, Config.advised.get());
    }

    @Test
    void encryptedBodyIsDecryptedWithTheSessionKeys() throws Exception {
        String key = "0123456789abcdef";
        String iv = "abcdef9876543210";
        // Here the session arrives as one URL-encoded JSON parameter. Its ent_id 2002 shows up in
        // the answer, and its charset, key and IV decrypt the body's encrypt field before
        // parameters are bound.
        String session = "{\"ent_id\":2002,\"encodingformat\":\"UTF-8\",\"encryptKey\":\"" + key + "\",\"ivparameter\":\"" + iv + "\"}";
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/service");
        request.setParameter("method", "demoService.hello");
        request.setParameter("session", URLEncoder.encode(session, "UTF-8"));
        String body = JSON.toJSONString(Map.of("encrypt", BaseContext.encrypt("{\"name\":\"bo\",\"times\":1}", "UTF-8", key, iv)));
        assertEquals("{\"ent_id\":\"2002\",\"greeting\":\"hello bo\"}", BaseContext.onAction(request, body));
    }

    @Test
    void failuresAnswerWithCodeAndMessage() {
        // Every failure answers with code 10000. An empty id and a missing id give the same
        // required-parameter message, number 3. The check rule (number 4) and the model check on
        // save's empty item (number 1, on name) each give their own message; a valid id then
        // succeeds.
        assertEquals("{\"code\":\"10000\",\"message\":\"未找到方法 nothing\"}", onAction("demoService.nothing", "{}"));
        assertEquals("{\"code\":\"10000\",\"message\":\"请求映射方法错误\"}", onAction("demoService", "{}"));
        assertEquals("{\"code\":\"10000\",\"message\":\"未找到请求映射方法\"}", onAction(null, "{}"));
        assertEquals("{\"code\":\"10000\",\"message\":\"校验失败3:必须传递参数:id\"}", onAction("demoService.find", "{\"id\":\"\"}"));
        assertEquals("{\"code\":\"10000\",\"message\":\"校验失败3:必须传递参数:id\"}", onAction("demoService.find", "{}"));
        assertEquals("{\"code\":\"10000\",\"message\":\"校验失败4:编号不允许为空\"}", onAction("demoService.check", "{\"id\":\"\"}"));
        JSONObject invalid = JSON.parseObject(onAction("demoService.save", "{\"item\":{}}"));
        assertEquals("10000", invalid.getString("code"));
        assertTrue(invalid.getString("message").startsWith("校验失败1:name"));
        assertEquals("\"found 3\"", onAction("demoService.find", "{\"id\":3}"));
    }

    @Test
    void invokerCallsByPositionalArgumentsAndFindsProxyTargets() throws Exception {
        // The invoker bean is a SpringInvokerExt and takes positional arguments, so 3 and 4 reach
        // add in that order.
        InvokerHandlerExt invoker = context.getBean(InvokerHandlerExt.class);
        assertEquals(7, invoker.invoke("demoService", "add", 3, 4));

        SpringInvokerExt springInvoker = (SpringInvokerExt) invoker;
        // Method lookup ignores case, so ADD finds add.
        assertEquals("add", springInvoker.getComponentMethod("demoService", "ADD").getName());
        DemoService target = new DemoService();
        ProxyFactory factory = new ProxyFactory(target);
        // Forcing a CGLIB class proxy checks that getTarget unwraps it to the very same target
        // object.
        factory.setProxyTargetClass(true);
        assertSame(target, SpringInvokerExt.getTarget(factory.getProxy()));
        // The auto-proxy creator only names calcService, so demoService is unproxied and
        // getRealComponent returns the context's own instance.
        assertSame(context.getBean("demoService"), springInvoker.getRealComponent("demoService"));
    }

    @Test
    void extensionLoaderPicksImplementationByIdentifyKeys() {
        ExtensionLoaderExt loader = context.getBean(ExtensionLoaderExt.class);
        // The flag and the key set decide the match. With true, adding region to wechat selects
        // wechat, while wechat alone falls back to cash. A type lookup with card falls back to
        // cash, where the name lookup with card and amount returns null.
        PayService wechat = loader.with("payService").queryFirst(Map.of("channel", "wechat", "region", "CN"), true);
        assertEquals("wechat 3", wechat.pay(3));
        PayService loose = loader.with("payService").queryFirst(Map.of("channel", "wechat"), true);
        assertEquals("cash 3", loose.pay(3));
        assertNull(loader.with("payService").queryFirst(Map.of("channel", "card", "amount", 3), false));
        assertEquals("ali 3", loader.with("payService").<PayService>queryFirst(Map.of("channel", "ali"), false).pay(3));
        PayService fallback = loader.with(PayService.class).queryFirst(Map.of("channel", "card"), false);
        assertEquals("cash 3", fallback.pay(3));
        PayService ali = loader.with(PayService.class).queryFirst(Map.of("channel", "ali"), false);
        assertEquals("ali 3", ali.pay(3));
        // dispatch asks the loader first, loosely, with the request body
        assertEquals("\"ali 5\"", onAction("payService.pay", "{\"channel\":\"ali\",\"amount\":5}"));
    }
}
