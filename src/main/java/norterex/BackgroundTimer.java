/*
 * Starts a java.util.Timer thread that every delay milliseconds, the first time after one delay,
 * posts an update pass to the scheduler. The waiting flag drops ticks while a posted pass has not
 * yet started, so passes do not pile up behind a busy scheduler. The timer cancels itself on the
 * first tick after the scheduler is disposed; setDelay only matters before start.
 */
package norterex;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/** Ticks at a fixed period and hands the updater's pass to the scheduler, at most one waiting at a time. */
public final class BackgroundTimer {
    private final BackgroundRepositoryUpdater updater;
    private final boolean daemon;
    private final TaskScheduler scheduler;
    private final AtomicBoolean waiting = new AtomicBoolean();
    private long delay = 10000L;

    public BackgroundTimer(BackgroundRepositoryUpdater updater, boolean daemon, TaskScheduler scheduler) {
        this.updater = updater;
        this.daemon = daemon;
        this.scheduler = scheduler;
    }

    public void setDelay(long ms) {
        this.delay = ms;
    }

    public void start() {
        Timer timer = new Timer("Repository update timer", daemon);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (scheduler.isDisposed()) {
                    timer.cancel();
                    return;
                }
                if (waiting.compareAndSet(false, true)) {
                    scheduler.schedule(() -> {
                        // Cleared before the updates run, so a tick during a long pass can already
                        // queue the next one.
                        waiting.set(false);
                        updater.runUpdates();
                    });
                }
            }
        }, delay, delay);
    }
}
