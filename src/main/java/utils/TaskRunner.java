package utils;

/**
 * Runs work on ThreadUtils' shared thread pool.
 */
public class TaskRunner {

    public static void execute(Runnable runnable) {
        ThreadUtils.EXECUTOR.execute(runnable);
    }
}
