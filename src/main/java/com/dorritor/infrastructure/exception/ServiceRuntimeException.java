/*
 * Unchecked exception whose code is always 10000; only the message varies.
 */
package com.dorritor.infrastructure.exception;

/**
 * 服务运行异常, 以错误码 10000 应答.
 */
public class ServiceRuntimeException extends RuntimeException {
    private static final String CODE = "10000";

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public String getCode() {
        return CODE;
    }
}
