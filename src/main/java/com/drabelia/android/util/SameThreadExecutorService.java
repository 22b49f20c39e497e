/*
 * Provides one shared ExecutorService that runs each submitted task on the submitting thread. The
 * pool has a single thread and a SynchronousQueue, and createInstance parks that thread on the
 * latch. With no thread ever taking from the queue, every later submission is rejected, and
 * CallerRunsPolicy runs it in the caller before execute returns. Shutdown releases the latch so
 * the parked thread can finish.
 */
package com.drabelia.android.util;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** ExecutorService that will execute tasks using the calling
 * thread.
 */
public final class SameThreadExecutorService extends ThreadPoolExecutor {
    /**
     * Keeps the single pool thread busy until shutdown.
     */
    private final CountDownLatch signal = new CountDownLatch(1);

    private SameThreadExecutorService() {
        super(
                1, 1,
                0L, TimeUnit.DAYS,
                new SynchronousQueue<Runnable>(),
                new ThreadPoolExecutor.CallerRunsPolicy()
        ); // Uses the caller threads on reject.
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The latch is released after super.shutdown, so the parked task returns only once no new
        // work is accepted.
        signal.countDown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        signal.countDown();
        return super.shutdownNow();
    }

    /**
     * The holder class delays creating the instance until getInstance first reads it.
     */
    private static class SingletonHolder {
        static ExecutorService instance;

        static {
            instance = createInstance();
        }
    }

    public static ExecutorService getInstance() {
        return SingletonHolder.instance;
    }

    private static ExecutorService createInstance() {
        final SameThreadExecutorService instance = new SameThreadExecutorService();
        // Occupy the only pool thread so every later task is rejected and run by the caller.
        instance.submit(new Runnable() {
            @Override
            public void run() {
                boolean interrupted = false;
                try {
                    while (true) {
                        try {
                            // An interrupt is recorded and the wait continues, so only the latch
                            // ends this task. The interrupt status is restored on exit.
                            instance.signal.await();
                            return;
                        }
                        catch (InterruptedException ignore) {
                            interrupted = true;
                        }
                    }
                }
                finally {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        // The wrapper hides the ThreadPoolExecutor setters, so callers cannot resize the pool and
        // add a thread that would take tasks.
        return Executors.unconfigurableExecutorService(instance);
    }
}
