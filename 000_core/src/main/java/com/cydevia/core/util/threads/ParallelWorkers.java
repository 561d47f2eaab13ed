package com.cydevia.core.util.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a fixed number of threads and keeps the futures of all tasks added.
 */
public class ParallelWorkers<T> {

    private final ExecutorService executor;
    private final List<Future<T>> futures = new ArrayList<Future<T>>();

    public ParallelWorkers(int numOfWorkers, ThreadFactory threadFactory) {
        executor = Executors.newFixedThreadPool(numOfWorkers, threadFactory);
    }

    /**
     * Queues the task; it runs when one of the threads is free.
     */
    public synchronized void addTask(Callable<T> task) {
        futures.add(executor.submit(task));
    }

    /**
     * @return the futures of all tasks added so far, in the order they were added
     */
    public synchronized List<Future<T>> getAllFutures() {
        return new ArrayList<Future<T>>(futures);
    }

    /**
     * Drops the tasks that have not started, waits for the running ones to end and stops the
     * threads.
     */
    public void dispose() {
        for (Future<T> f : getAllFutures()) {
            f.cancel(false);
        }
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
