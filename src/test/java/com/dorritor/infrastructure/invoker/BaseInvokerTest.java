/*
 * Checks BaseInvoker.invoke, which calls a method on a plain object by name and takes each
 * argument from a JSONObject by parameter name. It covers overload choice, case-insensitive
 * lookup, type conversion, a registered deserializer and the error for an unknown method.
 */
package com.dorritor.infrastructure.invoker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.infrastructure.deserializer.BeanDeserializer;
import com.dorritor.infrastructure.deserializer.DeserializerConfig;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BaseInvokerTest {

    public static class Item {
        private String name;
        private int qty;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getQty() { return qty; }
        public void setQty(int qty) { this.qty = qty; }
    }

    /**
     * Has no setters and no no-argument constructor, so only the deserializer registered below can
     * build it from JSON.
     */
    public static class Coupon {
        final String code;

        Coupon(String code) { this.code = code; }
    }

    public static class Shop {
        public String order(String customer, Integer count, Long total, Item item, List<Item> items, Coupon coupon, Date at) {
            String names = items.stream().map(Item::getName).collect(Collectors.joining(","));
            return customer + ":" + count + ":" + total + ":" + item.getName() + "*" + item.getQty() + ":" + names + ":" + coupon.code + ":" + at;
        }
    }

    /**
     * The two-parameter total wins over the one-parameter overload. The two-parameter cost is
     * private, so the public one-parameter cost runs and b is ignored.
     */
    public static class Till {
        public String total(Integer a, Integer b) { return "two " + (a + b); }
        public String total(Integer a) { return "one " + a; }
        private String cost(Integer a, Integer b) { return "private"; }
        public String cost(Integer a) { return "cost " + a; }
    }

    @Test
    void invokePicksThePublicOverloadWithTheMostParameters() throws Exception {
        JSONObject params = JSON.parseObject("{'a':1,'b':2}");
        assertEquals("two 3", new BaseInvoker().invoke(new Till(), "total", params));
        assertEquals("cost 1", new BaseInvoker().invoke(new Till(), "cost", params));
    }

    @Test
    void invokeConvertsJsonFieldsToParameterTypesAndUsesRegisteredDeserializer() throws Exception {
        // The global instance outlives this test, so the Coupon deserializer stays registered for
        // later tests in the same JVM.
        DeserializerConfig.getGlobalInstance().put(Coupon.class, new BeanDeserializer() {
            public Object deserializer(JSONObject jsonObject) { return new Coupon("C-" + jsonObject.getString("id")); }
            public Class<?> supportType() { return Coupon.class; }
        });
        // count arrives as the string 3 yet binds to Integer, the items entries lack qty and get
        // 0, and at is absent, so the result ends in null.
        JSONObject params = JSON.parseObject("{'customer':'amy','count':'3','total':12,'item':{'name':'pen','qty':2},"
                + "'items':[{'name':'ink'},{'name':'nib'}],'coupon':{'id':7}}");

        assertEquals("amy:3:12:pen*2:ink,nib:C-7:null", new BaseInvoker().invoke(new Shop(), "ORDER", params));
        Exception missing = assertThrows(Exception.class, () -> new BaseInvoker().invoke(new Shop(), "refund", params));
        assertEquals("未找到类【Shop】对应的方法【refund】定义", missing.getMessage());
    }
}
