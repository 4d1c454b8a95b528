package norterex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

    public void schedule(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error(e.getMessage(), e);
            }
        });
    }
}
