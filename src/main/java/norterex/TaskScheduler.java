package norterex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** One daemon thread running background work (updates, filters) in order. */
public final class TaskScheduler {
    private static final Logger log = LoggerFactory.getLogger("norterex.scheduler");
    private final ExecutorService executor;

    public TaskScheduler(String name) {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs {@code task} later, unless the scheduler is disposed by then. */
    public void schedule(Runnable task) {
        try {
            executor.execute(() -> {
                if (executor.isShutdown()) {
                    return;
                }
                try {
                    task.run();
                } catch (RuntimeException e) {
                    log.error(e.getMessage(), e);
                }
            });
        } catch (RejectedExecutionException e) {
            // disposed: its window is closed
        }
    }

    /** Stops the work: the running task ends, waiting ones are dropped, new ones ignored. */
    public void dispose() {
        executor.shutdown();
    }

    public boolean isDisposed() {
        return executor.isShutdown();
    }
}
