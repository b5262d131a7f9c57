package com.dorritor.infrastructure.invoker.demo;

import org.springframework.stereotype.Service;

/**
 * Interface bean; DispatchTest wraps its implementation in a JDK interface proxy.
 */
public interface CalcService {
    Integer mul(Integer a, Integer b);

    @Service("calcService")
    class CalcServiceImpl implements CalcService {
        public Integer mul(Integer a, Integer b) {
            return a * b;
        }
    }
}
