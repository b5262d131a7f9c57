/*
 * Checks that BeanValidator turns constraint violations into messages that show configured
 * captions in place of field names. It also checks that MapperValidator reports missing map keys.
 * Last, it checks that @ModelValidation rules call a ValidationFunction held in a field of the
 * model itself.
 */
package com.dorritor.infrastructure.validation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidationTest {

    /**
     * sku starts as s1, so it passes until emptied; tag may hold at most 2 characters.
     */
    public static class Goods {
        @NotNull
        String name;
        @NotEmpty
        String code;
        @SuppressWarnings("deprecation")
        @org.hibernate.validator.constraints.NotEmpty
        String sku = "s1";
        @Size(max = 2)
        String tag;
    }

    /**
     * fieldName names the field to check and functionName the field holding the
     * ValidationFunction; skipNull on shop lets a null shop pass.
     */
    @ModelValidation(fieldName = "qty", functionName = "positive", message = "数量必须大于零")
    @ModelValidation(fieldName = "shop", functionName = "known", message = "未知店铺", skipNull = true)
    public static class Order {
        Integer qty;
        String shop;
        ValidationFunction positive = (object, field, value) -> ((Integer) value) > 0;
        ValidationFunction known = (object, field, value) -> "north".equals(value);
    }

    @Test
    void beanValidatorPutsCaptionsIntoMessages() {
        // The caption replaces name in messages, while fields without a caption show their own
        // name, as with code and sku.
        BeanValidator validator = BeanValidator.builder().set("name", "名称").build();
        Goods goods = new Goods();
        goods.code = "c1";
        // Only name fails here, and the third argument becomes the message prefix.
        assertEquals("校验:名称不允许为空", validator.validate(goods, false, "校验:"));
        assertEquals("名称不允许为空", validator.validateProperty(goods, "name", ""));

        goods.code = "";
        goods.sku = "";
        goods.tag = "abc";
        // With true every violation is reported, joined by 、: name, code, sku and tag's length
        // make four.
        Set<String> messages = new HashSet<>(Arrays.asList(validator.validate(goods, true, "").split("、")));
        assertEquals(4, messages.size());
        assertTrue(messages.containsAll(List.of("名称不允许为空", "code必须指定值", "sku必须指定值")));
    }

    @Test
    void mapperValidatorReportsMissingKeys() {
        // qty and amount share one message, and it is listed only once.
        MapperValidator validator = MapperValidator.builder().set("id", "缺少编号").set("qty", "缺少数量").set("amount", "缺少数量").build();
        Map<String, Object> model = new HashMap<>();
        // A key present with a null value counts as missing.
        model.put("id", null);
        model.put("other", 1);
        assertEquals("[缺少编号, 缺少数量]", validator.validate(model).toString());
        // A null model gives a single fixed message.
        assertEquals("[请求参数不允许为空]", validator.validate(null).toString());
        // An empty string and zero count as present, so nothing is reported.
        assertTrue(validator.validate(Map.of("id", "", "qty", 0, "amount", 1)).isEmpty());
    }

    @Test
    void modelValidationAsksTheFunctionField() {
        BeanValidator validator = BeanValidator.builder().build();
        Order order = new Order();
        order.qty = 3;
        // shop is null and skipped, and qty 3 is positive.
        assertTrue(validator.validate(order).isEmpty());

        order.shop = "south";
        assertEquals("未知店铺", validator.validate(order, true, ""));
        order.shop = null;
        order.qty = -1;
        assertEquals("数量必须大于零", validator.validate(order, true, ""));
        order.qty = null;
        // Without skipNull, a null qty fails with the rule's message.
        assertEquals("数量必须大于零", validator.validate(order, true, ""));
    }
}
