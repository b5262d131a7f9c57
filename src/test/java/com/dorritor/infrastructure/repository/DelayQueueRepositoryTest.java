/*
 * Checks that a delay queue repository hands pushed tasks to onAction only once their delay has
 * passed, earliest due first whatever the push order. onQueue runs on a worker thread and must
 * stop when that thread is interrupted.
 */
package com.dorritor.infrastructure.repository;

import com.dorritor.infrastructure.repository.impl.DelayQueueRepositoryImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DelayQueueRepositoryTest {

    @Test
    void tasksReachOnActionAfterTheirDelayEarliestFirst() throws Exception {
        // Synchronized because onAction adds on the worker thread while the test thread reads the
        // list.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        DelayQueueRepository<String> repository = new DelayQueueRepositoryImpl<>() {
            @Override
            public void onAction(String task) {
                seen.add(task);
            }
        };
        repository.push("late", TimeUnit.MILLISECONDS, 600);
        repository.push("early", TimeUnit.MILLISECONDS, 300);
        Thread worker = new Thread(repository::onQueue);
        worker.start();

        // At 150 ms neither task is due, since they fall due at 300 and 600 ms.
        Thread.sleep(150);
        assertTrue(seen.isEmpty());
        // Polls up to 100 times at 50 ms, about five seconds, and leaves early once both tasks
        // have arrived.
        for (int i = 0; i < 100 && seen.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("early", "late"), seen);

        // Interrupting is the only way the test ends onQueue; the join then checks that the thread
        // exits within two seconds.
        worker.interrupt();
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
