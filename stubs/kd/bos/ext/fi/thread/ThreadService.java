// Stands in for the platform's thread service: runs tasks on a background pool.
package kd.bos.ext.fi.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadService {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "kd-task");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> SUBMITTED = new CopyOnWriteArrayList<>();

    public static void execute(Runnable task, TaskType type) {
        SUBMITTED.add(POOL.submit(task));
    }

    /** The host's wait for every task submitted so far; a task's failure is thrown here. */
    public static void awaitAll() throws InterruptedException, ExecutionException {
        while (!SUBMITTED.isEmpty()) {
            SUBMITTED.remove(0).get();
        }
    }
}
