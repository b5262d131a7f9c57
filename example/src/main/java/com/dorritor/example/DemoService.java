/*
 * Spring bean reached by example requests as "demoService.<method>". Each public method takes the
 * request's ServiceSession first and then named parameters. The goods methods hand their work to
 * the GoodsMapper implementation generated at compile time, which runs SQL on the H2 goods table.
 */
package com.dorritor.example;

import com.alibaba.fastjson.JSONObject;
import com.dorritor.infrastructure.businessobject.ServiceSession;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The service whose methods the example calls by "demoService.method".
 */
@Service("demoService")
public class DemoService {

    @Autowired
    private GoodsMapper goodsMapper;

    public JSONObject hello(ServiceSession session, String name, Integer times) {
        // The true argument makes fastjson keep insertion order, so the answer lists ent_id,
        // user_id and greeting in that order.
        JSONObject response = new JSONObject(true);
        response.put("ent_id", session.getEnt_id());
        response.put("user_id", session.getUser_id());
        // For name amy and times 2, "hello amy " repeated twice and then trimmed gives "hello amy
        // hello amy"; times 0 gives an empty greeting.
        response.put("greeting", ("hello " + name + " ").repeat(times).trim());
        return response;
    }

    public List<Map<String, Object>> addGoods(ServiceSession session, String name, Integer qty) {
        // Map.of rejects null values, so a missing name or qty fails before anything is inserted.
        goodsMapper.insert(Map.of("name", name, "qty", qty));
        return goodsMapper.list(name);
    }

    public List<Map<String, Object>> goods(ServiceSession session, String name) {
        return goodsMapper.list(name);
    }

    public Map<String, Object> firstGoods(ServiceSession session, Integer qty) {
        return goodsMapper.first(qty);
    }
}
