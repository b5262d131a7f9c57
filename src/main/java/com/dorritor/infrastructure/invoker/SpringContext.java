/*
 * Static holder that lets code outside Spring beans reach Spring. The component scan creates this
 * class and Spring hands it the context, after which getBean and getEnvironmentVar use that
 * context. The session and paging values live in thread-locals, so each request thread sees only
 * its own.
 */
package com.dorritor.infrastructure.invoker;

import com.dorritor.infrastructure.businessobject.ServiceSession;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 保存 Spring 上下文, 以及当前线程的会话与分页参数.
 */
@Component
public class SpringContext implements ApplicationContextAware {
    /**
     * Set when a context starts and replaced by any later context; calls made before any start
     * find it null.
     */
    private static ApplicationContext context;
    private static final ThreadLocal<ServiceSession> SESSION = new ThreadLocal<>();
    private static final ThreadLocal<Integer> PAGENO = new ThreadLocal<>();
    private static final ThreadLocal<Integer> PAGESIZE = new ThreadLocal<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringContext.context = applicationContext;
    }

    public static void putSession(ServiceSession session) {
        SESSION.set(session);
    }

    public static ServiceSession getSession() {
        return SESSION.get();
    }

    public static void removePageno() {
        PAGENO.remove();
    }

    public static void removePageSize() {
        PAGESIZE.remove();
    }

    public static String getEnvironmentVar(String name) {
        return context.getEnvironment().getProperty(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }
}
