/*
 * Failure answer that holds only an error code and a message; fastjson writes it out through the
 * two getters.
 */
package com.dorritor.infrastructure.businessobject;

/**
 * 服务应答: 失败时携带错误码与错误信息, 由 fastjson 输出为 JSON.
 */
public class ServiceResponse {
    private String code;
    private String message;

    /**
     * 构建失败应答; session 可为空.
     */
    public static ServiceResponse buildFailure(ServiceSession session, String code, String message) {
        // The session argument is never read; only code and message are set.
        ServiceResponse response = new ServiceResponse();
        response.code = code;
        response.message = message;
        return response;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
