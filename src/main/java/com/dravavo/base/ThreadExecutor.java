package com.dravavo.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's background pool. It grows with the work, so a task that waits for tasks it submitted
 * (an ad load waiting for its downloads) never starves it. Its threads are daemons and don't keep
 * the app's process alive.
 */
public class ThreadExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "dravavo-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
