/*
 * Runs submitted tasks one at a time in submission order, each on a newly started thread. execute
 * queues a wrapper and starts it only when no task is active, and each wrapper starts the next
 * queued task when it ends.
 */
package com.ixvazo.pandasuitesdk.core.misc;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class PSCSerialThreadExecutor implements Executor {
    private final Queue<Runnable> taskQueue = new ArrayDeque<Runnable>();
    private final Executor threadExecutor = new ThreadPerTaskExecutor();
    private Runnable activeTask;

    @Override
    public synchronized void execute(@NonNull final Runnable task) {
        taskQueue.add(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Runs in finally, so a task that throws still hands on to the next one; an
                    // empty queue sets activeTask back to null.
                    scheduleNext();
                }
            }
        });

        if (activeTask == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        if ((activeTask = taskQueue.poll()) != null) {
            threadExecutor.execute(activeTask);
        }
    }

    private class ThreadPerTaskExecutor implements Executor {
        public void execute(@NonNull Runnable r) {
            new Thread(r).start();
        }
    }
}
