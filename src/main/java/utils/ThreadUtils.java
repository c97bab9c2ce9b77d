/*
 * One cached pool serves the whole app: it starts threads as needed, reuses idle ones, and runs
 * tasks in no set order.
 */
package utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread on one shared cached thread pool.
 */
public class ThreadUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void runInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
