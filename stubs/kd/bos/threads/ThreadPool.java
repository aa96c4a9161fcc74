// Platform stand-in: a named pool of worker threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

/** Runs tasks on the pool's threads. */
public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
