/*
 * Unit checks of BaseContext's static helpers, run without a Spring context. They cover AES round
 * trips and how failures are wrapped, number and string normalising, root-cause messages,
 * Content-Disposition per browser, map-to-bean lists and key lookup in string arrays.
 */
package com.dorritor.infrastructure.invoker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.infrastructure.exception.ServiceRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BaseContextTest {
    /**
     * 16 ASCII characters give 16 UTF-8 bytes, which is both the AES-128 key size and the CBC IV
     * size.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "abcdef9876543210";

    @Test
    void encryptAndDecryptRoundTripAndFailureThrows() {
        String cipher = BaseContext.encrypt("{\"qty\":3}", "UTF-8", KEY, IV);
        assertNotEquals("{\"qty\":3}", cipher);
        assertEquals("{\"qty\":3}", BaseContext.decrypt(cipher, "UTF-8", KEY, IV));
        // A five-byte key is not a valid AES key. BaseContext turns that failure into
        // ServiceRuntimeException in both directions, even when decrypting a good cipher text.
        assertThrows(ServiceRuntimeException.class, () -> BaseContext.encrypt("{\"qty\":3}", "UTF-8", "short", IV));
        assertThrows(ServiceRuntimeException.class, () -> BaseContext.decrypt(cipher, "UTF-8", "short", IV));
    }

    /**
     * toNormalJSONObject turns every Long into its decimal string, even 7L. It rounds doubles
     * (0.0522899999 to 0.05229, 1.2300000001 to 1.23) and turns the string true into Boolean.TRUE.
     * It does the same inside nested objects and arrays.
     */
    @Test
    void toNormalJSONObjectTurnsLongsToStringsRoundsAndRecurses() {
        JSONObject child = new JSONObject();
        child.put("id", 7L);
        JSONObject data = new JSONObject();
        data.put("id", 1234567890123L);
        data.put("price", 0.0522899999);
        data.put("rate", 1.2300000001);
        data.put("flag", "true");
        data.put("child", child);
        // fastjson reads 5000000000 as a Long because it exceeds int, so both array entries get
        // converted.
        data.put("list", JSONArray.parseArray("[5000000000,{'n':9000000000}]"));

        JSONObject out = (JSONObject) BaseContext.toNormalJSONObject(data);
        assertEquals("1234567890123", out.get("id"));
        assertEquals(0.05229, (Double) out.get("price"), 1e-12);
        assertEquals(1.23, (Double) out.get("rate"), 1e-12);
        assertEquals(Boolean.TRUE, out.get("flag"));
        assertEquals("7", out.getJSONObject("child").get("id"));
        assertEquals("5000000000", out.getJSONArray("list").get(0));
        assertEquals("{\"n\":\"9000000000\"}", out.getJSONArray("list").get(1).toString());
        // A plain Map is accepted as input too, and comes back as a JSON object.
        assertEquals("{\"n\":\"1234567890123\"}", BaseContext.toNormalJSONObject(Map.of("n", 1234567890123L)).toString());
    }

    @Test
    void lastExceptionMessageNamesTheRootCause() {
        // Three levels of cause: the message names the innermost one, followed by its stack frames
        // joined with <br>.
        Exception chained = new RuntimeException("outer", new IllegalStateException("inner", new IllegalArgumentException("root")));
        assertTrue(BaseContext.getLastExceptionMessage(chained).startsWith("java.lang.IllegalArgumentException: root <br>          at "));
        // The target of an InvocationTargetException is its cause, so the ArithmeticException is
        // reported; an exception with no cause reports itself.
        Exception invoked = new InvocationTargetException(new ArithmeticException("zero"));
        assertTrue(BaseContext.getLastExceptionMessage(invoked).startsWith("java.lang.ArithmeticException: zero"));
        assertTrue(BaseContext.getLastExceptionMessage(new Exception("alone")).startsWith("java.lang.Exception: alone"));
    }

    @Test
    void contentDispositionEncodesForTheBrowser() {
        // The proxy answers every HttpHeaders method with the same list, so the user-agent lookup
        // sees a Firefox or a Chrome string.
        HttpHeaders firefox = (HttpHeaders) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpHeaders.class}, (proxy, method, args) -> List.of("Mozilla/5.0 Firefox/120.0"));
        HttpHeaders other = (HttpHeaders) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpHeaders.class}, (proxy, method, args) -> List.of("Mozilla/5.0 Chrome/120.0"));
        // Firefox gets the filename* form with a UTF-8 prefix, other browsers a percent-encoded
        // filename, and null headers the raw name. Each of the two CJK characters is three UTF-8
        // bytes, hence six %XX groups.
        assertEquals("attachment;filename*=UTF-8''%E6%8A%A5%E8%A1%A8.xls", BaseContext.builderContentDispositionFileName(firefox, "报表.xls"));
        assertEquals("attachment;filename=%E6%8A%A5%E8%A1%A8.xls", BaseContext.builderContentDispositionFileName(other, "报表.xls"));
        assertEquals("attachment;filename=报表.xls", BaseContext.builderContentDispositionFileName(null, "报表.xls"));
    }

    @Test
    void toListAndStringArrayContainsKey() {
        List<BaseInvokerTest.Item> items = BaseContext.toList(List.of(Map.of("name", "pen", "qty", 2)), BaseInvokerTest.Item.class);
        assertEquals("pen", items.get(0).getName());
        assertEquals(2, items.get(0).getQty());

        String[] keys = {"Name", "qty"};
        // The last flag makes the match ignore case, so Name matches name only when the flag is
        // true; a null array gives false.
        assertTrue(BaseContext.stringArrayContainsKey(keys, "name", true));
        assertFalse(BaseContext.stringArrayContainsKey(keys, "name", false));
        assertFalse(BaseContext.stringArrayContainsKey(null, "qty", false));
    }
}
