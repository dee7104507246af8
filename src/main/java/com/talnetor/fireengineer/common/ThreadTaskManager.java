/*
 * One shared thread pool for background tasks: getInstance returns the single instance and execute
 * hands each runnable to it. With the unbounded queue, work beyond the 5 core threads waits in the
 * queue instead of starting extra threads, so the pool does not grow toward its maximum of 10.
 */
package com.talnetor.fireengineer.common;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 单例，线程任务管理器
 * */

public class ThreadTaskManager {

    private static final ThreadTaskManager INSTANCE = new ThreadTaskManager();


    private final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
            5,
            10,
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(),
            new RejectedTaskHandler());

    private ThreadTaskManager() {
    }


    public static ThreadTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * A task that cannot be accepted is dropped without a signal, both through the handler and the
     * empty catch.
     */
    public void execute(Runnable r) {
        try {
            threadPoolExecutor.execute(r);
        } catch (Exception e) {
        }
    }

    private static class RejectedTaskHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        }
    }
}
