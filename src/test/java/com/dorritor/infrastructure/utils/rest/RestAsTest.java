/*
 * Starts a local JDK HttpServer on a free port that echoes each request back. RestAs is then
 * driven through a GET with query parameters, JSON and text POSTs, a form submission and status
 * checks, and the echoed lines are compared with what was sent. The server and its base URL live
 * in static fields that start sets and stop closes after all tests.
 */
package com.dorritor.infrastructure.utils.rest;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RestAsTest {
    private static HttpServer server;
    private static String base;

    /**
     * Echoes the method, the raw path and query, Content-Type, X-Token and the body, one per line;
     * /created answers 201.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The raw path and query keep their percent-encoding, so the echo shows exactly how
            // RestAs encoded them; an absent header prints as "null" through String.valueOf.
            String echo = String.join("\n", exchange.getRequestMethod(), exchange.getRequestURI().getRawPath()
                            + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()),
                    String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")),
                    String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")), body);
            byte[] bytes = echo.getBytes(StandardCharsets.UTF_8);
            // The length is announced first, so exactly that many bytes must follow in the body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/created") ? 201 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getPostAndSubmitFormReachTheServerAndStatusIsChecked() {
        // LinkedHashMap keeps q before n, so the order of the appended query is fixed.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("q", "笔 a&b");
        query.put("n", 2);
        RestResponse get = RestAs.given().when().get(base + "/goods?x=1", query);
        get.assertThat().statusCode(200);
        // The parameters are appended with & after the existing x=1; the Chinese character becomes
        // %E7%AC%94, the space becomes + and & becomes %26. indexOf from 4 skips the newline after
        // GET, so only the method and path lines are compared.
        assertEquals("GET\n/goods?x=1&q=%E7%AC%94+a%26b&n=2", get.getBody().substring(0, get.getBody().indexOf("\n", 4)));
        assertEquals("t-get", RestAs.given().header("X-Token", "t-get").when().get(base + "/goods").getBody().split("\n")[3]);

        JSONObject goods = new JSONObject();
        goods.put("name", "pen");
        RestResponse postJson = RestAs.given().header("X-Token", "t1").when().post(base + "/goods", goods);
        // A JSONObject body goes out serialised, with application/json;charset=UTF-8 as its
        // content type.
        assertEquals("POST\n/goods\napplication/json;charset=UTF-8\nt1\n{\"name\":\"pen\"}", postJson.getBody());

        RestResponse postText = RestAs.given().contentType("text/plain").when().post(base + "/note", "hello");
        // An explicit contentType replaces the default and a String body is sent as it is; no
        // X-Token was set, so that line reads null.
        assertEquals("POST\n/note\ntext/plain\nnull\nhello", postText.getBody());

        Map<String, String> form = new LinkedHashMap<>();
        form.put("name", "pen");
        form.put("qty", "3");
        RestResponse submitted = RestAs.given().when().submitForm(base + "/form", form);
        // Form fields are encoded in map order under the form content type.
        assertEquals("POST\n/form\napplication/x-www-form-urlencoded;charset=UTF-8\nnull\nname=pen&qty=3", submitted.getBody());
        submitted.assertThat().statusCode(200);
        RestAs.given().when().submitForm(base + "/created", form).assertThat().statusCode(201);

        // post without a body still reaches /created, which answers 201.
        RestResponse created = RestAs.given().when().post(base + "/created");
        created.assertThat().statusCode(201);
        // A mismatch throws AssertionError whose message gives the expected and the actual code.
        AssertionError wrong = assertThrows(AssertionError.class, () -> created.assertThat().statusCode(200));
        assertEquals("期望状态码:200 实际状态码:201", wrong.getMessage());
    }
}
