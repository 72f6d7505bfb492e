/*
 * Runs each task on a cached thread pool, which reuses idle threads and adds new ones when all are
 * busy.
 */
package core.thread.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on worker threads.
 */
public class BackgroundExecutor
{
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void execute(Runnable runnable)
    {
        executor.execute(runnable);
    }
}
