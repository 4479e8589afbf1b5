/*
 * Stand-in for the host platform: runs a task once on a pooled background thread. The request
 * context of the stand-in is shared by all threads, so the task sees the caller's user and
 * organisation.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread t = new Thread(task, "pool-task");
        t.setDaemon(true);
        return t;
    });

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        POOL.execute(() -> {
            Thread.currentThread().setName(name);
            task.run();
        });
    }
}
