/*
 * Checks that SecretUtil.onBuilder returns a timestamp, a signature and a JSON body whose encrypt
 * field BaseContext.decrypt turns back into the input. It also checks that ReleaseUtil.release
 * closes a Closeable, swallows the IOException it throws and accepts null.
 */
package com.dorritor.infrastructure.utils.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.infrastructure.invoker.BaseContext;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToolsTest {

    @Test
    void onBuilderPostsEncryptedJsonSignedWithKeyAndTimestamp() throws Exception {
        String key = "0123456789abcdef";
        String iv = "abcdef9876543210";
        // Left is the timestamp in seconds, middle is the signature and right is the JSON body to
        // post.
        Triple<String, String, String> built = SecretUtil.onBuilder(key, iv, "UTF-8", "{\"qty\":3}");

        JSONObject posted = JSON.parseObject(built.getRight());
        assertEquals("{\"qty\":3}", BaseContext.decrypt(posted.getString("encrypt"), "UTF-8", key, iv));
        assertTrue(Math.abs(Long.parseLong(built.getLeft()) - System.currentTimeMillis() / 1000) <= 1);

        // Recomputes the signature independently: HMAC-SHA256 keyed by key-timestamp over the
        // exact JSON body, then Base64 and URL-encoded.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec((key + "-" + built.getLeft()).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(built.getRight().getBytes(StandardCharsets.UTF_8)));
        // URL encoding matters because Base64 output can contain +, / and =.
        assertEquals(URLEncoder.encode(signature, "UTF-8"), built.getMiddle());
    }

    @Test
    void releaseClosesAndSwallowsErrors() {
        AtomicInteger closed = new AtomicInteger();
        Closeable failing = () -> {
            closed.incrementAndGet();
            throw new IOException("boom");
        };
        assertDoesNotThrow(() -> ReleaseUtil.release(failing));
        // close ran once even though it threw.
        assertEquals(1, closed.get());
        // A null resource is accepted without error.
        assertDoesNotThrow(() -> ReleaseUtil.release((Closeable) null));
    }
}
