// Platform stand-in: thread pools; a fixed pool runs real daemon threads, a one-off task runs at once.
package kd.bos.threads;

import java.util.concurrent.Executors;

/** Pools of daemon threads, and one-off tasks run on the caller's thread so that the runner's output stays in order. */
public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * The task runs at once on the caller's thread and the name is ignored, unlike the platform,
     * which runs it asynchronously.
     */
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
