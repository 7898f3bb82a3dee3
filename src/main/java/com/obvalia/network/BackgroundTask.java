/*
 * Runs work on a shared thread pool and then calls back on the main thread. Each instance wraps
 * one FutureTask that calls runInBackground on a pool thread and, in a finally block, posts
 * onPostExecute to the main looper, so the callback is posted even when the work throws. All
 * instances share one static executor. Its work queue orders entries by Prioritized.getPriority,
 * and entries that are not Prioritized count as priority zero.
 */
package com.obvalia.network;

import android.os.Handler;
import android.os.Looper;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core threads are the CPU count minus one, clamped to the range 2 to 4: 8 CPUs give 4 and 2
     * CPUs give 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * With 8 CPUs this gives 17.
     */
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // Numbers threads from 1 in creation order; the counter is atomic because the pool may
        // create threads from more than one thread.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, " 专用线程池 #" + mCount.getAndIncrement());
        }
    };

    /**
     * Public and static, so every BackgroundTask and any caller of getExecutor share it; 64 is
     * only the initial capacity and the queue grows.
     */
    public static PriorityBlockingQueue taskQueue = new PriorityBlockingQueue(
            64, new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            int aPriority = 0, bPriority = 0;
            if (Prioritized.class.isAssignableFrom(lhs.getClass())) {
                aPriority = ((Prioritized) lhs).getPriority();
            }
            if (Prioritized.class.isAssignableFrom(rhs.getClass())) {
                bPriority = ((Prioritized) rhs).getPriority();
            }
            // Sorts by descending priority: lhs 5 against rhs 1 gives -1, so the higher priority
            // is taken first. Equal priorities have no defined order.
            return aPriority < bPriority ? 1 : (aPriority == bPriority ? 0 : -1);
        }
    });

    private static ExecutorService executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, 30L, TimeUnit.SECONDS, taskQueue,
            threadFactory);

    /**
     * One FutureTask per instance, so an instance does its work at most once; FutureTask.run does
     * nothing after completion or cancellation.
     */
    private FutureTask<Void> futureTask = new FutureTask<Void>(
            new Callable<Void>() {
                public Void call() {
                    try {
                        runInBackground();
                    } finally {
                        // Runs in finally, so onPostExecute is posted even if runInBackground
                        // throws; the exception itself is kept by the FutureTask.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    public void run() {
                                        onPostExecute();
                                    }
                                });
                    }

                    return null;
                }
            });

    protected abstract void runInBackground();

    protected abstract void onPostExecute();

    public void execute() {
        executor.execute(futureTask);
    }

    public void cancel() {
        // Passing true interrupts a running worker. If the task is cancelled before it starts, the
        // callable never runs and onPostExecute is not posted.
        futureTask.cancel(true);
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
