/*
 * Holds three process-wide executors created when the class loads and returns them from static
 * getters; nothing here shuts them down.
 */
package com.miretix.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {

    /**
     * Runs 4 core threads and adds up to 10 only after 128 tasks fill the queue. Extra threads end
     * after 60 idle seconds. When all are busy and the queue is full, the oldest waiting task is
     * dropped without notice.
     */
    private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(
            4/*DEFAULT_CORE_POOL_SIZE*/,
            10/*DEFAULT_MAXIMUM_POOL_SIZE*/,
            60/*DEFAULT_KEEP_ALIVE_TIME*/,
            TimeUnit.SECONDS/*DEFAULT_TIME_UNIT*/,
            new ArrayBlockingQueue<Runnable>(128)/*DEFAULT_WORK_QUEUE*/,
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * A single thread runs its tasks one at a time in submission order. When 2048 are waiting, the
     * oldest is discarded.
     */
    private static final ThreadPoolExecutor rtSendControlPool = new ThreadPoolExecutor(
            1/*DEFAULT_CORE_POOL_SIZE*/,
            1/*DEFAULT_MAXIMUM_POOL_SIZE*/,
            0/*DEFAULT_KEEP_ALIVE_TIME*/,
            TimeUnit.MILLISECONDS/*DEFAULT_TIME_UNIT*/,
            new ArrayBlockingQueue<Runnable>(2048)/*DEFAULT_WORK_QUEUE*/,
            new ThreadPoolExecutor.DiscardOldestPolicy());
    
    /**
     * This pool is configured like the one above but kept separate, so the two ordered streams
     * never wait on each other.
     */
    private static final ThreadPoolExecutor combineKeyPool = new ThreadPoolExecutor(
            1/*DEFAULT_CORE_POOL_SIZE*/,
            1/*DEFAULT_MAXIMUM_POOL_SIZE*/,
            0/*DEFAULT_KEEP_ALIVE_TIME*/,
            TimeUnit.MILLISECONDS/*DEFAULT_TIME_UNIT*/,
            new ArrayBlockingQueue<Runnable>(2048)/*DEFAULT_WORK_QUEUE*/,
            new ThreadPoolExecutor.DiscardOldestPolicy());

    public static final ThreadPoolExecutor combineKeyTheadPool() {
        return combineKeyPool;
    }

    public static final ThreadPoolExecutor getPool() {
        return pool;
    }

    public static final ThreadPoolExecutor getRtSendControlTheadPool() {
        return rtSendControlPool;
    }
}
