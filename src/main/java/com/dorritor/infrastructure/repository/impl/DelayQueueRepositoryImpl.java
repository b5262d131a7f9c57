/*
 * Implements the repository over an unbounded DelayQueue. push can be called from any thread to
 * add a TaskDO. onQueue blocks the thread that calls it, takes each task once it expires, and
 * passes its value to onAction.
 */
package com.dorritor.infrastructure.repository.impl;

import com.dorritor.infrastructure.repository.DelayQueueRepository;
import com.dorritor.infrastructure.repository.dataobject.TaskDO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayQueueRepositoryImpl<T> implements DelayQueueRepository<T> {
    private static final Logger log = LoggerFactory.getLogger(DelayQueueRepositoryImpl.class);
    private final DelayQueue<TaskDO<T>> delayQueue = new DelayQueue<TaskDO<T>>();

    @Override
    public void push(T task, TimeUnit timeUnit, long timeout) {
        delayQueue.put(new TaskDO<>(task, timeUnit, timeout));
        log.info("令牌延迟队列开始时间:" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Override
    public void onAction(T task) {
        System.out.println("DelayQueueRepository::onAction->" + task.toString());
    }

    @Override
    public void onQueue() {
        // The loop ends only when the thread is interrupted; setting the flag again after take is
        // interrupted is what stops the next pass.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                TaskDO<T> item = delayQueue.take();
                log.info("DelayQueueRepository::onQueue 获取到命令:{}", item.getValue().toString());
                // Locking on this makes onAction calls run one at a time when several threads run
                // onQueue on the same instance.
                synchronized (this) {
                    onAction(item.getValue());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }


}
