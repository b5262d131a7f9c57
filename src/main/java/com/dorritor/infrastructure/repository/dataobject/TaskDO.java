/*
 * Wraps a value with an absolute expiry time so it can sit in a DelayQueue; getDelay reports the
 * time left, and compareTo orders tasks by it, so the task due soonest is at the head.
 */
package com.dorritor.infrastructure.repository.dataobject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class TaskDO<T> implements Delayed {
    private final T value;
    private final long expireTime;//过期时间
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public TaskDO(T value, TimeUnit timeUnit, Long units) {
        this.value = value;
        Long delayTime = timeUnit.toMillis(units);
        // The expiry is fixed when the task is built: TimeUnit.SECONDS with 5 gives now plus 5000
        // ms; a null units throws NullPointerException when it is unboxed.
        this.expireTime = System.currentTimeMillis() + delayTime;
        synchronized (dateFormat) {
            System.out.println(String.format("Current: %1$s Action: %2$s",
                    dateFormat.format(System.currentTimeMillis()),
                    dateFormat.format(this.expireTime)));
        }
    }

    @Override
    public int compareTo(Delayed o) {
        return Long.compare(this.getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }

    //获取剩余时间
    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(expireTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public T getValue() {
        return value;
    }
}
