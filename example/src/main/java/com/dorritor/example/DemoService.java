package com.dorritor.example;

import com.alibaba.fastjson.JSONObject;
import com.dorritor.infrastructure.businessobject.ServiceSession;

import org.springframework.stereotype.Service;

/**
 * The service whose methods the example calls by "demoService.method".
 */
@Service("demoService")
public class DemoService {

    public JSONObject hello(ServiceSession session, String name, Integer times) {
        JSONObject response = new JSONObject(true);
        response.put("ent_id", session.getEnt_id());
        response.put("user_id", session.getUser_id());
        response.put("greeting", ("hello " + name + " ").repeat(times).trim());
        return response;
    }
}
