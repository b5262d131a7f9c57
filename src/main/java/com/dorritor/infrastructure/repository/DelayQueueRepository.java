/*
 * Contract for a delayed task queue: push schedules a task, onQueue drains tasks as they come due,
 * and onAction handles each one.
 */
package com.dorritor.infrastructure.repository;

import java.util.concurrent.TimeUnit;

public interface DelayQueueRepository<T> {
    /*
     * 推送任务的延迟队列
     * */
    void push(T task, TimeUnit timeUnit, long timeout);

    /*
     * 队列处理完毕的回调函数
     * */
    void onAction(T task);

    /*
     * 开始执行队列数据
     * */
    void onQueue();
}
