/*
 * Demo Spring bean named demoService whose methods take different parameter shapes: a session
 * first, no arguments at all, plain Integers, and parameters marked with @RequestParam, @NotNull
 * or @Validated. Each method builds its answer straight from its arguments, so a caller can see
 * which values arrived.
 */
package com.dorritor.infrastructure.invoker.demo;

import com.alibaba.fastjson.JSONObject;
import com.dorritor.infrastructure.businessobject.ServiceSession;

import javax.validation.constraints.NotNull;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestParam;

@Service("demoService")
public class DemoService {

    public static class Item {
        @NotNull
        private String name;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public JSONObject hello(ServiceSession session, String name, Integer times) {
        // new JSONObject(true) keeps insertion order, so ent_id is written before greeting.
        JSONObject response = new JSONObject(true);
        response.put("ent_id", session.getEnt_id());
        // String.repeat throws for a negative count, and a null times fails on unboxing; for
        // example name "a" with times 2 gives "hello a hello a " and trims to "hello a hello a".
        response.put("greeting", ("hello " + name + " ").repeat(times).trim());
        return response;
    }

    public String whoami(ServiceSession session) {
        return "ent " + session.getEnt_id();
    }

    public void ping() {
    }

    public Integer add(Integer a, Integer b) {
        // A null a or b throws NullPointerException on unboxing.
        return a + b;
    }

    public String find(ServiceSession session, @RequestParam(required = true) Long id) {
        return "found " + id;
    }

    public String check(ServiceSession session, @NotNull(message = "编号不允许为空") Long id) {
        return "checked " + id;
    }

    public String save(ServiceSession session, @Validated Item item) {
        return "saved " + item.getName();
    }
}
