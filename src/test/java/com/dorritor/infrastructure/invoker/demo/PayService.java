/*
 * Extension point whose three implementations each prefix the amount with a fixed label, so a
 * caller can tell which implementation a lookup returned; for example AliPay.pay(5) gives "ali 5".
 */
package com.dorritor.infrastructure.invoker.demo;

/**
 * Extension interface; its implementations are listed in META-INF/spi/servicekeeper.factories.
 */
public interface PayService {
    String pay(Integer amount);

    class AliPay implements PayService {
        public String pay(Integer amount) {
            return "ali " + amount;
        }
    }

    class WechatPay implements PayService {
        public String pay(Integer amount) {
            return "wechat " + amount;
        }
    }

    class CashPay implements PayService {
        public String pay(Integer amount) {
            return "cash " + amount;
        }
    }
}
